/*
 * Marker type for functions of three parameters returning R, without invoke.
 */
package functional2

interface ThreeArgFunction<P1, P2, P3, R> : Function<R>
