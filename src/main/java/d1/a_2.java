package d1;

import java.util.concurrent.Callable;

import io.reactivex.internal.schedulers.SingleScheduler;
import io.reactivex.internal.schedulers.TrampolineScheduler;
import io.reactivex.internal.schedulers.ComputationScheduler;
import io.reactivex.internal.schedulers.IoScheduler;
import io.reactivex.internal.schedulers.NewThreadScheduler;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.Scheduler;

/**
 * Each field is built once, at class load, by an RxJavaPlugins factory method that is given a Callable
 * returning one of the nested holders' instances.
 */
public final class a_2 {
    public static final Scheduler a = RxJavaPlugins.initSingleScheduler(new h_2());
    public static final Scheduler b = RxJavaPlugins.initComputationScheduler(new b_2());
    public static final Scheduler c = RxJavaPlugins.initIoScheduler(new c());
    public static final Scheduler d = TrampolineScheduler.instance();
    public static final Scheduler e = RxJavaPlugins.initNewThreadScheduler(new f_2());

    public static Scheduler a() {
        return RxJavaPlugins.onComputationScheduler(b);
    }

    public static Scheduler b() {
        return RxJavaPlugins.onIoScheduler(c);
    }

    public static final class b_2 implements Callable<Scheduler> {
        @Override
        public Scheduler call() {
            return a_3.a;
        }
    }

    public static final class h_2 implements Callable<Scheduler> {
        @Override
        public Scheduler call() {
            return g_2.a;
        }
    }

    public static final class f_2 implements Callable<Scheduler> {
        @Override
        public Scheduler call() {
            return e_2.a;
        }
    }

    public static final class c implements Callable<Scheduler> {
        @Override
        public Scheduler call() {
            return d_2.a;
        }
    }

    /**
     * A nested holder class loads only on first access, so its instance is created only when the
     * matching Callable runs.
     */
    public static final class e_2 {
        public static final Scheduler a = new NewThreadScheduler();
    }

    public static final class d_2 {
        public static final Scheduler a = new IoScheduler();
    }

    public static final class a_3 {
        public static final Scheduler a = new ComputationScheduler();
    }

    public static final class g_2 {
        public static final Scheduler a = new SingleScheduler();
    }
}
