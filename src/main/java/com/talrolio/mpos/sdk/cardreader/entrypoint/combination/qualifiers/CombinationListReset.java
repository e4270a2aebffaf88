/*
 * Clears the context's results and rebuilds them with one new ProcessingResult per combination, so
 * the later qualifier steps start from an unflagged entry for every combination. It ends with
 * step.retry(), as the other steps here do when the flow continues.
 */
package com.talrolio.mpos.sdk.cardreader.entrypoint.combination.qualifiers;

import com.talrolio.mpos.sdk.cardreader.config.CombinationConfiguration;
import com.talrolio.mpos.sdk.chain.FlowEvent;
import com.talrolio.mpos.sdk.transaction.flow.FlowStep;
import com.talrolio.mpos.sdk.transaction.flow.TransactionStep;
import com.talrolio.mpos.sdk.transaction.processing.ProcessingContext;
import com.talrolio.mpos.sdk.transaction.processing.ProcessingResult;

import kotlin.TuplesKt;

import java.util.Iterator;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * It resets the results inside {@link ProcessingContext} to allow
 * for processing qualifiers on initially clear context data.
 */

public final class CombinationListReset implements FlowStep{
    @Override
    public final void dispatch(FlowEvent chain, Object data) {
        execute((TransactionStep) data);
    }

    @Override
    public final void execute(@NotNull TransactionStep step){

        ProcessingContext processingContextData = (ProcessingContext) step.getData();
        // Clearing first means running this step again does not add a second pair for a
        // combination.
        processingContextData.clearResults();
        Iterator tmp = ((Iterable)processingContextData.combinations).iterator();

        while(tmp.hasNext()){
            Object element = tmp.next();
            CombinationConfiguration it = (CombinationConfiguration)element;
            List results = processingContextData.results;
            ProcessingResult result = new ProcessingResult();
            // Each pair holds the combination first and the result second, which is the layout the
            // other steps cast back from. With two combinations, results holds two pairs in
            // combination order.
            results.add(TuplesKt.to(it, result));
        }
        step.retry();
    }
}
