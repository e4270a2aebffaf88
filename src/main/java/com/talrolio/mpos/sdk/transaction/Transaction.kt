package com.talrolio.mpos.sdk.transaction

/**
 * A running kernel transaction.
 */
interface Transaction {
    val transactionData: TransactionData

    /** Stops the transaction; no outcome is reported after it. */
    fun cancel()
}
