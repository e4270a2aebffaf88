/*
 * Wraps Arrays.asList, giving a fixed-size list backed by the given array.
 */
package app.collections;

import java.util.Arrays;
import java.util.List;

public class ArrayUtils {
    public static <T> List<T> asList(final T[] array) {
        return Arrays.asList(array);
    }
}
