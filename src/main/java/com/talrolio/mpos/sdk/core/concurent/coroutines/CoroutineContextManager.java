/*
 * Combines context initialization, dispatcher provision and a kotlinx CoroutineScope in one
 * contract, and adds cancelJob alongside the scope's getCoroutineContext.
 */
package com.talrolio.mpos.sdk.core.concurent.coroutines;

import kotlinx.coroutines.CoroutineScope;

import kotlin.coroutines.CoroutineContext;

import org.jetbrains.annotations.NotNull;

public interface CoroutineContextManager extends CoroutineContextInitializer, CoroutineDispatcherProvider, CoroutineScope {

    void cancelJob();

    @Override
    @NotNull
    CoroutineContext getCoroutineContext();
}
