package reactive.operators;

public abstract class QueueDrainObserver<T, U, V> extends QueueDrainBase implements l0.g_2<T>, z0.f_2<U, V> {
   public volatile boolean cancelled;
   public volatile boolean done;
   public Throwable error;
   public final l0.g_2<? super V> downstream;
   public final t0.d_2<U> queue;

   public QueueDrainObserver(l0.g_2<? super V> downstream, t0.d_2<U> queue) {
      this.downstream = downstream;
      this.queue = queue;
   }

   public abstract void b(l0.g_2<? super V> observer, U value);

   /**
    * Returns the counter's value after adding delta.
    */
   public final int f(int delta) {
      return this.wip.addAndGet(delta);
   }

   public final boolean enter() {
      boolean entered;
      if (this.wip.getAndIncrement() == 0) {
         entered = true;
      } else {
         entered = false;
      }

      return entered;
   }

   public final Throwable error() {
      return this.error;
   }

   // Delivers directly when no other emission is in progress, otherwise queues and drains.
   public final void emit(U value, boolean delayError, o0.b_2 disposable) {
      l0.g_2<? super V> observer = this.downstream;
      t0.d_2<U> pending = this.queue;
      if (this.wip.get() == 0 && this.wip.compareAndSet(0, 1)) {
         this.b(observer, value);
         // Example: wip is 1 during direct delivery, another caller queues and raises it to 2, so
         // f(-1) returns 1 and this thread drains.
         if (this.f(-1) == 0) {
            return;
         }
      } else {
         pending.offer(value);
         // Only the caller that moved wip from zero drains; the others leave their value queued.
         if (!this.enter()) {
            return;
         }
      }

      z0.i_2.b(pending, observer, delayError, disposable, this);
   }

   public final boolean e() {
      return this.cancelled;
   }

   public final boolean d() {
      return this.done;
   }

   // Like emit, but keeps order by queueing whenever earlier values are still pending.
   public final void tryEmit(U value, boolean delayError, o0.b_2 disposable) {
      l0.g_2<? super V> observer = this.downstream;
      t0.d_2<U> pending = this.queue;
      if (this.wip.get() == 0 && this.wip.compareAndSet(0, 1)) {
         // Earlier values are still queued, so the new one goes behind them and everything is
         // drained in order.
         if (pending.isEmpty()) {
            this.b(observer, value);
            if (this.f(-1) == 0) {
               return;
            }
         } else {
            pending.offer(value);
         }
      } else {
         pending.offer(value);
         if (!this.enter()) {
            return;
         }
      }

      z0.i_2.b(pending, observer, delayError, disposable, this);
   }
}
