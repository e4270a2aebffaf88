/*
 * Flags combination results for a zero authorized amount, then calls step.retry(). For each
 * configuration and result pair in the step's ProcessingContext, it acts only when the amount
 * equals 0.0 and zeroAmountAllowedForOfflineAllowed is false or null.
 */
package com.talrolio.mpos.sdk.cardreader.entrypoint.combination.qualifiers

import com.talrolio.mpos.sdk.transaction.flow.FlowStep
import com.talrolio.mpos.sdk.transaction.flow.TransactionStep
import com.talrolio.mpos.sdk.transaction.processing.ProcessingContext

internal class ZeroAmountFlagHandler : FlowStep {

    override fun execute(step: TransactionStep<*>) {
        val data = step.data as ProcessingContext
        step.transactionData
        data.results.forEach {
            val configuration = it.first
            val result = it.second
            val zeroAmountAllowed = configuration.zeroAmountAllowedForOfflineAllowed

            if (data.transactionData.amountAuthorized.isEqualTo(0.0) &&
                    zeroAmountAllowed != true) {
                // A false zeroAmountAllowed marks the contactless application as not allowed; true
                // or null sets only zeroAmountFlag.
                when (configuration.zeroAmountAllowed) {
                    false -> result.contactlessApplicationNotAllowedFlag = true
                    else -> result.zeroAmountFlag = true
                }
            }
        }
        step.retry()
    }
}
