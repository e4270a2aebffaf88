/*
 * Serializes values to the downstream observer with the inherited wip counter. A caller that moves
 * wip from 0 to 1 emits in place; others queue their value and bump wip so the current emitter
 * drains it. Subclasses define how one item becomes downstream signals in emit(observer, value),
 * and the cancelled, done and error fields are exposed to DrainHelper.drainLoop through the
 * DrainHandler methods.
 */
package reactive.operators;

import io.reactivex.disposables.Disposable;
import app.stream.DrainHandler;
import app.stream.DrainHelper;
import io.reactivex.Observer;
import app.collections2.PollableQueue;

public abstract class QueueDrainObserver<T, U, V> extends QueueDrainBase implements Observer<T>, DrainHandler<U, V> {
   public volatile boolean cancelled;
   public volatile boolean done;
   public Throwable error;
   public final Observer<? super V> downstream;
   public final PollableQueue<U> queue;

   public QueueDrainObserver(Observer<? super V> downstream, PollableQueue<U> queue) {
      this.downstream = downstream;
      this.queue = queue;
   }

   public abstract void emit(Observer<? super V> observer, U value);

   public final int addMissed(int delta) {
      // Returns the new count. A result of 0 after adding -1 means nothing was added while the
      // caller held the slot.
      return this.wip.addAndGet(delta);
   }

   public final boolean enter() {
      boolean entered;
      // True only for the caller that moved wip from 0, which then owns draining.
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
   public final void emit(U value, boolean delayError, Disposable disposable) {
      Observer<? super V> observer = this.downstream;
      PollableQueue<U> pending = this.queue;
      // The plain get() check skips the compareAndSet when another caller clearly holds the slot.
      if (this.wip.get() == 0 && this.wip.compareAndSet(0, 1)) {
         this.emit(observer, value);
         // A nonzero count means other values were queued meanwhile, so this caller falls through
         // and drains them itself.
         if (this.addMissed(-1) == 0) {
            return;
         }
      } else {
         pending.offer(value);
         if (!this.enter()) {
            // Another caller holds the slot and will see the raised count, so the queued value is
            // left for it.
            return;
         }
      }

      DrainHelper.drainLoop(pending, observer, delayError, disposable, this);
   }

   public final boolean isCancelled() {
      return this.cancelled;
   }

   public final boolean isDone() {
      return this.done;
   }

   // Like emit, but keeps order by queueing whenever earlier values are still pending.
   public final void tryEmit(U value, boolean delayError, Disposable disposable) {
      Observer<? super V> observer = this.downstream;
      PollableQueue<U> pending = this.queue;
      if (this.wip.get() == 0 && this.wip.compareAndSet(0, 1)) {
         if (pending.isEmpty()) {
            this.emit(observer, value);
            if (this.addMissed(-1) == 0) {
               return;
            }
         } else {
            // The value joins the queue behind the earlier ones, and this caller, still holding
            // wip at 1, drains them all in order.
            pending.offer(value);
         }
      } else {
         pending.offer(value);
         if (!this.enter()) {
            return;
         }
      }

      DrainHelper.drainLoop(pending, observer, delayError, disposable, this);
   }
}
