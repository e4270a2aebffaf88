package reactive.operators;

import java.util.concurrent.atomic.AtomicInteger;

public abstract class AbstractAtomicQueue<T> extends AtomicInteger implements t0.b_2<T> {
   /**
    * offer always throws, so this queue cannot be filled through it.
    */
   public final boolean offer(T value) {
      throw new UnsupportedOperationException("Should not be called");
   }
}
