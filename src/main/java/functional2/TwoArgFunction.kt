/*
 * A two-argument function: invoke takes a P1 and a P2 and returns an R.
 */
package functional2

interface TwoArgFunction<in P1, in P2, out R> : Function<R> {
    fun invoke(arg1: P1, arg2: P2): R
}
