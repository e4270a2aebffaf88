/*
 * Marker type for functions of five parameters returning R, without invoke.
 */
package functional2

interface FiveArgFunction<P1, P2, P3, P4, P5, R> : Function<R>
