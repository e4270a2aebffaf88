/*
 * Wraps an RxJava Observer so that onNext, onError and onComplete reach it one at a time, even
 * when several threads call in. The first caller sets done, which marks an emission in progress,
 * and calls downstream directly. Callers arriving meanwhile store their signal as a
 * NotificationLite entry in a lazily created ChunkedBuffer and return. After each onNext, the
 * emitting thread runs drainLoop, which takes the buffer under the lock, replays it outside the
 * lock, and clears done once nothing is left. Once terminated is set, later onNext and onComplete
 * calls are dropped and a later onError goes to RxJavaPlugins.
 */
package app.serialized;

import io.reactivex.disposables.Disposable;

import io.reactivex.internal.disposables.DisposableHelper;

import io.reactivex.plugins.RxJavaPlugins;

import io.reactivex.Observer;

import app.stream.ChunkedBuffer;
import io.reactivex.internal.util.NotificationLite;

public final class SerializedObserver<T> implements Observer<T>, Disposable {

    /**
     * Set once by onSubscribe; dispose and isDisposed delegate to it, so they need onSubscribe to
     * have run first.
     */
    public Disposable upstream;
    /**
     * Signals that arrived while another call was emitting; null when nothing is pending, and
     * touched only under this object's lock.
     */
    public ChunkedBuffer<Object> queue;
    /**
     * True while some call is delivering to downstream, and left true after a terminal signal so
     * nothing else is emitted.
     */
    public boolean done;
    /**
     * Volatile so each method can bail out before taking the lock.
     */
    public volatile boolean terminated;
    public final Observer<? super T> downstream;
    /**
     * Decides where a contended error goes: after the queued items when true, or in front of them
     * when false.
     */
    public final boolean delayError;

    public SerializedObserver(Observer<? super T> downstream) {
        this(downstream, false);
    }

    public SerializedObserver(Observer<? super T> downstream, boolean delayError) {
        this.downstream = downstream;
        this.delayError = delayError;
    }

    @Override
    public void onSubscribe(Disposable upstream) {
        // DisposableHelper.validate rejects a second subscription, disposing it and reporting the
        // protocol error, so only the first upstream is kept.
        if (DisposableHelper.validate(this.upstream, upstream)) {
            this.upstream = upstream;

            downstream.onSubscribe(this);
        }
    }

    // Replays queued notifications until the queue is empty or a terminal event was delivered.
    public void drainLoop() {
        ChunkedBuffer<Object> q;
        for (; ; ) {
            // The whole buffer is taken and the field cleared under the lock, so signals queued
            // during the replay land in a fresh buffer that the next pass picks up.
            synchronized (this) {
                q = this.queue;
                if (q == null) {
                    // Clearing done inside the same lock that checks the queue means a concurrent
                    // caller either queued before this check or will emit by itself.
                    done = false;
                    return;
                }
                this.queue = null;
            }
            // On a true result done stays set, so nothing more is emitted after the terminal
            // signal.
            if (q.accept(downstream)) {
                return;
            }
        }
    }

    @Override
    public boolean isDisposed() {
        return upstream.isDisposed();
    }

    @Override
    public void dispose() {
        upstream.dispose();
    }

    @Override
    public void onNext(T t) {
        if (terminated) {
            return;
        }

        // A null item disposes upstream and is turned into a NullPointerException delivered
        // through onError.
        if (t == null) {
            upstream.dispose();
            onError(new NullPointerException("onNext called with null. Null values are generally not allowed in 2.x operators and sources."));
            return;
        }

        synchronized (this) {
            // Rechecked under the lock, since a terminal signal may have landed after the volatile
            // read.
            if (terminated) {
                return;
            }
            // Another call is emitting, so the item is queued and left for that emitter's
            // drainLoop.
            if (done) {
                ChunkedBuffer<Object> q = queue;
                if (q == null) {
                    q = new ChunkedBuffer<>(4);
                    queue = q;
                }
                q.add(NotificationLite.next(t));
                return;
            }
            done = true;
        }

        // Called outside the lock, so a reentrant or concurrent call queues instead of blocking;
        // drainLoop then replays what queued meanwhile.
        downstream.onNext(t);

        drainLoop();
    }

    @Override
    public void onError(Throwable e) {
        if (terminated) {
            RxJavaPlugins.onError(e);
            return;
        }
        boolean reportError;
        synchronized (this) {
            if (terminated) {
                reportError = true;
            } else {
                // While another call emits, the error is queued and terminated is set so later
                // signals are dropped; setFirst puts it ahead of pending items.
                if (done) {
                    terminated = true;
                    ChunkedBuffer<Object> q = queue;
                    if (q == null) {
                        q = new ChunkedBuffer<>(4);
                        queue = q;
                    }
                    Object err = NotificationLite.error(e);
                    if (delayError) {
                        q.add(err);
                    } else {
                        q.setFirst(err);
                    }
                    return;
                }
                terminated = true;
                done = true;
                reportError = false;
            }
        }
        // Goes to RxJavaPlugins when another terminal signal won the race inside the lock.
        if (reportError) {
            RxJavaPlugins.onError(e);
        } else {
            downstream.onError(e);
        }
    }

    @Override
    public void onComplete() {
        if (terminated) {
            return;
        }
        synchronized (this) {
            if (terminated) {
                return;
            }
            // Completion is queued behind pending items for the emitting call to deliver.
            if (done) {
                ChunkedBuffer<Object> q = queue;
                if (q == null) {
                    q = new ChunkedBuffer<>(4);
                    queue = q;
                }
                q.add(NotificationLite.complete());
                return;
            }
            terminated = true;
            done = true;
        }

        downstream.onComplete();
    }
}
