/*
 * Adjusts the terminal transaction qualifiers held on each combination's result according to the
 * flags that earlier checks set on that result. It relies on the copier having put qualifiers on
 * the results, and on the floor limit, CVM limit and zero amount flags being set before it runs.
 * It can also mark a result as not allowed, which the reject check reads afterwards.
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
 * It checks processing results and alters them by applying special rules
 * for transaction qualification.
 */

public final class ContactlessQualifierApplier implements FlowStep {
    @Override
    public final void dispatch(FlowEvent chain, Object data) {
        execute((TransactionStep) data);
    }

    @Override
    public final void execute(@NotNull TransactionStep step) {
        Iterable tmp = ((ProcessingContext)step.getData()).results;

        Iterator tmp1 = tmp.iterator();
        while (tmp1.hasNext()){
            Object it = tmp1.next();
            Pair<CombinationConfiguration, ProcessingResult> pair = (Pair<CombinationConfiguration, ProcessingResult>)it;

            TerminalTransactionQualifiers terminalTransactionQualifiers = pair.getSecond().getTerminalTransactionQualifiers();
            // Entries with no qualifiers are skipped entirely, even when their flags are set.
            if(terminalTransactionQualifiers != null){
                ProcessingResult pairSecond = pair.getSecond();
                // Either an exceeded floor limit or a requested status check forces an online
                // cryptogram.
                if(pairSecond.getReaderContactlessFloorLimitExceeded() || pairSecond.getStatusCheckRequestedFlag()){
                    terminalTransactionQualifiers.setOnlineCryptogramRequired(true);
                }

                // A zero amount on an offline-only reader disables the combination for
                // contactless. On any other reader it requests an online cryptogram instead.
                if(pairSecond.getZeroAmountFlag()){
                    if(terminalTransactionQualifiers.isReaderOfflineOnly()){
                        pairSecond.setContactlessApplicationNotAllowedFlag(true);
                    }
                    else{
                        terminalTransactionQualifiers.setOnlineCryptogramRequired(true);
                    }
                }

                // This only sets CVM required to true and never clears it. The copier is the step
                // that starts it at false.
                if (pairSecond.getReaderCVMRequiredLimitExceeded()) {
                    terminalTransactionQualifiers.setCvmRequired(true);
                }

            }
        }

        step.getData();
        step.retry();
    }

}
