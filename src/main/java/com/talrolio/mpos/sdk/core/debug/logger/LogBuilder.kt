package com.talrolio.mpos.sdk.core.debug.logger

/**
 * Collects the parts of one log entry.
 */
interface LogBuilder {
    fun append(message: String, vararg args: Any): LogBuilder

    fun log(allAtOnce: String)
}
