package com.talrolio.mpos.sdk.card.apdu.response

import com.talrolio.mpos.sdk.card.apdu.emv.StatusWord
import com.talrolio.mpos.sdk.core.emv.Clearable
import com.talrolio.mpos.sdk.core.emv.tlv.Tlv
import com.talrolio.mpos.sdk.core.extensions.tlv.split

/**
 * A card's response to a command: the response data and the status word (its last two bytes).
 */
class ApduResponse(private val bytes: ByteArray) : Clearable {
    val data: ByteArray
        get() = if (bytes.size >= 2) bytes.copyOfRange(0, bytes.size - 2) else byteArrayOf()

    val isSuccessful: Boolean
        get() = StatusWord.SUCCESS.matches(bytes)

    /** The data's top-level TLVs; a response message template (77) is opened to the ones it holds. */
    val tlvs: List<Tlv>
        get() = data.split().flatMap { if (it.tag == "77") it.content!!.split() else listOf(it) }

    /** The data as one TLV (a record's 70 template); throws when it is not exactly one. */
    fun tlv(): Tlv = tlvs.single()

    override fun clear() {
        bytes.fill(0)
    }
}
