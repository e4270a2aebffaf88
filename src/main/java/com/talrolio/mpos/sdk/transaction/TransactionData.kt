package com.talrolio.mpos.sdk.transaction

import com.talrolio.mpos.sdk.core.data.Amount
import java.util.Currency

/**
 * The transaction a card is asked to take part in: amount authorised, its currency and type.
 */
class TransactionData(
    amount: Amount,
    val currency: Currency,
    val type: TransactionType
) {
    val amountAuthorized: Amount = amount
}
