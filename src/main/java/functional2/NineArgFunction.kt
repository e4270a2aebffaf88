/*
 * Marker type for functions of nine parameters returning R, without invoke.
 */
package functional2

interface NineArgFunction<P1, P2, P3, P4, P5, P6, P7, P8, P9, R> : Function<R>
