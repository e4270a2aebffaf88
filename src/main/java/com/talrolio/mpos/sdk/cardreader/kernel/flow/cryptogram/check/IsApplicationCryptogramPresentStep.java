/*
 * Kernel step that gives KernelStep the application cryptogram TLV, taken from the filtered
 * lookup. Its invoke hook retries the step, and its error hook aborts the transaction with
 * END_APPLICATION.
 */
package com.talrolio.mpos.sdk.cardreader.kernel.flow.cryptogram.check;

import com.talrolio.mpos.sdk.cardreader.kernel.KernelStep;
import com.talrolio.mpos.sdk.cardreader.kernel.flow.transaction.steps.records.validation.data.ProcessingTlvLookup;
import com.talrolio.mpos.sdk.core.emv.tlv.Tag;
import com.talrolio.mpos.sdk.core.emv.tlv.Tlv;
import com.talrolio.mpos.sdk.transaction.flow.ErrorType;
import com.talrolio.mpos.sdk.transaction.flow.TransactionOutcomeHelper;
import com.talrolio.mpos.sdk.transaction.flow.TransactionStep;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class IsApplicationCryptogramPresentStep extends KernelStep<ProcessingTlvLookup> {
    public IsApplicationCryptogramPresentStep() {
        // Mask 3: both constructor arguments take their defaults
        super();
    }

    @Override
    public final void invoke(@Nullable Tlv tlv, @NotNull TransactionStep<ProcessingTlvLookup> step) {
        // The TLV argument is ignored, and null is accepted. The only effect is a retry of the
        // step.
        step.retry();
    }

    @Override
    @NotNull
    public final String getName() {
        return "IsApplicationCryptogramPresentStep";
    }

    @Override
    @NotNull
    public final Tlv getTlv(@NotNull TransactionStep<ProcessingTlvLookup> step) {
        // The lookup holds only the tags kept by ProcessingOutcomeStep, and the cryptogram tag is
        // one of them, so a cryptogram returned by the card can be found here.
        return step.getData().findTlv(Tag.APPLICATION_CRYPTOGRAM.getTag());
    }

    /**
     * The error hook ignores the TLV it is given. Unlike SignedDynamicApplicationDataCheck, it
     * passes no UI message, so the default message is used.
     */
    @Override
    public final void onError(@NotNull Tlv tlv, @NotNull TransactionStep<ProcessingTlvLookup> step) {
        // Mask 6: message and flag take their defaults
        TransactionOutcomeHelper.abort(step, ErrorType.END_APPLICATION);
    }
}
