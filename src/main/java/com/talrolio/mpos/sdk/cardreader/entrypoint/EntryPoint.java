/*
 * Contract for starting entry, limited or full transaction flows on a TransactionContext, and for
 * registering a Kernel under a CombinationKey so a flow can later choose it.
 */
package com.talrolio.mpos.sdk.cardreader.entrypoint;

import com.talrolio.mpos.sdk.cardreader.entrypoint.model.CombinationKey;
import com.talrolio.mpos.sdk.cardreader.kernel.Kernel;
import com.talrolio.mpos.sdk.transaction.context.TransactionContext;

import org.jetbrains.annotations.NotNull;

public interface EntryPoint {
	void runEntryFlow(@NotNull TransactionContext context);
	void runLimitedFlow(@NotNull TransactionContext context);
	void runFullFlow(@NotNull TransactionContext context);
	void registerKernel(@NotNull CombinationKey combinationKey, @NotNull Kernel kernel);
}
