package d1;

import java.util.concurrent.Callable;

import y0.l_2;
import y0.m_2;

/**
 * Each field is built once, at class load, by a c1.a_2 factory method that is given a Callable
 * returning one of the nested holders' instances.
 */
public final class a_2 {
    public static final l0.h_2 a = c1.a_2.g(new h_2());
    public static final l0.h_2 b = c1.a_2.d(new b_2());
    public static final l0.h_2 c = c1.a_2.e(new c());
    public static final l0.h_2 d = m_2.d();
    public static final l0.h_2 e = c1.a_2.f(new f_2());

    public static l0.h_2 a() {
        return c1.a_2.m(b);
    }

    public static l0.h_2 b() {
        return c1.a_2.o(c);
    }

    public static final class b_2 implements Callable<l0.h_2> {
        @Override
        public l0.h_2 call() {
            return a_3.a;
        }
    }

    public static final class h_2 implements Callable<l0.h_2> {
        @Override
        public l0.h_2 call() {
            return g_2.a;
        }
    }

    public static final class f_2 implements Callable<l0.h_2> {
        @Override
        public l0.h_2 call() {
            return e_2.a;
        }
    }

    public static final class c implements Callable<l0.h_2> {
        @Override
        public l0.h_2 call() {
            return d_2.a;
        }
    }

    /**
     * A nested holder class loads only on first access, so its instance is created only when the
     * matching Callable runs.
     */
    public static final class e_2 {
        public static final l0.h_2 a = new y0.e_2();
    }

    public static final class d_2 {
        public static final l0.h_2 a = new y0.d_2();
    }

    public static final class a_3 {
        public static final l0.h_2 a = new y0.b_2();
    }

    public static final class g_2 {
        public static final l0.h_2 a = new l_2();
    }
}
