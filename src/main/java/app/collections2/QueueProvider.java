/*
 * A contract for any type that exposes its elements as an RxJava Observable.
 */
package app.collections2;

import io.reactivex.Observable;

public interface QueueProvider<T> {
    Observable<T> getQueue();
}
