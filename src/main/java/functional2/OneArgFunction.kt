/*
 * A one-argument function: invoke takes a P1 and returns an R, contravariant in P1.
 */
package functional2

interface OneArgFunction<in P1, out R> : Function<R> {
    fun invoke(arg: P1): R
}
