/*
 * Builds the ProcessingContext that the qualifier steps work on. It selects, from the step's
 * configuration, every transaction type configuration whose type matches the current transaction's
 * type. It then joins their combination configurations into one list, in configuration order, and
 * pairs that list with the transaction data.
 */
package com.talrolio.mpos.sdk.cardreader.entrypoint.chain;

import com.talrolio.mpos.sdk.cardreader.config.TransactionTypeConfiguration;
import com.talrolio.mpos.sdk.transaction.TransactionData;
import com.talrolio.mpos.sdk.transaction.flow.RequestFactory;
import com.talrolio.mpos.sdk.transaction.flow.TransactionStep;
import com.talrolio.mpos.sdk.transaction.processing.ProcessingContext;

import kotlin.collections.CollectionsKt;

import java.util.ArrayList;
import java.util.List;

/**
 * Class containing logic for creating processing context from the combinations
 * configured for the type of the transaction.
 */
public final class CombinationLoader implements RequestFactory<ProcessingContext> {

    @Override
    public final ProcessingContext create(TransactionStep step) {

        TransactionData transactionData = step.getTransactionData();

        // keep only the configurations of the current transaction type
        List<TransactionTypeConfiguration> availableTransactionTypes = new ArrayList<>();
        // Types are compared by reference with ==. If no configuration matches, the combination
        // list in the context is empty.
        for (TransactionTypeConfiguration configuration : step.getConfig().getTransactionTypeConfiguration()) {
            if (configuration.getTransactionType() == step.getTransactionData().getType()) {
                availableTransactionTypes.add(configuration);
            }
        }
        ArrayList tmp = new ArrayList();

        // The combinations of each matching configuration are appended in turn, so a combination
        // that appears under two matching configurations appears twice.
        for (TransactionTypeConfiguration it : availableTransactionTypes) {
            CollectionsKt.addAll(tmp, it.getCombinationConfigurations());
        }

        ArrayList allAvailableCombinations = tmp;
        TransactionData data = transactionData;
        return new ProcessingContext(data, allAvailableCombinations);
    }
}
