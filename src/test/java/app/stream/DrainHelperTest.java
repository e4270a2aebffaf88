/*
 * Checks DrainHelper.drainLoop on a two-item queue with a handler whose done flag and error the
 * test sets. It covers ordinary completion, an error that drops the queued items, and an error
 * delayed until they are out. It also checks that ChunkedBuffer replays NotificationLite entries
 * across chunks and stops at the first terminal one.
 */
package app.stream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;
import io.reactivex.disposables.Disposables;
import io.reactivex.internal.util.NotificationLite;
import queue.NonBlockingQueue;

public class DrainHelperTest {

    /**
     * Records each signal as one string, so the order of values and terminal events can be
     * compared in one list.
     */
    static final class Recorder implements Observer<String> {
        final List<String> events = new ArrayList<>();
        @Override public void onSubscribe(Disposable d) { }
        @Override public void onNext(String value) { events.add(value); }
        @Override public void onError(Throwable e) { events.add("error"); }
        @Override public void onComplete() { events.add("complete"); }
    }

    /**
     * Upper-cases each item in emit, so "A" and "B" in the output show the items passed through
     * the handler rather than straight from the queue.
     */
    static final class Handler implements DrainHandler<String, String> {
        boolean done;
        Throwable error;
        /**
         * addMissed adds m and returns the new total, so subtracting 1 from this starting 1 leaves
         * 0.
         */
        int missed = 1;
        @Override public int addMissed(int m) { return missed += m; }
        @Override public void emit(Observer<? super String> consumer, String item) { consumer.onNext(item.toUpperCase()); }
        @Override public boolean isDone() { return done; }
        /**
         * Never cancelled, so only done and error can end the loop early.
         */
        @Override public boolean isCancelled() { return false; }
        @Override public Throwable error() { return error; }
    }

    /**
     * Queues "a" then "b", gives the handler the terminal state to report, runs one drain pass and
     * returns what the consumer saw.
     */
    private static List<String> drain(boolean done, Throwable error, boolean delayError, Disposable upstream) {
        NonBlockingQueue<String> queue = new NonBlockingQueue<>();
        queue.offer("a");
        queue.offer("b");
        Handler handler = new Handler();
        handler.done = done;
        handler.error = error;
        Recorder consumer = new Recorder();
        DrainHelper.drainLoop(queue, consumer, delayError, upstream, handler);
        return consumer.events;
    }

    @Test
    public void queuedItemsAreEmittedInOrderThenTheTerminalSignal() {
        // Not done, so both items come out and no terminal signal follows.
        assertEquals(Arrays.asList("A", "B"), drain(false, null, false, Disposables.empty()));
        Disposable upstream = Disposables.empty();
        assertEquals(Arrays.asList("A", "B", "complete"), drain(true, null, false, upstream));
        // Completing also disposes the upstream passed in.
        assertTrue(upstream.isDisposed());
    }

    @Test
    public void anErrorDropsQueuedItemsUnlessErrorsAreDelayed() {
        Throwable error = new IllegalStateException();
        // Without delayError the error is signalled and the queued "a" and "b" are never emitted.
        assertEquals(Arrays.asList("error"), drain(true, error, false, Disposables.empty()));
        // With delayError the same error waits until the queue is empty.
        assertEquals(Arrays.asList("A", "B", "error"), drain(true, error, true, Disposables.empty()));
    }

    @Test
    public void chunkedBufferReplaysAcrossChunksAndStopsAtATerminalSignal() {
        // Each chunk holds 2 entries, so "c" and the completion land in a second chunk.
        ChunkedBuffer<Object> buffer = new ChunkedBuffer<>(2);
        for (String s : new String[] {"a", "b", "c"}) {
            buffer.add(NotificationLite.next(s));
        }
        buffer.add(NotificationLite.complete());
        // Stored after the completion, but the replay must stop before it.
        buffer.add(NotificationLite.next("late"));
        Recorder consumer = new Recorder();
        // accept returns true here because the replay reached the completion.
        assertTrue(buffer.accept(consumer));
        assertEquals(Arrays.asList("a", "b", "c", "complete"), consumer.events);
    }
}
