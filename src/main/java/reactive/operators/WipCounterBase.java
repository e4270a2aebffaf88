package reactive.operators;

import java.util.concurrent.atomic.AtomicInteger;

public class WipCounterBase extends u0.h_2 {
   /**
    * Counts pending emissions; zero means no caller is delivering or draining.
    */
   public final AtomicInteger wip = new AtomicInteger();
}
