package com.talrolio.mpos.sdk.cardreader.kernel.flow.tvr;

import com.talrolio.mpos.sdk.cardreader.kernel.flow.transaction.steps.records.validation.data.ProcessingTlvLookup;
import com.talrolio.mpos.sdk.common.StepContext;
import com.talrolio.mpos.sdk.transaction.flow.ErrorType;
import com.talrolio.mpos.sdk.transaction.flow.FlowStep;
import com.talrolio.mpos.sdk.transaction.flow.TransactionOutcomeHelper;
import com.talrolio.mpos.sdk.transaction.flow.TransactionStep;

import org.jetbrains.annotations.NotNull;

/**
 * Always ends the application, whatever the preceding tag step found.
 */
public final class TvrFlowValidationTagCheck implements FlowStep {
    @Override
    public final void handle(StepContext context, Object input) {
        process((TransactionStep) input);
    }

    @Override
    public final void process(@NotNull TransactionStep step) {
        ((ProcessingTlvLookup) step.getData()).processingData.updateTvr();
        // Mask 6: message and flag take their defaults
        TransactionOutcomeHelper.Defaults.abort(step, ErrorType.END_APPLICATION, null, false, 6);
    }
}
