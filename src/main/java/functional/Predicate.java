/*
 * Single-method test answering true or false for one value of type T.
 */
package functional;

public interface Predicate<T> {
    boolean test(T value);
}
