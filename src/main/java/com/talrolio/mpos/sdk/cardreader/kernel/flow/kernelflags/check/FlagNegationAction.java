/*
 * Sets the verification results' second-byte fifth bit to the negation of one second-byte bit of
 * flagsInfo: the seventh bit when usesSecondByte is false, the eighth when it is true. It calls
 * the same setter as FlagsCheckAction, so when both run, whichever runs later decides the value.
 */
package com.talrolio.mpos.sdk.cardreader.kernel.flow.kernelflags.check;

import com.talrolio.mpos.sdk.chain.FlowEvent;
import com.talrolio.mpos.sdk.transaction.flow.FlowStep;
import com.talrolio.mpos.sdk.transaction.flow.TransactionStep;
import com.talrolio.mpos.sdk.transaction.processing.verification.VerificationResults;

import org.jetbrains.annotations.NotNull;

public final class FlagNegationAction implements FlowStep {
    @Override
    public final void dispatch(FlowEvent event, Object value) {
        execute((TransactionStep) value);
    }

    @Override
    public final void execute(@NotNull TransactionStep step) {
        FlagsState flagsState = (FlagsState) step.getData();
        VerificationResults results = step.getProcessing().getVerificationResults();

        boolean result = !flagsState.usesSecondByte ?
                flagsState.flagsInfo.secondByteSeventhBit :
                flagsState.flagsInfo.secondByteEighthBit;

        results.setSecondByteFifthBit(!result);
    }
}
