package com.talrolio.mpos.sdk.cardreader.kernel.flow.cardinfo.model

import com.talrolio.mpos.sdk.core.emv.EmvData

/**
 * The card's identity as the kernel read it: the card id bytes and the short file identifier of
 * the file that holds the card's data containers.
 */
class CardIdInfo(@JvmField val id: ByteArray, val sfi: Int) : EmvData {
    override fun toByteArray(): ByteArray = id.copyOf()

    override fun equals(other: Any?): Boolean = other is CardIdInfo && id.contentEquals(other.id) && sfi == other.sfi

    override fun hashCode(): Int = 31 * id.contentHashCode() + sfi
}
