/*
 * Selects the payment system environment on the card, stores the response on the
 * PpseSelectionState carried in step.data, and then retries the step.
 */
package com.talrolio.mpos.sdk.cardreader.entrypoint.selection

import com.talrolio.mpos.sdk.cardreader.entrypoint.ppse.PpseSelectionState
import com.talrolio.mpos.sdk.transaction.flow.FlowStep
import com.talrolio.mpos.sdk.transaction.flow.TransactionStep

internal class PpseSelectionStep : FlowStep {
    override fun execute(step: TransactionStep<*>) {
        // Any other data type throws ClassCastException here.
        val state = step.data as PpseSelectionState
        step.launch({
            state.selectPpseResponse = step.cardConnection.selectPpse(ppseName)
        }, {
            step.retry()
        })
    }

    // Proximity Payment System Environment directory name
    private val ppseName = "2PAY.SYS.DDF01"
}
