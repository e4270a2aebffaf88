/*
 * Shows the pending UI request held in the EntrypointState, or a present-card prompt with
 * ready-to-read status otherwise, then calls step.retry().
 */
package com.talrolio.mpos.sdk.cardreader.entrypoint.prompts

import com.talrolio.mpos.sdk.cardreader.entrypoint.state.EntrypointState
import com.talrolio.mpos.sdk.transaction.flow.FlowStep
import com.talrolio.mpos.sdk.transaction.flow.TransactionStep
import com.talrolio.mpos.sdk.transaction.outcome.UiRequest

internal class PresentCardPromptHandler : FlowStep {

    override fun execute(step: TransactionStep<*>) {
        (step.data as EntrypointState).let { state ->
            val uiRequest = state.uiRequest
            // A stored uiRequest is ignored when requestPending is false, so the default prompt
            // appears then too.
            val actualRequest = when (state.requestPending && uiRequest != null) {
                true -> uiRequest
                else -> UiRequest(UiRequest.MessageIdentifier.PRESENT_CARD, UiRequest.Status.READY_TO_READ)
            }
            step.showUiRequest(actualRequest)
        }

        step.retry()
    }
}
