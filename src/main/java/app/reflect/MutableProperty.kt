/*
 * Adds a Unit-returning setter to a GettableProperty; V is invariant because the setter takes V.
 */
package app.reflect

public interface MutableProperty<V : Any?> : GettableProperty<V>, Property<V> {

    val setter: Setter<V>

    interface Setter<V> : Function<Unit>, (V) -> Unit {}

}
