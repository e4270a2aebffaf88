/*
 * Holds the inputs of one card transaction (amount, other amount, reference, currency,
 * description, type and unpredictable number) together with the terminal qualifiers and a
 * force-online flag, and prints itself as JSON.
 */
package com.talrolio.mpos.sdk.cardreader.kernel.flow.request

import com.talrolio.mpos.sdk.cardreader.config.TerminalTransactionQualifiers
import com.talrolio.mpos.sdk.core.data.Amount
import com.talrolio.mpos.sdk.core.extensions.toJSONString
import com.talrolio.mpos.sdk.transaction.TransactionType
import java.util.Currency

internal data class TransactionConfig(val qualifiers: TerminalTransactionQualifiers,
                                      private val amount: Amount,
                                      private val otherAmount: Amount,
                                      private val referenceId: String,
                                      private val currency: Currency,
                                      private val description: String,
                                      private val transactionType: TransactionType,
                                      private val unpredictableNumber: ByteArray,
                                      val forceOnline: Boolean) {

    /**
     * Replaces the generated data-class string with toJSONString output. Only qualifiers and
     * forceOnline are public, so outside code reads the other fields only through this text.
     */
    override fun toString(): String {
        return toJSONString(this)
    }

}
