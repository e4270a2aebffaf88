/*
 * Names a MemberGettableProperty as a Property, adding no members of its own.
 */
package app.reflect

public interface MemberProperty<T : Any?, out V : Any?> : MemberGettableProperty<T, V>, Property<V> {

}
