/*
 * Gives each log level an Android color resource and the matching android.util.Log priority, so a
 * sink can pick display color and logcat priority from the type.
 */
package com.talrolio.mpos.sdk.core.debug.logger

import android.util.Log
import com.baiduri.tap2pay.R

enum class MessageType {
    INFO {
        override fun color() = R.color.logInfo
        override fun logPriority() = Log.INFO
    },
    DEBUG {
        override fun color() = R.color.logDebug
        override fun logPriority() = Log.DEBUG
    },
    ERROR {
        override fun color() = R.color.logError
        override fun logPriority() = Log.ERROR
    };

    abstract fun color(): Int
    abstract fun logPriority(): Int
}
