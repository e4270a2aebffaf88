package reactive.operators;

public abstract class AbstractSimpleQueue<T> implements t0.b_2<T> {
   /**
    * offer always throws, so this queue cannot be filled through it.
    */
   public final boolean offer(T value) {
      throw new UnsupportedOperationException("Should not be called");
   }
}
