package com.talrolio.mpos.sdk.security

/**
 * The digest used by offline data authentication.
 */
interface HashFunction {
    fun hash(data: ByteArray): ByteArray
}
