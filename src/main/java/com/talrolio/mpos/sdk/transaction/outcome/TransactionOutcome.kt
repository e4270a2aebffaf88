package com.talrolio.mpos.sdk.transaction.outcome

/**
 * What a kernel reports to the transaction handler at the end of a transaction.
 */
data class TransactionOutcome(val type: OutcomeType, val params: OutcomeParameters = OutcomeParameters())

/**
 * Outcome parameters (EMV Book A 6.2): the data record (the card data and cryptogram for an online
 * request or for clearing), the discretionary data, the CVM and the UI request to show.
 */
data class OutcomeParameters(
    val dataRecordPresent: ByteArray? = null,
    val discretionaryData: ByteArray? = null,
    val cardholderVerificationMethod: CardholderVerificationMethod? = null,
    val uiRequestOnOutcome: UiRequest? = null
)
