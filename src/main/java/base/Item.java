package base;

/**
 * A list entry carrying a value of type T; KeyedItem adds a key.
 */
public abstract class Item<T> {
}
