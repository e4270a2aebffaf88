/*
 * Combines a debug data storage and a debug logger in one object through Kotlin delegation, so
 * storage calls reach the given storage.
 */
package com.talrolio.mpos.sdk.core.debug

import com.talrolio.mpos.sdk.core.debug.logger.DebugLogger
import com.talrolio.mpos.sdk.core.debug.logger.DefaultDebugLogger
import com.talrolio.mpos.sdk.core.debug.logger.Logger

class Debugger(
    storage: DebugDataStorage = DefaultDebugDataStorage(),
    logger: DebugLogger = DefaultDebugLogger()
) : DebugDataStorage by storage,
    DebugLogger by logger {

    // Log output and logger registration are not forwarded to the delegate.
    override fun log(tag: String, format: String, vararg values: Any) {}

    override fun logError(tag: String, format: String, vararg values: Any) {}

    override fun logInfo(tag: String, format: String, vararg values: Any) {}

    /**
     * Since register does nothing, no logger joins the delegate's list, while enabled, logBuilder
     * and unregisterAll still go to the delegate.
     */
    override fun register(logger: Logger) {}

    override fun unregister(logger: Logger) {}
}
