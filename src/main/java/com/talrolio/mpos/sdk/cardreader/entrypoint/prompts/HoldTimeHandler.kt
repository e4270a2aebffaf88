package com.talrolio.mpos.sdk.cardreader.entrypoint.prompts

import com.talrolio.mpos.sdk.cardreader.entrypoint.state.EntrypointState
import com.talrolio.mpos.sdk.transaction.flow.FlowStep
import com.talrolio.mpos.sdk.transaction.flow.TransactionStep

/**
 * While a request is pending, waits for the hold time of the
 * current UiRequest (given in units of 100 ms) and then
 * shows [EntrypointState.fallbackUiRequest], if any.
 */
internal class HoldTimeHandler : FlowStep {

    private val holdTimeMultiplier = 100
    private var defaultHoldTime: Long = 0

    override fun execute(step: TransactionStep<*>) {
        val holdTime: Int? = (step.data as EntrypointState).uiRequest?.holdTime
        // Hold time is in units of 100 ms, so holdTime 13 gives 1300 ms. A missing hold time gives
        // 0.
        val holdTimeMillis: Long = (holdTime?.toLong() ?: defaultHoldTime) * holdTimeMultiplier

        // It waits only for a pending request with a positive delay, and otherwise retries at
        // once.
        when ((step.data as EntrypointState).requestPending && holdTimeMillis > defaultHoldTime) {
            true -> {
                step.launchJob(holdTimeMillis) {
                    (step.data as EntrypointState).fallbackUiRequest?.let {
                        step.showUiRequest(it)
                    }
                    step.retry()
                }
            }
            else -> step.retry()
        }
    }
}
