/*
 * Marker values for coroutine states: suspended, undecided and resumed.
 */
package app.coroutine

public enum class CoroutineSingletons { COROUTINE_SUSPENDED, UNDECIDED, RESUMED }
