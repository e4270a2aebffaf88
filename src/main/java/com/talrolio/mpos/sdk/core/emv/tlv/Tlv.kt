package com.talrolio.mpos.sdk.core.emv.tlv

import com.talrolio.mpos.sdk.core.emv.ClearableEmvData
import com.talrolio.mpos.sdk.core.extensions.hexToByteArray
import com.talrolio.mpos.sdk.core.extensions.toHexString

/**
 * One BER-TLV data object: the tag as hex text and its value bytes (null when the card gave none).
 * The encoded form is the tag bytes, the BER length (one byte below 128, else 81/82 and the length)
 * and the value.
 */
class Tlv @JvmOverloads constructor(val tag: String, var content: ByteArray? = null) : ClearableEmvData {

    constructor(tag: String, hexContent: String?) : this(tag, hexContent?.hexToByteArray())

    val length: Int
        get() = content?.size ?: 0

    /** True for a constructed data object (b6 of the first tag byte), whose value holds more TLVs. */
    val isConstructed: Boolean
        get() = tag.isNotEmpty() && (tag.hexToByteArray()[0].toInt() and 0x20) != 0

    override fun toByteArray(): ByteArray = tag.hexToByteArray() + encodeLength(length) + (content ?: byteArrayOf())

    override fun clear() {
        content?.fill(0)
    }

    override fun equals(other: Any?): Boolean =
        other is Tlv && tag == other.tag && (content ?: byteArrayOf()).contentEquals(other.content ?: byteArrayOf())

    override fun hashCode(): Int = 31 * tag.hashCode() + (content ?: byteArrayOf()).contentHashCode()

    override fun toString(): String = "$tag:${content?.toHexString() ?: ""}"

    companion object {
        fun encodeLength(length: Int): ByteArray = when {
            length < 0x80 -> byteArrayOf(length.toByte())
            length <= 0xFF -> byteArrayOf(0x81.toByte(), length.toByte())
            else -> byteArrayOf(0x82.toByte(), (length shr 8).toByte(), length.toByte())
        }
    }
}
