/*
 * Flow step contract for the data-storage chain that adds a shared failure path: fail clears
 * dataStorageEnabled, the flag ReadDataStorageStep checks before starting the sub-flow, and then
 * finishes the transaction.
 */
package com.talrolio.mpos.sdk.cardreader.kernel.flow.readdatastorage.steps;

import com.talrolio.mpos.sdk.transaction.flow.FlowStep;
import com.talrolio.mpos.sdk.transaction.flow.TransactionStep;

import org.jetbrains.annotations.NotNull;

public interface DataStorageStep extends FlowStep {

    // Turns data storage off for the transaction and finishes it.
    default void fail(@NotNull TransactionStep<?> transaction) {
        transaction.getProcessing().dataStorageEnabled = false;
        boolean dataStorageEnabled = transaction.getProcessing().dataStorageEnabled;
        transaction.finish();
    }
}
