/*
 * A Property read against a receiver of type T, through get(receiver), its getter, or invocation
 * as (T) -> V.
 */
package app.reflect

public interface MemberGettableProperty<T : Any?, out V : Any?> : Property<V>, (T) -> V {

    fun get(receiver: T): V

    val getter: MemberGetter<T, V>

    interface MemberGetter<in T, out V> : Property.PropertyAccessor<V>, (T) -> V {}

}
