/*
 * Decides whether the flow can continue. It aborts the step when every combination's result
 * carries the contactless-not-allowed flag, and otherwise calls retry. It must run after the steps
 * that set that flag, such as the transaction limit check and the qualifier applier.
 */
package com.talrolio.mpos.sdk.cardreader.entrypoint.combination.qualifiers;

import com.talrolio.mpos.sdk.chain.FlowEvent;
import com.talrolio.mpos.sdk.transaction.flow.FlowStep;
import com.talrolio.mpos.sdk.transaction.flow.TransactionStep;
import com.talrolio.mpos.sdk.transaction.processing.ProcessingContext;
import com.talrolio.mpos.sdk.transaction.processing.ProcessingResult;

import kotlin.Pair;

import java.util.Collection;
import java.util.Iterator;

import org.jetbrains.annotations.NotNull;

/**
 * Checks whether all the combinations were rejected for the contactless interface.
 * In that case the flow is aborted, otherwise it proceeds.
 */
public final class ContactlessRejectCheck implements FlowStep{

    @Override
    public final void dispatch(FlowEvent chain, Object data) {
        execute((TransactionStep) data);
    }

    @Override
    public final void execute(@NotNull TransactionStep step){
        ProcessingContext processingContext = (ProcessingContext) step.getData();

        boolean all;
        Iterable results = processingContext.results;

        // An empty results list counts as all rejected, so a transaction type with no configured
        // combinations aborts.
        if(results instanceof Collection && ((Collection)results).isEmpty()){
            all = true;
        }
        else{
            Iterator iterator = results.iterator();

            while(true) {
                if(!iterator.hasNext()) {
                    all = true;
                    break;
                }
                ProcessingResult result = (ProcessingResult) ((Pair) iterator.next()).getSecond();
                // The loop stops at the first combination that is still allowed. For example,
                // flags of false then true give all = false after reading one pair.
                if(!result.getContactlessApplicationNotAllowedFlag()) {
                    all = false;
                    break;
                }

            }
        }

        if(all) {
            step.abort();
        } else {
            step.getData();
            step.retry();
        }

    }

}
