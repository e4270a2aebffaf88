/*
 * Starts a job that finishes the step with READ_TIMEOUT once the state's timeoutMillis pass, and
 * registers a cancel listener on the card connection. When the connection is cancelled, the
 * listener cancels that job, releases the step and calls step.retry().
 */
package com.talrolio.mpos.sdk.cardreader.entrypoint.prompts

import com.talrolio.mpos.sdk.card.CardConnection
import com.talrolio.mpos.sdk.core.concurent.DiscoverJob
import com.talrolio.mpos.sdk.cardreader.entrypoint.state.EntrypointState
import com.talrolio.mpos.sdk.transaction.flow.ErrorType
import com.talrolio.mpos.sdk.transaction.flow.FlowStep
import com.talrolio.mpos.sdk.transaction.flow.TransactionStep

internal class ReadTimeoutHandler : FlowStep {

    override fun execute(step: TransactionStep<*>) {
        val job: DiscoverJob = step.launchJob((step.getData() as EntrypointState).timeoutMillis) {
            step.finishWithError(ErrorType.READ_TIMEOUT)
        }
        step.cardConnection.addCancelListener(object : CardConnection {
            override fun cancel() {
                job.cancel()
                step.release()
                step.retry()
            }
        })
    }
}
