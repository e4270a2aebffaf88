/*
 * Base SourceQueue with no extra state whose final offer always throws
 * UnsupportedOperationException.
 */
package reactive.operators;

import app.collections2.SourceQueue;

public abstract class AbstractSimpleQueue<T> implements SourceQueue<T> {
   public final boolean offer(T value) {
      throw new UnsupportedOperationException("Should not be called");
   }
}
