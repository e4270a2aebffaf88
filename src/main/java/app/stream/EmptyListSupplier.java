/*
 * A single enum instance returns a new empty ArrayList on every call or apply, ignoring the
 * argument; emptyListCallable casts it to any element type.
 */
package app.stream;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import functional.Function;

public enum EmptyListSupplier implements Callable<List<Object>>, Function<Object, List<Object>> {
    INSTANCE;

    @SuppressWarnings("unchecked")
    public static <T> Callable<List<T>> emptyListCallable() {
        return (Callable)INSTANCE;
    }

    @Override
    public List<Object> apply(Object row) {
        return new ArrayList<Object>();
    }

    @Override
    public List<Object> call() {
        return new ArrayList<Object>();
    }

}
