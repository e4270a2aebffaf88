/*
 * Checks that a processed card command exists and, if it does, runs a sub-flow of three steps: an
 * initial check, a test that the application cryptogram is present, and response completion. The
 * sub-flow's data comes from ProcessingOutcomeStep. With no processed command the transaction is
 * aborted with the default error type, message and flag.
 */
package com.talrolio.mpos.sdk.cardreader.kernel.flow.cryptogram.check;

import com.talrolio.mpos.sdk.cardreader.kernel.flow.processing.ResponseCompletionStep;
import com.talrolio.mpos.sdk.cardreader.kernel.flow.processing.response.cryptogram.check.InitialCheckStep;
import com.talrolio.mpos.sdk.cardreader.kernel.flow.outcome.ProcessingOutcomeStep;
import com.talrolio.mpos.sdk.chain.FlowEvent;
import com.talrolio.mpos.sdk.transaction.flow.FlowStep;
import com.talrolio.mpos.sdk.transaction.flow.StepChainBuilder;
import com.talrolio.mpos.sdk.transaction.flow.TransactionOutcomeHelper;
import com.talrolio.mpos.sdk.transaction.flow.TransactionStep;
import com.talrolio.mpos.sdk.transaction.processing.ProcessingData;

import org.jetbrains.annotations.NotNull;

public final class CryptogramCheckStep implements FlowStep {
    @Override
    public final void dispatch(FlowEvent context, Object input) {
        // The cast throws ClassCastException if the event carries anything other than a
        // TransactionStep.
        execute((TransactionStep) input);
    }

    @Override
    public final void execute(@NotNull TransactionStep step) {
        if (((ProcessingData) step.getData()).processedCommand != null) {
            // ProcessingOutcomeStep builds the ProcessingTlvLookup that
            // IsApplicationCryptogramPresentStep is typed on, from the same processed command
            // tested above.
            StepChainBuilder chain = new StepChainBuilder()
                    .add(new InitialCheckStep()).add(new IsApplicationCryptogramPresentStep())
                    .add(new ResponseCompletionStep());
            step.runSubFlow(new ProcessingOutcomeStep(), chain);
            return;
        }
        // Mask 7: error type, message and flag all take their defaults
        TransactionOutcomeHelper.abort(step);
    }
}
