package com.talrolio.mpos.sdk.core.emv

import com.talrolio.mpos.sdk.core.extensions.toHexString

/**
 * Data with an EMV byte form; its hex text is the upper-case hex of those bytes.
 */
interface EmvData {
    fun toByteArray(): ByteArray

    fun toHexString(): String = toByteArray().toHexString()
}
