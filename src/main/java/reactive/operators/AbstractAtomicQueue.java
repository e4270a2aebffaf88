/*
 * Base queue that carries an AtomicInteger for subclass state and rejects offer by always throwing
 * UnsupportedOperationException.
 */
package reactive.operators;

import java.util.concurrent.atomic.AtomicInteger;
import app.collections2.SourceQueue;

public abstract class AbstractAtomicQueue<T> extends AtomicInteger implements SourceQueue<T> {
   public final boolean offer(T value) {
      throw new UnsupportedOperationException("Should not be called");
   }
}
