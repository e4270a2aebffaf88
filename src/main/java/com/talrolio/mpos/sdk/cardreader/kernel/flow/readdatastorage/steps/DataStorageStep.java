package com.talrolio.mpos.sdk.cardreader.kernel.flow.readdatastorage.steps;

import com.talrolio.mpos.sdk.transaction.flow.FlowStep;
import com.talrolio.mpos.sdk.transaction.flow.TransactionStep;

import org.jetbrains.annotations.NotNull;

public interface DataStorageStep<Data> extends FlowStep<Data> {

    final class DefaultImpls {
        // Turns data storage off for the transaction and finishes it.
        public static <Data> void disableDataStorage(@NotNull TransactionStep<Data> transaction) {
            // The flag is cleared before finish(), so the context already shows storage off when
            // the transaction finishes.
            transaction.getContext().dataStorageEnabled = false;
            boolean dataStorageEnabled = transaction.getContext().dataStorageEnabled;
            transaction.finish();
        }

        public static <Data> void execute(DataStorageStep<Data> step, @NotNull TransactionStep<Data> transaction) {
            // Delegates to the step's own execute.
            step.execute(transaction);
        }
    }
}
