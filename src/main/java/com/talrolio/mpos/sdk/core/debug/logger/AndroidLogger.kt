package com.talrolio.mpos.sdk.core.debug.logger

import android.util.Log

/**
 * Writes debug messages to the Android log at their type's priority.
 */
class AndroidLogger : Logger {
    override fun show(message: Message) {
        Log.println(message.type.logPriority(), message.tag, message.text)
    }
}
