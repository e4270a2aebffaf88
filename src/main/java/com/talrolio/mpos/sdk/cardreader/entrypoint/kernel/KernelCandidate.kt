/*
 * Holds a card directory entry together with a combination configuration and a list of candidates.
 * It exposes the values the entry-point filters compare: the ADF name as hex, the extended
 * selection flag, and a kernel id that is set later.
 */
package com.talrolio.mpos.sdk.cardreader.entrypoint.kernel

import com.talrolio.mpos.sdk.card.apdu.emv.DirectoryEntry
import com.talrolio.mpos.sdk.cardreader.config.CombinationConfiguration
import com.talrolio.mpos.sdk.cardreader.entrypoint.model.Candidate
import com.talrolio.mpos.sdk.core.extensions.toHexString
import com.talrolio.mpos.sdk.core.extensions.toJSONString

internal class KernelCandidate(
        @JvmField val entries: List<Candidate>,
        @JvmField val combinationConfiguration: CombinationConfiguration,
        @JvmField val kernelCard: DirectoryEntry
) {
    lateinit var kernelId: String

    /**
     * Empty when the ADF name has no content.
     */
    val fciHex: String
        get() = kernelCard.adfName.content?.toHexString().orEmpty()

    /**
     * A null flag counts as unsupported.
     */
    fun isExtendedSelectionSupported() =
            combinationConfiguration.extendedSelectionSupportFlag == true

    /**
     * kernelId is left out of equality and hashing, so two candidates that differ only in kernel
     * id count as equal.
     */
    override fun equals(other: Any?): Boolean = when (other) {
        is KernelCandidate -> this === other ||
                entries == other.entries
                && combinationConfiguration == other.combinationConfiguration
                && kernelCard == other.kernelCard
        else -> false
    }

    override fun hashCode(): Int =
            entries.hashCode() * 31 * 31 +
                    combinationConfiguration.hashCode() * 31 +
                    kernelCard.hashCode()

    override fun toString() = toJSONString(this)

}
