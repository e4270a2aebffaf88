/*
 * Callbacks a drain loop uses to emit items and read termination state.
 */
package app.stream;

import io.reactivex.Observer;

public interface DrainHandler<T, U> {

    int addMissed(int missed);

    void emit(Observer<? super U> consumer, T item);

    boolean isDone();

    boolean isCancelled();

    Throwable error();
}
