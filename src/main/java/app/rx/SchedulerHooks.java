/*
 * Lets a Scheduler be replaced through two global hooks: initHandler builds the initial scheduler
 * from a supplier, and schedulerHandler wraps an existing one. With no hook set, createScheduler
 * calls the supplier itself and wrapScheduler returns its argument unchanged. Failures inside a
 * hook or a supplier pass through ExceptionHelper.wrapOrThrow.
 */
package app.rx;

import java.util.concurrent.Callable;

import functional.Function;

import io.reactivex.Scheduler;

import io.reactivex.internal.util.ExceptionHelper;

public final class SchedulerHooks {
    /**
     * Volatile so a hook set on one thread is seen by others; each method reads a hook once into a
     * local, so a concurrent change cannot affect a call already in progress.
     */
    public static volatile Function<Callable<Scheduler>, Scheduler> initHandler;
    public static volatile Function<Scheduler, Scheduler> schedulerHandler;

    public static <T, R> R applyHandler(Function<T, R> func, T t) {
        try {
            return func.apply(t);
        } catch (Throwable e) {
            throw ExceptionHelper.wrapOrThrow(e);
        }
    }

    public static Scheduler applyInitHandler(Function<Callable<Scheduler>, Scheduler> initHandler, Callable<Scheduler> defaultScheduler) {
        Scheduler result = applyHandler(initHandler, defaultScheduler);
        if (result != null) {
            return result;
        }
        // This null check sits outside applyHandler's try, so the NullPointerException is thrown
        // as is; in callDirect the same exception is raised inside the try and passes through
        // wrapOrThrow.
        throw new NullPointerException("Scheduler Callable returned null");
    }

    public static Scheduler callDirect(Callable<Scheduler> defaultScheduler) {
        try {
            Scheduler result = defaultScheduler.call();
            if (result != null) {
                return result;
            }
            throw new NullPointerException("Scheduler Callable returned null");
        } catch (Throwable e) {
            throw ExceptionHelper.wrapOrThrow(e);
        }
    }

    public static Scheduler createScheduler(Callable<Scheduler> defaultScheduler) {
        if (defaultScheduler == null) {
            throw new NullPointerException("scheduler == null");
        }
        Function<Callable<Scheduler>, Scheduler> f = initHandler;
        if (f == null) {
            return callDirect(defaultScheduler);
        }
        return applyInitHandler(f, defaultScheduler);
    }

    public static Scheduler wrapScheduler(Scheduler scheduler) {
        if (scheduler != null) {
            Function<Scheduler, Scheduler> f = schedulerHandler;
            // The hook's return value is passed back as is, with no null check here.
            return f == null ? scheduler : (Scheduler) applyHandler(f, scheduler);
        } else {
            throw new NullPointerException("scheduler == null");
        }
    }
}
