/*
 * Adds a key, fixed at construction, to an Item of T.
 */
package data;

import base.Item;

@SuppressWarnings("unused")
public abstract class KeyedItem<K, T> extends Item<T> {
    public final K key;

    public KeyedItem(final K key) {
        this.key = key;
    }

    public K getKey() {
        return key;
    }
}
