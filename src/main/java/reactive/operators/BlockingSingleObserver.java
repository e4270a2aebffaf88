/*
 * Lets a caller wait for a single result. The latch starts at one; onSuccess or onError stores the
 * outcome and counts down, and blockingGet waits for that, then returns the value or throws the
 * error wrapped by ExceptionHelper. cancel sets a flag, so it works both before and after
 * subscription.
 */
package reactive.operators;

import java.util.concurrent.CountDownLatch;
import io.reactivex.internal.util.BlockingHelper;
import io.reactivex.disposables.Disposable;
import io.reactivex.internal.util.ExceptionHelper;
import io.reactivex.SingleObserver;

public final class BlockingSingleObserver<T> extends CountDownLatch implements SingleObserver<T> {
   public Throwable error;
   public Disposable upstream;
   public volatile boolean cancelled;
   public T value;

   public BlockingSingleObserver() {
      super(1);
   }

   public void cancel() {
      this.cancelled = true;
      Disposable disposable = this.upstream;
      if (disposable != null) {
         disposable.dispose();
      }

   }

   public T blockingGet() {
      // A count of zero means a signal already arrived, so the wait and the BlockingHelper check
      // are skipped. An interrupt disposes upstream before it is rethrown.
      if (this.getCount() != 0L) {
         try {
            BlockingHelper.verifyNonBlocking();
            this.await();
         } catch (InterruptedException interrupted) {
            this.cancel();
            throw ExceptionHelper.wrapOrThrow(interrupted);
         }
      }

      Throwable failure = this.error;
      if (failure == null) {
         return this.value;
      } else {
         throw ExceptionHelper.wrapOrThrow(failure);
      }
   }

   public void onError(Throwable error) {
      this.error = error;
      this.countDown();
   }

   public void onSubscribe(Disposable disposable) {
      this.upstream = disposable;
      // Covers cancel() having run before the upstream arrived; the late disposable is disposed at
      // once.
      if (this.cancelled) {
         disposable.dispose();
      }

   }

   public void onSuccess(T value) {
      this.value = value;
      this.countDown();
   }
}
