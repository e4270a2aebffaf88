/*
 * Starts contactless transactions. startKernelTransaction takes the NFC card connector from the
 * initializer and builds a KernelTransaction from the configuration, the transaction data, the
 * extras and the initializer's random number generator. It runs that transaction on a new daemon
 * thread. The returned Transaction is the same object, so the caller can cancel it while the
 * outcome is reported from the worker thread.
 */
package com.talrolio.mpos.sdk.cardreader

import com.talrolio.mpos.sdk.card.connectors.ConnectorType
import com.talrolio.mpos.sdk.cardreader.config.ReaderConfiguration
import com.talrolio.mpos.sdk.cardreader.kernel.KernelTransaction
import com.talrolio.mpos.sdk.data.external.TransactionExtras
import com.talrolio.mpos.sdk.initialization.CustomInitializer
import com.talrolio.mpos.sdk.transaction.Transaction
import com.talrolio.mpos.sdk.transaction.TransactionData
import com.talrolio.mpos.sdk.transaction.TransactionHandler

/**
 * The contactless reader: starts a transaction (entry point, then the kernel) on its own thread
 * and returns at once; the outcome reaches the handler's onComplete.
 */
class CardReader(
    private val configuration: ReaderConfiguration,
    private val initializer: CustomInitializer
) {
    fun startKernelTransaction(
        transactionData: TransactionData,
        transactionHandler: TransactionHandler,
        transactionExtras: TransactionExtras? = null
    ): Transaction {
        // Without an NFC connector nothing starts, and the exception is thrown on the caller's
        // thread.
        val connector = initializer.connectors[ConnectorType.NFC]
            ?: throw IllegalStateException("No NFC card connector")
        val transaction = KernelTransaction(
            configuration, transactionData, transactionHandler, transactionExtras, connector,
            initializer.randomNumberGenerator
        )
        // Each call gets its own thread; being a daemon, it does not keep the process alive.
        Thread(transaction, "contactless-kernel").apply { isDaemon = true }.start()
        return transaction
    }
}
