/*
 * Runs entry-point application selection as a nested flow: the state factory builds a
 * PpseSelectionState from the current step, then PPSE selection runs, followed by combination
 * building. The default constructor wires in EntryPointStateFactory; the private one accepts any
 * factory.
 */
package com.talrolio.mpos.sdk.cardreader.entrypoint.process.selection;

import com.talrolio.mpos.sdk.cardreader.entrypoint.ppse.PpseSelectionState;
import com.talrolio.mpos.sdk.cardreader.entrypoint.selection.PpseSelectionStep;
import com.talrolio.mpos.sdk.cardreader.entrypoint.process.selection.step.combination.ContactlessCombinationStep;
import com.talrolio.mpos.sdk.chain.FlowEvent;
import com.talrolio.mpos.sdk.transaction.flow.FlowStep;
import com.talrolio.mpos.sdk.transaction.flow.RequestFactory;
import com.talrolio.mpos.sdk.transaction.flow.StepChainBuilder;
import com.talrolio.mpos.sdk.transaction.flow.TransactionStep;

import org.jetbrains.annotations.NotNull;

public final class EntryPointSubPipelineStep implements FlowStep {
    /**
     * Creates the sub-flow's initial data from the parent TransactionStep.
     */
    private final RequestFactory<PpseSelectionState> pipelineFactory;

    @Override
    public final void dispatch(FlowEvent flowEvent, Object obj) {
        execute((TransactionStep) obj);
    }

    @Override // com.talrolio.mpos.sdk.transaction.flow.FlowStep
    public final void execute(@NotNull TransactionStep transactionStep) {
        // ContactlessCombinationStep reads getSelectPpseResponse() from the shared state, so it is
        // added after PpseSelectionStep.
        transactionStep.runSubFlow(this.pipelineFactory, new StepChainBuilder().add(new PpseSelectionStep()).add(new ContactlessCombinationStep()));
    }

    private EntryPointSubPipelineStep(@NotNull RequestFactory<PpseSelectionState> requestFactory) {
        this.pipelineFactory = requestFactory;
    }

    public EntryPointSubPipelineStep() {
        this(new EntryPointStateFactory());
    }
}
