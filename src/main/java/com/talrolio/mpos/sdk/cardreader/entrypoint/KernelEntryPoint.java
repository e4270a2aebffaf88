/*
 * Runs card entry-point processing as chains of FlowStep objects started on a TransactionContext,
 * then hands the step to a registered Kernel. registerKernel fills a shared map that
 * SelectKernelStep reads, keeping only kernels whose CombinationKey AID is among the processing
 * candidates. The entry and full flows wrap the context's outcome handler in OutcomeHandler, which
 * restarts selection on TRY_AGAIN or SELECT_NEXT and forwards other outcomes. Kernels must be
 * registered before a flow reaches SelectKernelStep, or the step finishes without running a
 * kernel.
 */
package com.talrolio.mpos.sdk.cardreader.entrypoint;

import com.talrolio.mpos.sdk.events.FlowEvent;
import com.talrolio.mpos.sdk.cardreader.entrypoint.process.OfflineEntryPointStep;
import com.talrolio.mpos.sdk.cardreader.entrypoint.process.selection.EntryPointSubPipelineStep;
import com.talrolio.mpos.sdk.cardreader.entrypoint.selection.AidSelectionStep;
import com.talrolio.mpos.sdk.cardreader.entrypoint.chain.EntryPointChain;
import com.talrolio.mpos.sdk.cardreader.entrypoint.steps.state.EntryPointState;
import com.talrolio.mpos.sdk.cardreader.entrypoint.model.CombinationKey;
import com.talrolio.mpos.sdk.cardreader.kernel.Kernel;
import com.talrolio.mpos.sdk.data.external.TerminalCAPublicKey;
import com.talrolio.mpos.sdk.data.external.initiateapplicationprocessingconnect.ExtendedLoggingDataRequest;
import com.talrolio.mpos.sdk.data.external.initiateapplicationprocessingconnect.ExtendedLoggingDataResponse;
import com.talrolio.mpos.sdk.data.external.readdatarecord.DataStorageRequest;
import com.talrolio.mpos.sdk.data.external.readdatarecord.DataStorageResponse;
import com.talrolio.mpos.sdk.transaction.context.TransactionContext;
import com.talrolio.mpos.sdk.transaction.context.TransactionHandler;
import com.talrolio.mpos.sdk.transaction.flow.FlowStep;
import com.talrolio.mpos.sdk.transaction.flow.StepChainBuilder;
import com.talrolio.mpos.sdk.transaction.flow.TransactionOutcomeHelper;
import com.talrolio.mpos.sdk.transaction.flow.TransactionStep;
import com.talrolio.mpos.sdk.transaction.outcome.TransactionOutcome;
import com.talrolio.mpos.sdk.transaction.outcome.UiRequest;
import com.talrolio.mpos.sdk.transaction.processing.ProcessingData;

import i1.v;

import app.collections.s_2;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import functional2.l_2;

public final class KernelEntryPoint implements EntryPoint {
    @Override
    public void registerKernel(@NotNull CombinationKey combinationKey, @NotNull Kernel kernel) {
        // HashMap.put replaces any kernel already stored under an equal CombinationKey, so only
        // the last registration for a key is kept.
        this.kernels.put(combinationKey, kernel);
    }

    @Override
    public void runLimitedFlow(@NotNull TransactionContext context) {
        // Uses the single-argument start, so no OutcomeHandler wraps this flow and nothing here
        // restarts on TRY_AGAIN or SELECT_NEXT.
        context.start(new StepChainBuilder()
                .add(new OfflineEntryPointStep())
                .add(new LengthCheckStep())
                .add(new SelectKernelStep()));
    }

    @Override
    public void runFullFlow(@NotNull TransactionContext context) {
        StepChainBuilder chain = new StepChainBuilder<>().add(new SetupStep()).add(new EntryPointState()).add(new AidSelectionStep()).add(new SelectKernelStep());
        // The restart flag is set before the chain starts, unlike runEntryFlow, which leaves it as
        // it is.
        context.getProcessing().restartRequested = true;
        context.start(chain, new OutcomeHandler(context.getOutcomeHandler()));
    }


    @Override
    public void runEntryFlow(@NotNull TransactionContext context) {
        // SetupStep loads terminal data before the selection steps run, and SelectKernelStep comes
        // last because it reads the processing candidates.
        context.start(new StepChainBuilder()
                .add(new OfflineEntryPointStep())
                .add(new SetupStep())
                .add(new EntryPointChain())
                .add(new EntryPointState())
                .add(new EntryPointSubPipelineStep())
                .add(new AidSelectionStep()).add(new SelectKernelStep()),
                new OutcomeHandler(context.getOutcomeHandler()));
    }

    /**
     * Shared by registerKernel and every SelectKernelStep this instance creates, since the steps
     * are inner classes.
     */
    final HashMap<CombinationKey, Kernel> kernels = new HashMap<>();

    /**
     * Copies the terminal's data into the processing data, then calls retry, the same call
     * LengthCheckStep makes when its check passes.
     */
    public final class SetupStep implements FlowStep {
        @Override
        public void execute(@NotNull TransactionStep step) {
            step.getProcessing().terminalData = step.getTerminal().getData();
            step.retry();
        }

