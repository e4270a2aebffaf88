/*
 * Bundles processing data with a TLV list for the record-validation steps and resolves tags
 * against that list.
 */
package com.talrolio.mpos.sdk.cardreader.kernel.flow.transaction.steps.records.validation.data

import com.talrolio.mpos.sdk.core.emv.tlv.Tlv
import com.talrolio.mpos.sdk.core.extensions.toJSONString
import com.talrolio.mpos.sdk.transaction.processing.ProcessingData

internal data class ProcessingTlvLookup(
        @JvmField val processingData: ProcessingData,
        val tlvs: List<Tlv>
) {

    // Falls back to an empty TLV when the tag is absent
    fun findTlv(tag: String) =
            tlvs.firstOrNull {
                // The first match wins, and a missing tag yields Tlv(tag), so callers always get a
                // Tlv.
                it.tag==tag
            } ?: Tlv(tag)

    /**
     * Set once at construction from processingData.verificationResults. Being declared in the
     * body, it is left out of the generated equals and hashCode.
     */
    val settings = processingData.verificationResults
    override fun toString() = toJSONString(this)
}
