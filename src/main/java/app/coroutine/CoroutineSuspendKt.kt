/*
 * Returns the COROUTINE_SUSPENDED constant from CoroutineSingletons as a plain Any.
 */
package app.coroutine

fun getCOROUTINE_SUSPENDED(): Any = CoroutineSingletons.COROUTINE_SUSPENDED