        @Override
        public void handle(FlowEvent event, Object object) {
            // Each step's handle ignores the FlowEvent and casts the payload to TransactionStep;
            // any other payload type throws ClassCastException.
            execute(((TransactionStep) object));
        }
    }

    /**
     * Continues only when the AID list has exactly four entries; with 3 or 5 entries it finishes
     * the step through TransactionOutcomeHelper.
     */
    public final class LengthCheckStep implements FlowStep {
        private final int expectedLength = 4;

        @Override
        public void execute(@NotNull TransactionStep step) {
            ProcessingData data = step.getProcessing();
            if (this.expectedLength == data.getAidList().length) {
                step.retry();
                return;
            }
            int length = data.getAidList().length;
            TransactionOutcomeHelper.DefaultImpls.finishWithOutcome(step, 0, null, false, 7);
        }

        @Override
        public void handle(FlowEvent event, Object object) {
            execute(((TransactionStep) object));
        }
    }

    public final class SelectKernelStep implements FlowStep {
        @Override
        public void execute(@NotNull TransactionStep step) {
            Map map = kernels;
            // LinkedHashMap keeps the matches in the HashMap's own iteration order.
            Map matching = new LinkedHashMap<>();
            // Keep only kernels whose AID is among the current candidates
            for (Map.Entry entry : (Set<Map.Entry>) map.entrySet()) {
                if (step.getProcessing().candidates.contains(((CombinationKey) entry.getKey()).aid)) {
                    matching.put(entry.getKey(), entry.getValue());
                }
            }

            Kernel kernel;
            // A kernel exists only when some key matched; it is looked up with the key s_2.A
            // returns for the matching key set.
            if (!matching.keySet().isEmpty()) {
                String kernelId = ((CombinationKey) s_2.A(matching.keySet())).kernelId;
                kernel = ((Kernel) matching.get(s_2.A(matching.keySet())));
            } else {
                kernel = null;
            }

            // With no kernel registered for any candidate AID, the step finishes through
            // TransactionOutcomeHelper and no kernel runs.
            if (kernel == null) {
                TransactionOutcomeHelper.DefaultImpls.finishWithOutcome(step, 0, null, false, 7);
                return;
            }
            kernel.execute(step);
        }

        @Override
        public void handle(FlowEvent event, Object object) {
            execute(((TransactionStep) object));
        }
    }

    /**
     * findCaPublicKey, logExtendedData, storeData and showUi pass straight to the wrapped
     * delegate; only handleOutcome adds behaviour.
     */
    public final class OutcomeHandler implements TransactionHandler {
        private final TransactionHandler delegate;

        public OutcomeHandler(@NotNull TransactionHandler delegate) {
            this.delegate = delegate;
        }

        @Override
        public void handleOutcome(@NotNull TransactionContext ctx, @NotNull TransactionOutcome outcome) {
            switch (outcome.getType()) {
                case TRY_AGAIN: {
                    outcome.getParams().getStart();
                    ctx.abort();
                    // After the abort, the reset sets restartRequested, empties the candidates and
                    // selection state, and stores the outcome parameters in the shared processing
                    // data for the new chain.
                    ProcessingData data = ctx.getProcessing();
                    data.restartRequested = true;
                    data.candidates.clear();
                    data.resetSelection();
                    ctx.getProcessing().outcomeParams = outcome.getParams();
                    // Restart entry point processing with the new outcome parameters
                    ctx.start(new StepChainBuilder().add(new SetupStep())
                            .add(new EntryPointState())
                            .add(new EntryPointSubPipelineStep())
                            .add(new AidSelectionStep())
                            .add(new SelectKernelStep()),
                            new OutcomeHandler(ctx.getOutcomeHandler()));
                    return;
                }
                case SELECT_NEXT: {
                    outcome.getParams().getStart();
                    // Unlike TRY_AGAIN, this neither aborts the context nor clears candidates; it
                    // resets only selection state before the shorter chain starts.
                    ctx.getProcessing().resetSelection();
                    ctx.start(new StepChainBuilder().add(new SetupStep())
                            .add(new AidSelectionStep())
                            .add(new SelectKernelStep()),
                            new OutcomeHandler(ctx.getOutcomeHandler()));
                    return;
                }
                case END_APPLICATION: {
                    outcome.getParams().getStart();
                    break;
                }
                default:
                    break;
            }

            // END_APPLICATION and every other type reach the context's own outcome handler, not
            // delegate; TRY_AGAIN and SELECT_NEXT returned earlier and are not forwarded.
            ctx.getOutcomeHandler().handleOutcome(ctx, outcome);
        }

        @Nullable
        @Override
        public TerminalCAPublicKey findCaPublicKey(@NotNull TransactionContext ctx, @NotNull String rid, @NotNull String index) {
            return delegate.findCaPublicKey(ctx, rid, index);
        }

        @Override
        public void logExtendedData(@NotNull ExtendedLoggingDataRequest request, @NotNull l_2<? super ExtendedLoggingDataResponse, v> callback) {
            delegate.logExtendedData(request, callback);
        }

        @Override
        public void storeData(@NotNull DataStorageRequest request, @NotNull l_2<? super DataStorageResponse, v> callback) {
            delegate.storeData(request, callback);
        }

        @Override
        public void showUi(@NotNull TransactionContext ctx, @NotNull UiRequest request) {
            delegate.showUi(ctx, request);
        }
    }
}
