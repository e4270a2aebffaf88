/*
 * Generic interface with two type parameters that declares no methods.
 */
package functional;

public interface TypePair<T1, T2> {
}
