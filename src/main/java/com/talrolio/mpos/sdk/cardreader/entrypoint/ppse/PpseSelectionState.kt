/*
 * Carries the configured combinations, each with an optional processing result, into PPSE
 * selection, and holds the card's select response afterwards.
 */
package com.talrolio.mpos.sdk.cardreader.entrypoint.ppse

import com.talrolio.mpos.sdk.card.apdu.emv.DirectoryEntry
import com.talrolio.mpos.sdk.card.apdu.select.ppse.SelectResponse
import com.talrolio.mpos.sdk.cardreader.config.CombinationConfiguration
import com.talrolio.mpos.sdk.core.extensions.toJSONString
import com.talrolio.mpos.sdk.transaction.processing.ProcessingResult

class PpseSelectionState(
        val candidates: List<Pair<CombinationConfiguration, ProcessingResult?>>
) {
    /**
     * Set by the PPSE selection step. It is not part of equality or hashing, and reading it before
     * it is set throws.
     */
    lateinit var selectPpseResponse: SelectResponse

    private val pendingEntries: List<DirectoryEntry>? = null

    override fun equals(other: Any?): Boolean = when (other) {
        is PpseSelectionState -> this === other ||
                (candidates == other.candidates
                        && pendingEntries == other.pendingEntries)
        else -> false
    }

    /**
     * pendingEntries adds 0 to the hash when null.
     */
    override fun hashCode(): Int =
            candidates.hashCode() * 31 +
                    (pendingEntries?.hashCode() ?: 0)

    override fun toString() = toJSONString(this)

}
