/*
 * Pairs a transaction type with its list of combination configurations.
 */
package com.talrolio.mpos.sdk.cardreader.config

import com.talrolio.mpos.sdk.core.extensions.toJSONString
import com.talrolio.mpos.sdk.transaction.TransactionType

data class TransactionTypeConfiguration(
    val transactionType: TransactionType,
    val combinationConfigurations: List<CombinationConfiguration>
) {
    /**
     * Gives the JSON form from toJSONString instead of the data class default.
     */
    override fun toString(): String {
        return toJSONString(this)
    }
}
