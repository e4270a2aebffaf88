/*
 * Marks each combination as not allowed for contactless when the authorized amount reaches that
 * combination's reader contactless transaction limit. It walks the combination–result pairs built
 * by the list reset, reads the limit from the first element and writes the flag on the second.
 * Combinations without a limit are left unchanged.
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
 * It checks if the amount authorized reaches the contactless transaction limit
 * assigned to the combination, if yes - sets the {@link ProcessingResult} flag
 */

public final class ContactlessTransactionLimitCheck implements FlowStep{
    @Override
    public final void dispatch(FlowEvent chain, Object data) {
        execute((TransactionStep) data);
    }

    @Override
    public final void execute(@NotNull TransactionStep step){

        step.getTransactionData();
        ProcessingContext processingContextData = (ProcessingContext)step.getData();
        Iterator tmp = processingContextData.results.iterator();

        while(tmp.hasNext()){
            Object element = tmp.next();
            Pair it = (Pair)element;
            CombinationConfiguration combination = (CombinationConfiguration)it.getFirst();
            ProcessingResult result = (ProcessingResult)it.getSecond();
            Amount transactionLimit = combination.getReaderContactlessTransactionLimit();
            if(transactionLimit != null){
                // The test is inclusive: with a limit value of 5000, an authorized value of 5000
                // or more sets the flag, and 4999 does not. The flag is only ever set to true
                // here, so a flag set by an earlier step stays set.
                if(transactionLimit.getValue().compareTo(processingContextData.transactionData.getAmountAuthorized().getValue()) <= 0){
                    result.setContactlessApplicationNotAllowedFlag(true);
                }
            }
        }
        step.retry();
    }
}
