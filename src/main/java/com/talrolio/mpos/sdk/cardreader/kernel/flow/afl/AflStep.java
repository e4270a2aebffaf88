/*
 * Runs the AFL stage as a sub-flow. execute hands the transaction step an AflDataFactory for the
 * sub-flow's data, along with a chain of three steps that run in the order added:
 * ApplicationFileLocatorCheck, then RecordParserFactory, then DuplicateTagCheck. dispatch ignores
 * the event and forwards its value, cast to TransactionStep, to execute.
 */
package com.talrolio.mpos.sdk.cardreader.kernel.flow.afl;

import com.talrolio.mpos.sdk.cardreader.kernel.flow.afl.check.ApplicationFileLocatorCheck;
import com.talrolio.mpos.sdk.cardreader.kernel.flow.afl.check.DuplicateTagCheck;
import com.talrolio.mpos.sdk.cardreader.kernel.flow.afl.check.RecordParserFactory;
import com.talrolio.mpos.sdk.chain.FlowEvent;
import com.talrolio.mpos.sdk.transaction.flow.FlowStep;
import com.talrolio.mpos.sdk.transaction.flow.StepChainBuilder;
import com.talrolio.mpos.sdk.transaction.flow.TransactionStep;

import org.jetbrains.annotations.NotNull;

public final class AflStep implements FlowStep {
    /**
     * The public constructor creates one factory per instance, and every execute call on that
     * instance reuses it.
     */
    private final AflDataFactory check;

    @Override
    public final void execute(@NotNull TransactionStep step) {
        step.runSubFlow(this.check, new StepChainBuilder()
                .add(new ApplicationFileLocatorCheck())
                .add(new RecordParserFactory())
                .add(new DuplicateTagCheck()));
    }

    @Override
    public final void dispatch(FlowEvent event, Object value) {
        execute((TransactionStep) value);
    }

    public AflStep() {
        this(new AflDataFactory());
    }

    private AflStep(@NotNull AflDataFactory check) {
        this.check = check;
    }
}
