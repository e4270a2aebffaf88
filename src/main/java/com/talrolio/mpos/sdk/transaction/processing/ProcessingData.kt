package com.talrolio.mpos.sdk.transaction.processing

import com.talrolio.mpos.sdk.card.apdu.command.ApduCommand
import com.talrolio.mpos.sdk.core.emv.tlv.Tlv
import com.talrolio.mpos.sdk.transaction.processing.verification.VerificationResults

/**
 * What the kernel holds of the card during a transaction: the data objects its records gave, the
 * terminal verification results, and the command whose response is being checked.
 */
class ProcessingData {
    val tlvs: MutableList<Tlv> = mutableListOf()

    val verificationResults = VerificationResults()

    @JvmField
    var processedCommand: ApduCommand? = null

    /** The first data object with the tag, or null. */
    fun getTlv(tag: String): Tlv? = tlvs.firstOrNull { it.tag == tag }

    /** Card data missing or not in its format: ICC data missing (TVR byte 1, b6). */
    fun updateTvr() {
        verificationResults.setSixthBit()
    }
}
