package v0;

import java.util.Collection;
import java.util.concurrent.Callable;

/**
 * Collects every item from the source into one collection and emits that collection as a single
 * result when the source completes.
 */
public final class q<T, U extends Collection<? super T>> extends l0.i_2<U> implements t0.a_2<U> {
    public final l0.f_2<T> a;

    public final Callable<U> b;

    public q(l0.f_2<T> source, int count) {
        this.a = source;
        this.b = s0.a_2.a(count);
    }

    @Override
    public l0.c<U> a() {
        return c1.a_2.j(new p<T, U>(a, b));
    }

    @Override
    public void d(l0.j_2<? super U> observer) {
        U collection;
        try {
            collection = s0.b_2.d(b.call(),
                    "The collectionSupplier returned a null collection. Null values are generally not allowed in 2.x operators and sources.");
        } catch (Throwable e) {
            p0.b_2.b(e);
            r0.c.e(e, observer);
            return;
        }

        a.a(new a_2<T, U>(observer, collection));
    }

    public static final class a_2<T, U extends Collection<? super T>>
            implements l0.g_2<T>, o0.b_2 {

        public final l0.j_2<? super U> a;

        /**
         * Cleared on error or completion, so the filled collection is handed on at most once and
         * not kept afterwards.
         */
        public U b;

        public o0.b_2 c;

        public a_2(l0.j_2<? super U> actual, U collection) {
            this.a = actual;
            this.b = collection;
        }

        @Override
        public void a(o0.b_2 d) {
            if (r0.b_2.g(c, d)) {
                c = d;
                a.a(this);
            }
        }

        @Override
        public void onNext(T v) {
            b.add(v);
        }

        @Override
        public void onError(Throwable t) {
            b = null;
            a.onError(t);
        }

        @Override
        public void onComplete() {
            // Read and clear before emitting, so this observer no longer holds the collection once
            // it is passed downstream.
            U collection = b;
            b = null;
            a.onSuccess(collection);
        }

        @Override
        public void dispose() {
            c.dispose();
        }

        @Override
        public boolean c() {
            return c.c();
        }
    }
}
