/*
 * Marker type for functions of seven parameters returning R, without invoke.
 */
package functional2

interface SevenArgFunction<P1, P2, P3, P4, P5, P6, P7, R> : Function<R>
