/*
 * A no-argument function whose invoke returns an R, covariant in R.
 */
package functional2

interface ZeroArgFunction<out R> : Function<R> {
    fun invoke(): R
}
