/*
 * Gathers every item from an ObservableSource into a collection and emits it once as a Single when
 * the source completes. A new collection comes from the supplier b on each subscription, so
 * subscribers never share items. The inner observer a_2 adds each item, emits the collection on
 * completion, and forwards errors instead of emitting. getQueue gives the same result as an
 * Observable by wrapping the same source and supplier in ObservableToList.
 */
package v0;

import java.util.Collection;
import java.util.concurrent.Callable;
import io.reactivex.disposables.Disposable;
import io.reactivex.internal.disposables.DisposableHelper;
import io.reactivex.internal.disposables.EmptyDisposable;
import io.reactivex.exceptions.Exceptions;
import io.reactivex.internal.functions.Functions;
import io.reactivex.internal.functions.ObjectHelper;
import io.reactivex.Observable;
import io.reactivex.internal.operators.observable.ObservableToList;
import io.reactivex.ObservableSource;
import io.reactivex.Observer;
import app.collections2.QueueProvider;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.Single;
import io.reactivex.SingleObserver;

public final class q<T, U extends Collection<? super T>> extends Single<U> implements QueueProvider<U> {
    public final ObservableSource<T> a;

    public final Callable<U> b;

    public q(ObservableSource<T> source, int count) {
        this.a = source;
        // Raw cast of an ArrayList supplier with initial capacity count, so U must be a type an
        // ArrayList satisfies.
        this.b = (Callable) Functions.createArrayList(count);
    }

    @Override
    public Observable<U> getQueue() {
        return RxJavaPlugins.onAssembly(new ObservableToList<T, U>(a, b));
    }

    @Override
    public void subscribeActual(SingleObserver<? super U> observer) {
        U collection;
        try {
            // A failing or null-returning supplier ends the subscription with onError before the
            // source is subscribed.
            collection = ObjectHelper.requireNonNull(b.call(),
                    "The collectionSupplier returned a null collection. Null values are generally not allowed in 2.x operators and sources.");
        } catch (Throwable e) {
            // Fatal errors such as VirtualMachineError are rethrown instead of being delivered to
            // the observer.
            Exceptions.throwIfFatal(e);
            EmptyDisposable.error(e, observer);
            return;
        }

        a.subscribe(new a_2<T, U>(observer, collection));
    }

    public static final class a_2<T, U extends Collection<? super T>>
            implements Observer<T>, Disposable {

        public final SingleObserver<? super U> a;

        public U b;

        public Disposable c;

        public a_2(SingleObserver<? super U> actual, U collection) {
            this.a = actual;
            this.b = collection;
        }

        @Override
        public void onSubscribe(Disposable d) {
            // validate rejects a second upstream disposable, disposing it and reporting the
            // protocol violation to RxJavaPlugins.
            if (DisposableHelper.validate(c, d)) {
                c = d;
                a.onSubscribe(this);
            }
        }

        @Override
        public void onNext(T v) {
            b.add(v);
        }

        @Override
        public void onError(Throwable t) {
            // Dropping the collection on error releases the partial items; nothing is emitted as
            // success.
            b = null;
            a.onError(t);
        }

        @Override
        public void onComplete() {
            U collection = b;
            // The local copy is emitted while the field is cleared, so the observer no longer
            // holds the collection after success.
            b = null;
            a.onSuccess(collection);
        }

        @Override
        public void dispose() {
            // Disposal and its status are delegated to the upstream disposable received in
            // onSubscribe.
            c.dispose();
        }

        @Override
        public boolean isDisposed() {
            return c.isDisposed();
        }
    }
}
