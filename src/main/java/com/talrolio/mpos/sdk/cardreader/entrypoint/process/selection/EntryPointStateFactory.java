/*
 * Builds the state for the PPSE selection sub-flow from the transaction's processing outcome,
 * wrapping its list of configuration and processing-result pairs in a PpseSelectionState.
 */
package com.talrolio.mpos.sdk.cardreader.entrypoint.process.selection;

import com.talrolio.mpos.sdk.cardreader.config.CombinationConfiguration;
import com.talrolio.mpos.sdk.cardreader.entrypoint.ppse.PpseSelectionState;
import com.talrolio.mpos.sdk.transaction.flow.RequestFactory;
import com.talrolio.mpos.sdk.transaction.flow.TransactionStep;
import com.talrolio.mpos.sdk.transaction.processing.ProcessingContext;
import com.talrolio.mpos.sdk.transaction.processing.ProcessingResult;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;

import java.util.List;

public final class EntryPointStateFactory implements RequestFactory<PpseSelectionState> {
    @Override // com.talrolio.mpos.sdk.transaction.flow.RequestFactory
    public final PpseSelectionState create(TransactionStep transactionStep) {
        List<Pair<CombinationConfiguration, ProcessingResult>> list;
        ProcessingContext processingData = transactionStep.getProcessing().getProcessingOutcome();
        // Missing processing data and a null entries list both take the empty list fallback instead
        // of failing.
        if (processingData == null || (list = processingData.results) == null) {
            list = CollectionsKt.emptyList();
        }
        // PpseSelectionState receives the list as given, so an empty list still yields a state
        // rather than null.
        return new PpseSelectionState(list);
    }
}
