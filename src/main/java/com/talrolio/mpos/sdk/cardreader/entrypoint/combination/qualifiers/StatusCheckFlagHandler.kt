/*
 * Sets the status-check-requested flag on each combination result whose configuration supports a
 * status check, when the authorized amount equals 1.0, then calls step.retry(). It works on the
 * ProcessingContext carried by the step.
 */
package com.talrolio.mpos.sdk.cardreader.entrypoint.combination.qualifiers

import com.talrolio.mpos.sdk.transaction.flow.FlowStep
import com.talrolio.mpos.sdk.transaction.flow.TransactionStep
import com.talrolio.mpos.sdk.transaction.processing.ProcessingContext

internal class StatusCheckFlagHandler : FlowStep {

    private val amount: Double = 1.0

    override fun execute(step: TransactionStep<*>) {
        val data = step.data as ProcessingContext
        data.results.forEach {
            val configuration = it.first
            val result = it.second
            // A null statusCheckSupported counts as unsupported.
            if (configuration.statusCheckSupported == true &&
                    data.transactionData.amountAuthorized.isEqualTo(amount)) {
                result.statusCheckRequestedFlag = true
            }
        }
        step.retry()
    }
}
