package com.talrolio.mpos.sdk.transaction.flow

/**
 * Why a flow ended before its last step.
 */
enum class ErrorType {
    /** No application of the card matches a combination the reader allows. */
    NO_CANDIDATES,

    /** The terminal is offline-only, which contactless processing doesn't support. */
    OFFLINE_ONLY,

    /** The card was not read in time. */
    READ_TIMEOUT,

    /** A data object was given twice by the card. */
    DUPLICATE_TAG,

    /** The card's data or responses don't allow the transaction to go on. */
    END_APPLICATION,

    /** The terminal's side of processing (its data storage or logging answers) failed. */
    PROCESSING_FAILED
}
