/*
 * Shared drain routine for queue-backed observers: drainLoop polls items and emits them through a
 * DrainHandler, and checkTerminated decides when to stop. The handler's missed counter keeps the
 * loop draining while other calls signal more work. Cancellation is checked first, then errors;
 * delayErrors holds an error back until the queue is empty.
 */
package app.stream;

import app.collections2.ElementQueue;
import app.collections2.PollableQueue;
import io.reactivex.disposables.Disposable;
import io.reactivex.Observer;

public final class DrainHelper {

    public static <T, U> boolean checkTerminated(boolean isDone, boolean isEmpty, Observer<?> consumer,
                                                 boolean delayErrors, ElementQueue<?> q, Disposable upstream, DrainHandler<T, U> dh) {

        if (dh.isCancelled()) {
            q.clear();
            upstream.dispose();
            return true;
        }

        if (isDone) {
            // With delayed errors nothing is signalled until the queue drains, and a stored error
            // is then delivered instead of completion.
            if (delayErrors) {
                if (isEmpty) {
                    if (upstream != null) {
                        upstream.dispose();
                    }
                    Throwable e = dh.error();
                    if (e != null) {
                        consumer.onError(e);
                    } else {
                        consumer.onComplete();
                    }
                    return true;
                }
            } else {
                // Without delay an error is delivered at once and the queued items are discarded.
                Throwable e = dh.error();
                if (e != null) {
                    q.clear();
                    if (upstream != null) {
                        upstream.dispose();
                    }
                    consumer.onError(e);
                    return true;
                } else
                    if (isEmpty) {
                        if (upstream != null) {
                            upstream.dispose();
                        }
                        consumer.onComplete();
                        return true;
                    }

            }
        }

        return false;
    }

    public static <T, U> void drainLoop(PollableQueue<T> queue, Observer<? super U> consumer, boolean delayError, Disposable upstream
            ,
                                        DrainHandler<T, U> dh) {
        int missed = 1;

        for (;;) {
            if (checkTerminated(dh.isDone(), queue.isEmpty(), consumer, delayError, queue, upstream, dh)) {
                return;
            }

            for (;;) {
                // done is read before polling, so a null poll after done means no item can still
                // arrive.
                boolean d = dh.isDone();
                T v = queue.poll();
                boolean empty = v == null;

                if (checkTerminated(d, empty, consumer, delayError, queue, upstream, dh)) {
                    return;
                }

                if (empty) {
                    break;
                }

                dh.emit(consumer, v);
            }

            // Subtracts the work already handled; a nonzero result means more was signalled
            // meanwhile, so the loop runs again.
            missed = dh.addMissed(-missed);
            if (missed == 0) {
                break;
            }
        }
    }
}
