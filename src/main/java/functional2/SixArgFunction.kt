/*
 * Marker type for functions of six parameters returning R, without invoke.
 */
package functional2

interface SixArgFunction<P1, P2, P3, P4, P5, P6, R> : Function<R>
