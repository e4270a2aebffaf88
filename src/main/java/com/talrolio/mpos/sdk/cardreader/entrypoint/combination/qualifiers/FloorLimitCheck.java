/*
 * Sets the floor-limit-exceeded flag on each combination's result when the authorized amount is
 * above the floor limit that applies. The reader contactless floor limit applies when it is
 * present, otherwise the terminal floor limit applies. With neither limit the result is left
 * unchanged. The qualifier applier later turns this flag into an online cryptogram requirement.
 */
package com.talrolio.mpos.sdk.cardreader.entrypoint.combination.qualifiers;

import com.talrolio.mpos.sdk.cardreader.config.CombinationConfiguration;
import com.talrolio.mpos.sdk.chain.FlowEvent;
import com.talrolio.mpos.sdk.core.data.Amount;
import com.talrolio.mpos.sdk.transaction.flow.FlowStep;
import com.talrolio.mpos.sdk.transaction.flow.TransactionStep;
import com.talrolio.mpos.sdk.transaction.processing.ProcessingContext;
import com.talrolio.mpos.sdk.transaction.processing.ProcessingResult;

import kotlin.Pair;

import java.util.Iterator;

import org.jetbrains.annotations.NotNull;

/**
 * It checks FloorLimits for every combination upon
 * amount authorized and sets the flag for {@link ProcessingResult} class
 */

public final class FloorLimitCheck implements FlowStep {

    @Override
    public final void dispatch(FlowEvent chain, Object data) {
        execute((TransactionStep) data);
    }

    @Override
    public final void execute(@NotNull TransactionStep step){
        step.getTransactionData();
        ProcessingContext processingContextData = (ProcessingContext)step.getData();
        Iterator tmp = processingContextData.results.iterator();

        while (tmp.hasNext()){
            Object element = tmp.next();
            Pair it = (Pair)element;
            CombinationConfiguration combination = (CombinationConfiguration) it.getFirst();
            ProcessingResult result = (ProcessingResult)
                                        ((Pair) it).getSecond();
            Amount readerFloorLimit = combination.getReaderContactlessFloorLimit();
            Amount reference = combination.getTerminalFloorLimit();
            // the terminal floor limit is used when no reader floor limit is configured
            if(readerFloorLimit == null){
                if(reference != null){
                    // Unlike the transaction and CVM limits, this test is strict, so an amount
                    // equal to the floor limit does not exceed it. A limit of 1000 with an amount
                    // of 1000 leaves the flag unset, and 1001 sets it.
                    if(reference.getValue().compareTo(processingContextData.transactionData.getAmountAuthorized().getValue()) < 0 ){
                        result.setReaderContactlessFloorLimitExceeded(true);
                    }
                }
            }
            else{
                if(readerFloorLimit.getValue().compareTo(processingContextData.transactionData.getAmountAuthorized().getValue()) < 0){
                    result.setReaderContactlessFloorLimitExceeded(true);
                }
            }
        }

        step.retry();
    }
}
