/*
 * Holds at most one value for a downstream observer and keeps its state in the inherited int.
 * Without fusion, complete sets 2 and emits the value directly. After requestFusion grants mode 2
 * the state is 8, and complete parks the value, sets 16 and signals onNext(null) so the consumer
 * can poll. For example, complete("x") then poll() returns "x" and leaves the state at 32. States
 * 2, 4, 16 and 32 block any further complete.
 */
package reactive.operators;

import io.reactivex.Observer;
import io.reactivex.plugins.RxJavaPlugins;

public class ValueQueue<T> extends AbstractAtomicQueue<T> {
   public final Observer<? super T> downstream;
   public T value;

   public ValueQueue(Observer<? super T> downstream) {
      this.downstream = downstream;
   }

   public final void clear() {
      this.lazySet(32);
      this.value = null;
   }

   // Emits the value and completes, unless the state already holds one of the bits in 54.
   public final void complete(T value) {
      int state = this.get();
      if ((state & 54) == 0) {
         Observer<? super T> observer = this.downstream;
         if (state == 8) {
            this.value = value;
            this.lazySet(16);
            observer.onNext(null);
         } else {
            this.lazySet(2);
            observer.onNext(value);
         }

         // Skips onComplete when dispose ran during onNext and set 4.
         if (this.get() != 4) {
            observer.onComplete();
         }

      }
   }

   public void dispose() {
      this.set(4);
      this.value = null;
   }

   public final void fail(Throwable error) {
      // An error that comes after a value, dispose, poll or clear goes to RxJavaPlugins.
      if ((this.get() & 54) != 0) {
         RxJavaPlugins.onError(error);
      } else {
         this.lazySet(2);
         this.downstream.onError(error);
      }
   }

   public final int requestFusion(int mode) {
      if ((mode & 2) != 0) {
         this.lazySet(8);
         return 2;
      } else {
         return 0;
      }
   }

   public final boolean isDisposed() {
      boolean disposed;
      if (this.get() == 4) {
         disposed = true;
      } else {
         disposed = false;
      }

      return disposed;
   }

   public final boolean isEmpty() {
      boolean empty;
      if (this.get() != 16) {
         empty = true;
      } else {
         empty = false;
      }

      return empty;
   }

   public final T poll() {
      // Only state 16 yields the value; every other state returns null and leaves the state
      // unchanged.
      if (this.get() == 16) {
         T result = this.value;
         this.value = null;
         this.lazySet(32);
         return result;
      } else {
         return null;
      }
   }
}
