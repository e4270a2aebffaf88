package com.talrolio.mpos.sdk.core.concurent.coroutines;

import kotlinx.coroutines.CoroutineScope;

import m1.g_2;

import org.jetbrains.annotations.NotNull;

/**
 * Joins the initializer, dispatcher-provider and CoroutineScope contracts in one type.
 */
public interface CoroutineContextManager extends CoroutineContextInitializer, CoroutineDispatcherProvider, CoroutineScope {

    void cancelJob();

    @Override
    @NotNull
    g_2 getCoroutineContext();
}
