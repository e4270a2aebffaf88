/*
 * Marks a Callable2 that is also a kotlin.Function returning V.
 */
package app.reflect

public interface Function<out V> : Callable2<V>, kotlin.Function<V> {}
