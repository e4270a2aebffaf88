@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package app.coroutine

import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.jvm.internal.BaseContinuationImpl
import kotlin.coroutines.jvm.internal.ContinuationImpl
import kotlin.coroutines.jvm.internal.RestrictedContinuationImpl
import kotlin.coroutines.jvm.internal.probeCoroutineCreated

/**
 * Creates an unintercepted continuation that, once resumed, runs this suspend function
 * with [receiver] and reports its result to [completion].
 */
fun <R, T> (suspend R.() -> T).createCoroutine(
    receiver: R,
    completion: Continuation<T>
): Continuation<Unit> {
    // The completion is passed through the creation probe before any continuation is built on it.
    val probeCompletion = probeCoroutineCreated(completion)
    // A compiled suspend lambda builds its own state machine bound to the receiver and completion.
    if (this is BaseContinuationImpl) {
        return create(receiver, probeCompletion)
    }
    val context = probeCompletion.context
    // An empty context needs no interception, so a restricted continuation is enough
    return if (context === EmptyCoroutineContext) {
        object : RestrictedContinuationImpl(probeCompletion as Continuation<Any?>) {
            /**
             * 0 means not started, 1 means the body was invoked, and 2 means completed; any resume
             * after 2 fails.
             */
            private var label = 0

            override fun invokeSuspend(result: Result<Any?>): Any? {
                if (label != 0) {
                    if (label != 1) {
                        error("This coroutine had already completed")
                    }
                    label = 2
                    // The second resume carries the result of a body that suspended, and it is
                    // passed on unchanged.
                    return result.getOrThrow() // just rethrow exception if it is there
                }
                label = 1
                // A failure delivered before the start is thrown instead of running the body.
                result.getOrThrow() // just rethrow exception if it is there
                // The lambda is called with the receiver and this continuation as the completion
                // of its body.
                return (this@createCoroutine as Function2<R, Continuation<Any?>, Any?>).invoke(receiver, this)
            }
        }
    } else {
        // A non-empty context uses ContinuationImpl so that intercepted() can apply its
        // interceptor.
        object : ContinuationImpl(probeCompletion as Continuation<Any?>, context) {
            private var label = 0

            override fun invokeSuspend(result: Result<Any?>): Any? {
                if (label != 0) {
                    if (label != 1) {
                        error("This coroutine had already completed")
                    }
                    label = 2
                    return result.getOrThrow() // just rethrow exception if it is there
                }
                label = 1
                result.getOrThrow() // just rethrow exception if it is there
                return (this@createCoroutine as Function2<R, Continuation<Any?>, Any?>).invoke(receiver, this)
            }
        }
    }
}

/**
 * Returns the intercepted form of this continuation when it is a [ContinuationImpl],
 * otherwise the continuation itself.
 */
fun <T> Continuation<T>.intercepted(): Continuation<T> =
    (this as? ContinuationImpl)?.intercepted() as Continuation<T>? ?: this
