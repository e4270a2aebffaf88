/*
 * Decides the deferred-authorization flow step: it skips when the transaction flags say deferred
 * or the entry-point candidate supports deferred authorization, and otherwise defers, including
 * when no candidate is set.
 */
package com.talrolio.mpos.sdk.cardreader.kernel.flow.completion

import com.talrolio.mpos.sdk.transaction.flow.FlowStep
import com.talrolio.mpos.sdk.transaction.flow.TransactionStep

class DeferredAuthorizationHandler : FlowStep {

    override fun execute(step: TransactionStep<*>) {
        when {
            step.processingData().transactionFlags().deferred -> step.skip()
            step.processingData().entryPoint.candidate?.deferredAuthorizationSupported == true -> step.skip()
            else -> step.defer()
        }
    }


}
