/*
 * A Property with no receiver, read through get, getter, or invocation as () -> V.
 */
package app.reflect

public interface GettableProperty<out V : Any?> : Property<V>, () -> V {

    fun get(): V

    val getter: Getter<V>

    val delegate: Any?

    interface Getter<out V> : Property.PropertyAccessor<V>, () -> V {}

}
