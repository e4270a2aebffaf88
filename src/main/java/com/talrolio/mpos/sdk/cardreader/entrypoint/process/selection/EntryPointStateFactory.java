package com.talrolio.mpos.sdk.cardreader.entrypoint.process.selection;

import com.talrolio.mpos.sdk.cardreader.config.CombinationConfiguration;
import com.talrolio.mpos.sdk.cardreader.entrypoint.ppse.PpseSelectionState;
import com.talrolio.mpos.sdk.transaction.flow.RequestFactory;
import com.talrolio.mpos.sdk.transaction.flow.TransactionStep;
import com.talrolio.mpos.sdk.transaction.processing.ProcessingData;
import com.talrolio.mpos.sdk.transaction.processing.ProcessingResult;

import i1.l_2;

import app.collections.k_2;

import java.util.List;

/**
 * Builds the starting state of the sub-pipeline from the transaction's processing entries.
 */
public final class EntryPointStateFactory implements RequestFactory<PpseSelectionState> {
    @Override // com.talrolio.mpos.sdk.transaction.flow.RequestFactory
    public final PpseSelectionState create(TransactionStep transactionStep) {
        List<l_2<CombinationConfiguration, ProcessingResult>> list;
        ProcessingData processingData = transactionStep.getState().processing;
        // Missing processing data and a null entries list both take the k_2.g() fallback instead
        // of failing.
        if (processingData == null || (list = processingData.entries) == null) {
            list = k_2.g();
        }
        return new PpseSelectionState(list, (byte) 0);
    }
}
