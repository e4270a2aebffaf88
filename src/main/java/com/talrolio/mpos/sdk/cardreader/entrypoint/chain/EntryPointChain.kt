/*
 * Runs the entry-point qualifier checks as a sub-flow of the current transaction step. On each
 * execute it builds a chain of nine qualifier steps, from resetting the combination list through
 * the reject check. It wraps that chain with FlowFactory together with a completion handler, then
 * starts it with the request factory held in stateHandlers. The handler stores the chain's final
 * data as the processing outcome and then retries the outer step. The no-argument constructor
 * supplies a CombinationLoader as that factory.
 */
package com.talrolio.mpos.sdk.cardreader.entrypoint.chain

import com.talrolio.mpos.sdk.flow.factory.FlowFactory
import com.talrolio.mpos.sdk.cardreader.entrypoint.combination.qualifiers.CombinationListReset
import com.talrolio.mpos.sdk.cardreader.entrypoint.combination.qualifiers.ContactlessQualifierApplier
import com.talrolio.mpos.sdk.cardreader.entrypoint.combination.qualifiers.ContactlessRejectCheck
import com.talrolio.mpos.sdk.cardreader.entrypoint.combination.qualifiers.ContactlessTransactionLimitCheck
import com.talrolio.mpos.sdk.cardreader.entrypoint.combination.qualifiers.CvmLimitCheck
import com.talrolio.mpos.sdk.cardreader.entrypoint.combination.qualifiers.FloorLimitCheck
import com.talrolio.mpos.sdk.cardreader.entrypoint.combination.qualifiers.QualifiersCopier
import com.talrolio.mpos.sdk.cardreader.entrypoint.combination.qualifiers.StatusCheckFlagHandler
import com.talrolio.mpos.sdk.cardreader.entrypoint.combination.qualifiers.ZeroAmountFlagHandler
import com.talrolio.mpos.sdk.transaction.flow.FlowStep
import com.talrolio.mpos.sdk.transaction.flow.RequestFactory
import com.talrolio.mpos.sdk.transaction.flow.StepChainBuilder
import com.talrolio.mpos.sdk.transaction.flow.TransactionStep
import com.talrolio.mpos.sdk.transaction.processing.ProcessingContext

internal class EntryPointChain(
        private val stateHandlers: RequestFactory<ProcessingContext>
) : FlowStep {
    override fun execute(step: TransactionStep<*>) {
        // The chain and all its qualifier step instances are created anew on every call, so none
        // of them is shared between executions.
        val applyQualifiersChain = FlowFactory.create(StepChainBuilder()
                .add(CombinationListReset())
                .add(QualifiersCopier())
                .add(StatusCheckFlagHandler())
                .add(ZeroAmountFlagHandler())
                .add(ContactlessTransactionLimitCheck())
                .add(FloorLimitCheck())
                .add(CvmLimitCheck())
                .add(ContactlessQualifierApplier())
                .add(ContactlessRejectCheck()), {
            // The completion handler requires data to be a ProcessingContext. Any other type
            // throws before retry runs.
            step.processing.processingOutcome = it.data as ProcessingContext
            step.retry()
        })

        step.startFlow(stateHandlers, applyQualifiersChain)
    }

    constructor() : this(CombinationLoader())
}
