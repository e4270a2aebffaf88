/*
 * Joins the drainable queue contract and RxJava's Disposable in one type.
 */
package app.collections2;

import io.reactivex.disposables.Disposable;

public interface SourceQueue<T> extends DrainableQueue<T>, Disposable {
}
