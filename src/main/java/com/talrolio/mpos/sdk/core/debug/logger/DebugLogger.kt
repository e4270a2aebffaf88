package com.talrolio.mpos.sdk.core.debug.logger

/**
 * Formats kernel log lines and hands them to the registered loggers while enabled.
 */
interface DebugLogger {
    var enabled: Boolean

    fun log(tag: String, format: String, vararg values: Any)

    fun logError(tag: String, format: String, vararg values: Any)

    fun logInfo(tag: String, format: String, vararg values: Any)

    fun logBuilder(): LogBuilder

    fun register(logger: Logger)

    fun unregister(logger: Logger)

    fun unregisterAll()
}
