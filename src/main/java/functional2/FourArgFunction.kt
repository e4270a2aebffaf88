/*
 * Marker type for functions of four parameters returning R, without invoke.
 */
package functional2

interface FourArgFunction<P1, P2, P3, P4, R> : Function<R>
