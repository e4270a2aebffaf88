package reactive.operators;

import java.util.concurrent.CountDownLatch;

public final class BlockingSingleObserver<T> extends CountDownLatch implements l0.j_2<T> {
   public Throwable error;
   public o0.b_2 upstream;
   public volatile boolean cancelled;
   public T value;

   public BlockingSingleObserver() {
      super(1);
   }

   public void cancel() {
      this.cancelled = true;
      o0.b_2 disposable = this.upstream;
      if (disposable != null) {
         disposable.dispose();
      }

   }

   public T blockingGet() {
      // Waits only while the latch is open; after a countDown it returns at once.
      if (this.getCount() != 0L) {
         try {
            z0.c.a();
            this.await();
         } catch (InterruptedException interrupted) {
            // On interrupt, cancel disposes the upstream before the exception is rethrown.
            this.cancel();
            throw z0.d_2.a(interrupted);
         }
      }

      // A stored error wins over any value.
      Throwable failure = this.error;
      if (failure == null) {
         return this.value;
      } else {
         throw z0.d_2.a(failure);
      }
   }

   public void onError(Throwable error) {
      this.error = error;
      this.countDown();
   }

   public void a(o0.b_2 disposable) {
      this.upstream = disposable;
      // A cancel that came before subscription disposes the new upstream straight away.
      if (this.cancelled) {
         disposable.dispose();
      }

   }

   public void onSuccess(T value) {
      this.value = value;
      this.countDown();
   }
}
