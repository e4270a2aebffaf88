package com.talrolio.mpos.sdk.errors

/**
 * Base of the errors the SDK raises.
 */
open class SdkException : Exception {
    constructor() : super()

    constructor(message: String?) : super(message)
}
