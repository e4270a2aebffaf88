/*
 * Flags each combination whose reader CVM required limit is reached by the authorized amount, by
 * setting the CVM-limit-exceeded flag on the paired result. The qualifier applier later turns that
 * flag into a CVM required qualifier, so this check must run before the applier. Combinations with
 * no CVM limit are never flagged.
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
 * This class contains function for checking CVM amount
 * assigned to certain combinations if that amount is lower (or equals)
 * to amount authorized then flag is set inside {@link ProcessingResult}
 * class for current combination.
 */

public final class CvmLimitCheck implements FlowStep {
    @Override
    public final void dispatch(FlowEvent chain, Object data) {
        execute((TransactionStep) data);
    }

    @Override
    public final void execute(@NotNull TransactionStep step){
        ProcessingContext processingContextData = (ProcessingContext) step.getData();
        step.getTransactionData();
        Iterator tmp = processingContextData.results.iterator();

        while (tmp.hasNext()){
            Object element = tmp.next();
            Pair it = (Pair) element;
            ProcessingResult result = (ProcessingResult)((Pair) it).getSecond();
            CombinationConfiguration combination = (CombinationConfiguration) it.getFirst();
            Amount cvmLimit = combination.getReaderCvmRequiredLimit();
            if(cvmLimit != null){
                // The test is inclusive, like the transaction limit check: a limit of 3000 with an
                // authorized 3000 flags the combination, and 2999 does not.
                if(cvmLimit.getValue().compareTo(processingContextData.transactionData.getAmountAuthorized().getValue()) <= 0){
                    result.setReaderCVMRequiredLimitExceeded(true);
                }
            }
        }
        step.retry();
   }
}
