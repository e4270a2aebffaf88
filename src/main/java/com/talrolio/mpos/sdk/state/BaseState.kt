package com.talrolio.mpos.sdk.state

/**
 * The state a flow stage ends in: no error, or the error it stopped with.
 */
open class BaseState @JvmOverloads constructor(val error: String? = null)
