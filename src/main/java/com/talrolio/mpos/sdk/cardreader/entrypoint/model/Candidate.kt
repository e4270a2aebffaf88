/*
 * Models one terminal combination as a selection candidate, built from card application data or
 * from a combination configuration with optional extended selection data. Priority is fixed at
 * construction, and equality covers only the identifying and selection fields.
 */
package com.talrolio.mpos.sdk.cardreader.entrypoint.model

import com.talrolio.mpos.sdk.cardreader.config.CombinationConfiguration
import com.talrolio.mpos.sdk.core.emv.tlv.Tag
import com.talrolio.mpos.sdk.core.emv.tlv.Tlv
import com.talrolio.mpos.sdk.core.extensions.toHexString
import com.talrolio.mpos.sdk.core.extensions.toJSONString
import com.talrolio.mpos.sdk.core.extensions.toUnsignedInt
import com.talrolio.mpos.sdk.data.external.ApplicationCandidateData

/**
 * Represents separate combination supported
 * by the terminal.
 */
internal data class Candidate(
        val adfName: String,
        val aid: String,
        val kernelId: String,
        private val applicationPriorityIndicator: Tlv,
        private val extendedSelection: Boolean?,
        val extendedSelectionData: Tlv,

        val deferredAuthorizationSupported: Boolean,
        val dataStorageSupported: Boolean,
        val extendedLoggingSupported: Boolean,
        val tearingRecoverySupported: Boolean,
        val dataContainerReadList: List<ByteArray>
) {
    /**
     * Both values sit above priority because Kotlin runs property initializers in declaration
     * order; placed below it, defaultPriority would still read 0 when priority is computed.
     */
    private var zeroOrNoPriority: Int = 0
    private val defaultPriority: Int = 15
    /**
     * Takes the indicator's first content byte as an unsigned number if it is above 0; missing
     * content, no bytes or a 0 byte give 15, and a byte of 3 gives 3.
     */
    val priority: Int = applicationPriorityIndicator.content
            ?.firstOrNull()?.toUnsignedInt()?.takeIf { it > zeroOrNoPriority } ?: defaultPriority

    /**
     * Extended selection is fixed to false here, so the selection name is always adfName alone.
     */
    constructor(data: ApplicationCandidateData) :
            this(
                    data.adfName,
                    data.applicationIdentifier,
                    data.kernelId,
                    Tlv(Tag.APPLICATION_PRIORITY_INDICATOR.tag, data.applicationPriorityIndicator),
                    false,
                    Tlv(Tag.EXTENDED_SELECTION.tag),
                    data.deferredAuthorizationSupported,
                    data.dataStorageSupported,
                    data.extendedLoggingSupported,
                    data.tearingRecoverySupported,
                    data.dataContainerReadList
            )

    /**
     * The configuration AID fills both adfName and aid, the priority indicator gets no value
     * bytes, and a null tlv or read list becomes empty.
     */
    constructor(tlv: Tlv?,
                configuration: CombinationConfiguration) :
            this(
                    configuration.applicationIdentifier,
                    configuration.applicationIdentifier,
                    configuration.kernelId,
                    Tlv(Tag.APPLICATION_PRIORITY_INDICATOR.tag),
                    configuration.extendedSelectionSupportFlag,
                    tlv ?: Tlv(Tag.EXTENDED_SELECTION.tag),
                    configuration.deferredAuthorizationSupported,
                    configuration.dataStorageSupported,
                    configuration.extendedLoggingSupported,
                    configuration.tearingRecoverySupported,
                    configuration.dataContainerReadList ?: emptyList()
            )

    fun getADFNameWithExtendedSelection(): String {
        val finalId = StringBuilder(adfName)
        val extendedSelection = extendedSelection
        // Appends the hex form of the extended selection content only when extendedSelection is
        // true and content exists; null or false leaves the bare ADF name.
        if (extendedSelection != null &&
                extendedSelection && extendedSelectionData.content != null) {
            finalId.append(extendedSelectionData.content?.toHexString())
        }
        return finalId.toString()
    }

    /**
     * The four supported flags and dataContainerReadList are not compared, so candidates differing
     * only there are equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as Candidate

        if (adfName != other.adfName) return false
        if (aid != other.aid) return false
        if (kernelId != other.kernelId) return false
        if (applicationPriorityIndicator != other.applicationPriorityIndicator) return false
        if (extendedSelection != other.extendedSelection) return false
        if (extendedSelectionData != other.extendedSelectionData) return false

        return true
    }

    /**
     * Hashes the same six fields equals compares, keeping equal candidates on equal hash codes.
     */
    override fun hashCode(): Int {
        var result = adfName.hashCode()
        result = 31 * result + aid.hashCode()
        result = 31 * result + kernelId.hashCode()
        result = 31 * result + applicationPriorityIndicator.hashCode()
        result = 31 * result + (extendedSelection?.hashCode() ?: 0)
        result = 31 * result + extendedSelectionData.hashCode()
        return result
    }

    override fun toString(): String {
        return toJSONString(this)
    }
}
