/*
 * Last step of the TVR tag sub-flow. It updates the TVR in the processing data held by the lookup,
 * then aborts with END_APPLICATION.
 */
package com.talrolio.mpos.sdk.cardreader.kernel.flow.tvr;

import com.talrolio.mpos.sdk.cardreader.kernel.flow.transaction.steps.records.validation.data.ProcessingTlvLookup;
import com.talrolio.mpos.sdk.chain.FlowEvent;
import com.talrolio.mpos.sdk.transaction.flow.ErrorType;
import com.talrolio.mpos.sdk.transaction.flow.FlowStep;
import com.talrolio.mpos.sdk.transaction.flow.TransactionOutcomeHelper;
import com.talrolio.mpos.sdk.transaction.flow.TransactionStep;

import org.jetbrains.annotations.NotNull;

public final class TvrFlowValidationTagCheck implements FlowStep {
    @Override
    public final void dispatch(FlowEvent context, Object input) {
        // Any input that is not a TransactionStep fails here with ClassCastException.
        execute((TransactionStep) input);
    }

    /**
     * No condition guards the abort: every call updates the TVR and then aborts. The data must be
     * a ProcessingTlvLookup, or the cast fails.
     */
    @Override
    public final void execute(@NotNull TransactionStep step) {
        ((ProcessingTlvLookup) step.getData()).processingData.updateTvr();
        // Mask 6: message and flag take their defaults
        TransactionOutcomeHelper.abort(step, ErrorType.END_APPLICATION);
    }
}
