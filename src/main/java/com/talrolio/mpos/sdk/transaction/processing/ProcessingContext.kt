package com.talrolio.mpos.sdk.transaction.processing

import com.talrolio.mpos.sdk.cardreader.config.CombinationConfiguration
import com.talrolio.mpos.sdk.transaction.TransactionData

/**
 * Entry point pre-processing data: the transaction, the combinations configured for its type, and
 * the pre-processing result of each combination.
 */
class ProcessingContext(
    @JvmField val transactionData: TransactionData,
    @JvmField val combinations: List<CombinationConfiguration>
) {
    @JvmField
    val results: MutableList<Pair<CombinationConfiguration, ProcessingResult>> = mutableListOf()

    fun clearResults() {
        results.clear()
    }
}
