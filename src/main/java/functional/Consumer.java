/*
 * Single-method callback that receives one value of type T and returns nothing.
 */
package functional;

public interface Consumer<T> {
    void accept(T arg);

}
