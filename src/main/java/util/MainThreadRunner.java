package util;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs work on the main thread (through a Handler on the main Looper) or on one shared background
 * executor.
 */
public final class MainThreadRunner {

    public static final Handler handler = new Handler(Looper.getMainLooper());

    public static final ExecutorService executor = Executors.newCachedThreadPool();

    /**
     * Queues the runnable on the main thread, even when called from it.
     */
    public static void post(Runnable runnable) {
        handler.post(runnable);
    }

    public static void postDelayed(Runnable runnable, long delayMillis) {
        handler.postDelayed(runnable, delayMillis);
    }

    /**
     * Runs at once when already on the main thread, otherwise queues it there.
     */
    public static void runOnMainThread(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            handler.post(runnable);
        }
    }

    /**
     * Runs the runnable off the main thread.
     */
    public static void execute(Runnable runnable) {
        executor.execute(runnable);
    }

    public static ExecutorService getExecutor() {
        return executor;
    }
}
