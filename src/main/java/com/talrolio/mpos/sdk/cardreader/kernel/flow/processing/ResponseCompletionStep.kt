package com.talrolio.mpos.sdk.cardreader.kernel.flow.processing

import com.talrolio.mpos.sdk.cardreader.kernel.flow.transaction.steps.records.validation.data.ProcessingTlvLookup
import com.talrolio.mpos.sdk.transaction.flow.FlowStep
import com.talrolio.mpos.sdk.transaction.flow.TransactionStep

/**
 * The last check of a card response: its checked data objects join the card's data that the
 * kernel holds, and the check flow completes.
 */
internal class ResponseCompletionStep : FlowStep {
    override fun execute(step: TransactionStep<*>) {
        step.processing.tlvs.addAll((step.data as ProcessingTlvLookup).tlvs)
        step.finish()
    }
}
