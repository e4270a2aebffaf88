/*
 * Writes into the verification results' second-byte fifth bit whether two first-byte flags are
 * both clear. These are the fifth and third bits when usesSecondByte is false, and the sixth and
 * fourth bits when it is true.
 */
package com.talrolio.mpos.sdk.cardreader.kernel.flow.kernelflags.check;

import com.talrolio.mpos.sdk.chain.FlowEvent;
import com.talrolio.mpos.sdk.transaction.flow.FlowStep;
import com.talrolio.mpos.sdk.transaction.flow.TransactionStep;
import com.talrolio.mpos.sdk.transaction.processing.verification.VerificationResults;

import org.jetbrains.annotations.NotNull;

public final class FlagsCheckAction implements FlowStep {
    @Override
    public final void dispatch(FlowEvent event, Object value) {
        execute((TransactionStep) value);
    }

    @Override
    public final void execute(@NotNull TransactionStep step) {
        FlagsState flagsState = (FlagsState) step.getData();
        VerificationResults results = step.getProcessing().getVerificationResults();

        // With usesSecondByte true, the sixth bit clear and the fourth bit set, the result is
        // false.
        boolean result = !flagsState.usesSecondByte ?
                !flagsState.flagsInfo.fifthBitSet && !flagsState.flagsInfo.thirdBitSet :
                !flagsState.flagsInfo.sixthBitSet && !flagsState.flagsInfo.fourthBitSet;

        results.setSecondByteFifthBit(result);
    }
}
