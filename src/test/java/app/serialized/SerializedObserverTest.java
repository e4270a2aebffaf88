/*
 * Checks SerializedObserver, which passes signals to one downstream Observer in order even when a
 * new signal arrives while another is still being delivered. Recorder logs each signal as text
 * and, on its first onNext, calls back into the serializer, so the serializer gets new signals
 * while it is still busy. Each test then compares the whole log with the order it expects.
 */
package app.serialized;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;
import io.reactivex.disposables.Disposables;

public class SerializedObserverTest {

    /** Records the signals; the first onNext re-enters the serializer as another emitter would. */
    static final class Recorder implements Observer<Integer> {
        final List<String> events = new ArrayList<>();
        SerializedObserver<Integer> serializer;
        Runnable onFirst;

        @Override public void onSubscribe(Disposable d) { events.add("subscribe"); }
        @Override public void onNext(Integer value) {
            events.add("next " + value);
            if (onFirst != null) {
                // The hook is cleared before it runs, so the nested onNext calls it makes cannot
                // trigger it a second time.
                Runnable r = onFirst;
                onFirst = null;
                r.run();
            }
        }
        @Override public void onError(Throwable e) { events.add("error " + e.getMessage()); }
        @Override public void onComplete() { events.add("complete"); }
    }

    @Test
    public void signalsArrivingDuringAnEmissionAreReplayedInOrderAfterIt() {
        final Recorder downstream = new Recorder();
        final SerializedObserver<Integer> serializer = new SerializedObserver<>(downstream);
        serializer.onSubscribe(Disposables.empty());
        downstream.onFirst = new Runnable() {
            @Override public void run() {
                serializer.onNext(2);
                serializer.onNext(3);
                serializer.onComplete();
            }
        };
        // Item 1 is still being delivered when 2, 3 and complete arrive, so they must wait and
        // follow it in order; 4 comes after completion and must not appear.
        serializer.onNext(1);
        serializer.onNext(4);
        assertEquals(Arrays.asList("subscribe", "next 1", "next 2", "next 3", "complete"), downstream.events);
    }

    @Test
    public void anErrorDuringAnEmissionOvertakesQueuedItemsUnlessDelayed() {
        // Runs once each way: without delayError the error skips item 2, which was queued behind
        // 1; with delayError, 2 goes out before the error.
        for (boolean delayError : new boolean[] {false, true}) {
            final Recorder downstream = new Recorder();
            final SerializedObserver<Integer> serializer = new SerializedObserver<>(downstream, delayError);
            serializer.onSubscribe(Disposables.empty());
            downstream.onFirst = new Runnable() {
                @Override public void run() {
                    serializer.onNext(2);
                    serializer.onError(new IllegalStateException("boom"));
                }
            };
            serializer.onNext(1);
            List<String> expected = delayError
                    ? Arrays.asList("subscribe", "next 1", "next 2", "error boom")
                    : Arrays.asList("subscribe", "next 1", "error boom");
            assertEquals(expected, downstream.events);
        }
    }

    @Test
    public void aNullItemDisposesUpstreamAndBecomesAnError() {
        Recorder downstream = new Recorder();
        SerializedObserver<Integer> serializer = new SerializedObserver<>(downstream);
        Disposable upstream = Disposables.empty();
        serializer.onSubscribe(upstream);
        serializer.onNext(null);
        assertEquals(true, upstream.isDisposed());
        // Only two events, subscribe and the error: the null item itself is never delivered as a
        // next.
        assertEquals(2, downstream.events.size());
        assertEquals(true, downstream.events.get(1).startsWith("error onNext called with null"));
    }
}
