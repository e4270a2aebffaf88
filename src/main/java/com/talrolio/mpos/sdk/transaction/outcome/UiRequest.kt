/*
 * Holds one message to show the cardholder; every field defaults to null, and @JvmOverloads lets
 * Java callers pass only the leading fields and leave the rest null.
 */
package com.talrolio.mpos.sdk.transaction.outcome

import com.talrolio.mpos.sdk.core.data.Amount

/**
 * User Interface Request Data (EMV Book A 7.1): what the reader asks the terminal to show.
 */
data class UiRequest @JvmOverloads constructor(
    val messageIdentifier: MessageIdentifier? = null,
    val status: Status? = null,
    val holdTime: Int? = null,
    val languagePreference: String? = null,
    val valueQualifier: ValueQualifier? = null,
    val value: Amount? = null,
    val currencyCode: String? = null
) {
    /**
     * Copies all seven fields in declaration order; the fields are read-only, so the copy shares
     * the same Amount object.
     */
    constructor(request: UiRequest) : this(
        request.messageIdentifier, request.status, request.holdTime, request.languagePreference,
        request.valueQualifier, request.value, request.currencyCode
    )

    /**
     * Also the type a step sets as errorMessage through TransactionOutcomeHelper.abort.
     */
    enum class MessageIdentifier {
        APPROVED,
        NOT_AUTHORISED,
        PLEASE_ENTER_YOUR_PIN,
        PROCESSING_ERROR,
        CARD_READ_OK_REMOVE_CARD,
        PRESENT_CARD,
        PROCESSING,
        INSERT_SWIPE_OR_TRY_ANOTHER_CARD,
        AUTHORISING_PLEASE_WAIT,
        SEE_PHONE_FOR_INSTRUCTIONS,
        TRY_AGAIN,
        NO_MESSAGE
    }

    enum class Status {
        NOT_READY,
        IDLE,
        READY_TO_READ,
        PROCESSING,
        CARD_READ_SUCCESSFULLY,
        PROCESSING_ERROR
    }

    /**
     * Says how to read value: as an amount or a balance.
     */
    enum class ValueQualifier { NONE, AMOUNT, BALANCE }
}
