package com.talrolio.mpos.sdk.core.debug.logger

/**
 * A destination for debug messages.
 */
interface Logger {
    fun show(message: Message)
}
