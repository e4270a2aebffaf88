/*
 * Kernel step for a tag chosen by the caller. It looks the tag up in the lookup data and retries
 * on invoke. Unlike the cryptogram steps, its error hook finishes the step instead of aborting.
 */
package com.talrolio.mpos.sdk.cardreader.kernel.flow.tvr;

import com.talrolio.mpos.sdk.cardreader.kernel.KernelStep;
import com.talrolio.mpos.sdk.cardreader.kernel.flow.transaction.steps.records.validation.data.ProcessingTlvLookup;
import com.talrolio.mpos.sdk.core.emv.tlv.Tag;
import com.talrolio.mpos.sdk.core.emv.tlv.Tlv;
import com.talrolio.mpos.sdk.transaction.flow.TransactionStep;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import kotlin.ranges.IntRange;

public final class TvrFlowValidationTagStep extends KernelStep<ProcessingTlvLookup> {
    private final Tag tag;

    public TvrFlowValidationTagStep(@NotNull Tag tag, @Nullable IntRange callback) {
        // Mask 2: the second constructor argument takes its default
        super(callback);
        this.tag = tag;
    }

    @Override
    public final void invoke(@Nullable Tlv tlv, @NotNull TransactionStep<ProcessingTlvLookup> step) {
        step.retry();
    }

    @Override
    @NotNull
    public final String getName() {
        // The name string spells TVR in capitals, unlike the class name, so a search by class name
        // will not match it.
        return "TVRFlowValidationTagStep";
    }

    @Override
    public final void onError(@NotNull Tlv tlv, @NotNull TransactionStep<ProcessingTlvLookup> step) {
        // The step ends without setting an error type, unlike the cryptogram steps, which abort
        // with END_APPLICATION.
        step.finish();
    }

    @Override
    @NotNull
    public final Tlv getTlv(@NotNull TransactionStep<ProcessingTlvLookup> step) {
        // The lookup is by the tag's string form, so only tags kept in the lookup can be found.
        return step.getData().findTlv(tag.getTag());
    }
}
