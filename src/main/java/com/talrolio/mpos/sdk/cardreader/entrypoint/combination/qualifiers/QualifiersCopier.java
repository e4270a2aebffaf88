/*
 * Gives each combination's result the qualifiers returned by copy() on the combination's
 * configured terminal transaction qualifiers, with CVM required and online cryptogram required set
 * to false. The qualifier applier then writes to the qualifiers held on the result, not to the
 * configured object. Combinations with no configured qualifiers leave the result's qualifiers as
 * they were.
 */
package com.talrolio.mpos.sdk.cardreader.entrypoint.combination.qualifiers;

import com.talrolio.mpos.sdk.cardreader.config.CombinationConfiguration;
import com.talrolio.mpos.sdk.cardreader.config.TerminalTransactionQualifiers;
import com.talrolio.mpos.sdk.chain.FlowEvent;
import com.talrolio.mpos.sdk.transaction.flow.FlowStep;
import com.talrolio.mpos.sdk.transaction.flow.TransactionStep;
import com.talrolio.mpos.sdk.transaction.processing.ProcessingContext;
import com.talrolio.mpos.sdk.transaction.processing.ProcessingResult;

import kotlin.Pair;

import java.util.Iterator;

import org.jetbrains.annotations.NotNull;

/**
 * It copies flags from config assigned to every combination
 * to processing context.
 */

public final class QualifiersCopier implements FlowStep {
    @Override
    public final void dispatch(FlowEvent chain, Object data) {
        execute((TransactionStep) data);
    }

    @Override
    public final void execute(@NotNull TransactionStep step){
        Iterator tmp = ((Iterable)((ProcessingContext)step.getData()).results).iterator();

        while (tmp.hasNext()){
            Object element = tmp.next();
            Pair it = (Pair)element;
            CombinationConfiguration combination = (CombinationConfiguration) it.getFirst();
            ProcessingResult result = (ProcessingResult) it.getSecond();
            TerminalTransactionQualifiers allow = combination.getTerminalTransactionQualifiers();

            // When the combination has no qualifiers, the result keeps the qualifiers it already
            // had, which after the list reset are those of a new ProcessingResult.
            if(allow != null){
                // the copy starts without CVM and online cryptogram requirements
                TerminalTransactionQualifiers qualifiers = allow.copy();
                // Both flags start false because the applier only ever sets them to true, based on
                // the flags from this run.
                qualifiers.setCvmRequired(false);
                qualifiers.setOnlineCryptogramRequired(false);
                result.setTerminalTransactionQualifiers(qualifiers);
            }
        }
        step.getData();
        step.retry();
    }
}
