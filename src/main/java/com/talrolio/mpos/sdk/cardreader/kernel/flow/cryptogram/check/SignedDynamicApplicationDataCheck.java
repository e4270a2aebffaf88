/*
 * Kernel step that gives KernelStep the Signed Dynamic Application Data TLV from the filtered
 * lookup. It retries on invoke. On error it aborts with END_APPLICATION and asks the UI to prompt
 * for insert, swipe or another card.
 */
package com.talrolio.mpos.sdk.cardreader.kernel.flow.cryptogram.check;

import com.talrolio.mpos.sdk.cardreader.kernel.KernelStep;
import com.talrolio.mpos.sdk.cardreader.kernel.flow.transaction.steps.records.validation.data.ProcessingTlvLookup;
import com.talrolio.mpos.sdk.core.emv.tlv.Tag;
import com.talrolio.mpos.sdk.core.emv.tlv.Tlv;
import com.talrolio.mpos.sdk.transaction.flow.ErrorType;
import com.talrolio.mpos.sdk.transaction.flow.TransactionOutcomeHelper;
import com.talrolio.mpos.sdk.transaction.flow.TransactionStep;
import com.talrolio.mpos.sdk.transaction.outcome.UiRequest;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class SignedDynamicApplicationDataCheck extends KernelStep<ProcessingTlvLookup> {
    public SignedDynamicApplicationDataCheck() {
        // Mask 3: both constructor arguments take their defaults
        super();
    }

    @Override
    public final void invoke(@Nullable Tlv tlv, @NotNull TransactionStep<ProcessingTlvLookup> step) {
        // The TLV value plays no part. Invoking this step only retries it.
        step.retry();
    }

    @Override
    @NotNull
    public final String getName() {
        return "SignedDynamicApplicationDataCheck";
    }

    @Override
    @NotNull
    public final Tlv getTlv(@NotNull TransactionStep<ProcessingTlvLookup> step) {
        // This tag is in ProcessingOutcomeStep's list of kept tags, so it is present in the lookup
        // whenever the card's response contained it.
        return step.getData().findTlv(Tag.SIGNED_DYNAMIC_APPLICATION_DATA.getTag());
    }

    /**
     * This is the only abort in these files that sets a UI message, so the cardholder is told to
     * insert, swipe or try another card.
     */
    @Override
    public final void onError(@NotNull Tlv tlv, @NotNull TransactionStep<ProcessingTlvLookup> step) {
        // Mask 4: only the flag takes its default
        TransactionOutcomeHelper.abort(step, ErrorType.END_APPLICATION,
                UiRequest.MessageIdentifier.INSERT_SWIPE_OR_TRY_ANOTHER_CARD);
    }
}
