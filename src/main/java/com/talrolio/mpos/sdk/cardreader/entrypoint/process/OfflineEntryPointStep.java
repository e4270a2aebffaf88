/*
 * Chooses between aborting and retrying a transaction step: a terminal configured as offline-only
 * aborts with OFFLINE_ONLY, and any other terminal retries the step.
 */
package com.talrolio.mpos.sdk.cardreader.entrypoint.process;

import com.talrolio.mpos.sdk.chain.FlowEvent;
import com.talrolio.mpos.sdk.transaction.flow.ErrorType;
import com.talrolio.mpos.sdk.transaction.flow.FlowStep;
import com.talrolio.mpos.sdk.transaction.flow.TransactionOutcomeHelper;
import com.talrolio.mpos.sdk.transaction.flow.TransactionStep;

import org.jetbrains.annotations.NotNull;

public final class OfflineEntryPointStep implements FlowStep {
    @Override
    public final void dispatch(FlowEvent flowEvent, Object obj) {
        // The chain calls dispatch with the TransactionStep as its payload; the cast fails with
        // ClassCastException for anything else.
        execute((TransactionStep) obj);
    }

    @Override // com.talrolio.mpos.sdk.transaction.flow.FlowStep
    public final void execute(@NotNull TransactionStep transactionStep) {
        if (transactionStep.getConfig().getTerminalConfiguration().getTerminalType().isOfflineOnly()) {
            // Last argument is the mask of parameters left at their defaults
            TransactionOutcomeHelper.abort(transactionStep, ErrorType.OFFLINE_ONLY);
        } else {
            transactionStep.retry();
        }
    }
}
