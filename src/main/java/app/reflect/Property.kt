/*
 * A Callable2 that also reports const and lateinit flags; its accessors are themselves callable
 * functions.
 */
package app.reflect

public interface Property<out V : Any?> : Callable2<V> {

    val isConst: Boolean

    val isLateinit: Boolean

    interface PropertyAccessor<out V> : Callable2<V>, kotlin.Function<V> {}

}
