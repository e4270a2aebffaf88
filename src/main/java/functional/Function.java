/*
 * Single-method callback mapping one input of type T1 to a result of type T2.
 */
package functional;

public interface Function<T1, T2> {
    T2 apply(T1 arg);
}
