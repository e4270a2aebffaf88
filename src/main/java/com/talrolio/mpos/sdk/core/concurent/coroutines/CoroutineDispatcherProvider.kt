package com.talrolio.mpos.sdk.core.concurent.coroutines

/**
 * Part of CoroutineContextManager: a type that chooses the dispatcher its jobs run on.
 */
interface CoroutineDispatcherProvider
