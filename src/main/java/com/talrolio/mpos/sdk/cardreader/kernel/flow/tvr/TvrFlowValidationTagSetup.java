package com.talrolio.mpos.sdk.cardreader.kernel.flow.tvr;

import com.talrolio.mpos.sdk.common.StepContext;
import com.talrolio.mpos.sdk.core.emv.tlv.Tag;
import com.talrolio.mpos.sdk.transaction.flow.FlowStep;
import com.talrolio.mpos.sdk.transaction.flow.StaticDataFactory;
import com.talrolio.mpos.sdk.transaction.flow.StepChainBuilder;
import com.talrolio.mpos.sdk.transaction.flow.TransactionStep;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Runs a two-step sub-flow for one tag: look the tag up, then update the TVR and abort.
 */
public final class TvrFlowValidationTagSetup implements FlowStep {
    private final Tag tag;
    private final z1.c callback;

    /**
     * The callback may be null; it is handed unchanged to the tag step's KernelStep constructor.
     */
    public TvrFlowValidationTagSetup(@NotNull Tag tag, @Nullable z1.c callback) {
        this.tag = tag;
        this.callback = callback;
    }

    @Override
    public final void handle(StepContext context, Object input) {
        process((TransactionStep) input);
    }

    @Override
    public final void process(@NotNull TransactionStep step) {
        // The sub-flow data comes from a StaticDataFactory built over this step's data.
        step.runSubFlow(new StaticDataFactory(step.getData()),
                new StepChainBuilder().add(new TvrFlowValidationTagStep(tag, callback))
                        .add(new TvrFlowValidationTagCheck()));
    }
}
