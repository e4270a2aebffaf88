package com.talrolio.mpos.sdk.core.concurent.coroutines

/**
 * Part of CoroutineContextManager: a type that sets up the coroutine context its jobs run in.
 */
interface CoroutineContextInitializer
