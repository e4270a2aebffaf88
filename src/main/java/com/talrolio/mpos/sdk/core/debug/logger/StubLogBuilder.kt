package com.talrolio.mpos.sdk.core.debug.logger

/**
 * The builder handed out while logging is disabled: it keeps nothing.
 */
class StubLogBuilder : LogBuilder {
    override fun append(message: String, vararg args: Any): LogBuilder = this

    override fun log(allAtOnce: String) {}
}
