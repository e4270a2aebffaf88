/*
 * Adapts a single-value source into an RxJava Observable. Each subscription wraps the downstream
 * Observer in its own CreateObserver and subscribes that wrapper to the source. The wrapper
 * accepts one upstream Disposable, passes itself downstream as the handle, and hands the success
 * value or the error to the inherited ValueQueue operations.
 */
package rx.single;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.SingleObserver;
import io.reactivex.SingleSource;

import io.reactivex.disposables.Disposable;

import io.reactivex.internal.disposables.DisposableHelper;

import reactive.operators.ValueQueue;

public final class SingleCreate<T> extends Observable<T> {
    public final SingleSource<? extends T> source;

    public SingleCreate(SingleSource<? extends T> source) {
        this.source = source;
    }

    /**
     * Returns a fresh wrapper on each call, so no state is shared between subscribers.
     */
    public static <T> SingleObserver<T> createObserver(Observer<? super T> observer) {
        return new CreateObserver<>(observer);
    }

    @Override
    public void subscribeActual(Observer<? super T> observer) {
        source.subscribe(createObserver(observer));
    }

    public static final class CreateObserver<T> extends ValueQueue<T> implements SingleObserver<T> {

        public Disposable upstream;

        public CreateObserver(Observer<? super T> observer) {
            super(observer);
        }

        @Override
        public void onSubscribe(Disposable subscription) {
            // RxJava's validate rejects a null Disposable and any second onSubscribe, so only the
            // first upstream is kept.
            if (DisposableHelper.validate(upstream, subscription)) {
                this.upstream = subscription;
                // Downstream receives this wrapper, not the upstream, so its dispose runs the
                // override below.
                downstream.onSubscribe(this);
            }
        }

        @Override
        public void dispose() {
            super.dispose();
            // The inherited state is disposed first, then the upstream subscription is cancelled.
            this.upstream.dispose();
        }

        @Override
        public void onError(Throwable e) {
            fail(e);
        }

        @Override
        public void onSuccess(T value) {
            complete(value);
        }
    }
}
