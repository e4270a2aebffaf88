/*
 * Runs a two-step sub-flow for one tag: TvrFlowValidationTagStep looks the tag up, then
 * TvrFlowValidationTagCheck updates the TVR and aborts. The current step's data is wrapped in
 * StepInput. The check step casts it to ProcessingTlvLookup, so the data must have that type.
 */
package com.talrolio.mpos.sdk.cardreader.kernel.flow.tvr;

import com.talrolio.mpos.sdk.chain.FlowEvent;
import com.talrolio.mpos.sdk.core.emv.tlv.Tag;
import com.talrolio.mpos.sdk.transaction.flow.FlowStep;
import com.talrolio.mpos.sdk.transaction.flow.StepChainBuilder;
import com.talrolio.mpos.sdk.transaction.flow.StepInput;
import com.talrolio.mpos.sdk.transaction.flow.TransactionStep;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import kotlin.ranges.IntRange;

public final class TvrFlowValidationTagSetup implements FlowStep {
    private final Tag tag;
    /**
     * This range is optional and may be null. It is stored only to be handed to
     * TvrFlowValidationTagStep's KernelStep constructor.
     */
    private final IntRange callback;

    public TvrFlowValidationTagSetup(@NotNull Tag tag, @Nullable IntRange callback) {
        this.tag = tag;
        this.callback = callback;
    }

    @Override
    public final void dispatch(FlowEvent context, Object input) {
        execute((TransactionStep) input);
    }

    @Override
    public final void execute(@NotNull TransactionStep step) {
        // A new TvrFlowValidationTagStep is built on each call, from the stored tag and range.
        step.runSubFlow(new StepInput(step.getData()),
                new StepChainBuilder().add(new TvrFlowValidationTagStep(tag, callback))
                        .add(new TvrFlowValidationTagCheck()));
    }
}
