package com.talrolio.mpos.sdk.transaction.flow

import com.talrolio.mpos.sdk.transaction.outcome.UiRequest

/**
 * Ends a flow with an error: the step keeps why and what to tell the cardholder, and the flow
 * aborts.
 */
object TransactionOutcomeHelper {
    @JvmStatic
    @JvmOverloads
    fun abort(
        step: TransactionStep<*>,
        errorType: ErrorType = ErrorType.END_APPLICATION,
        message: UiRequest.MessageIdentifier? = null
    ) {
        step.errorType = errorType
        step.errorMessage = message
        step.abort()
    }
}
