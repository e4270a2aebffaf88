package reactive.operators;

import io.reactivex.disposables.Disposable;
import io.reactivex.internal.disposables.DisposableHelper;
import app.collections2.DrainableQueue;
import io.reactivex.exceptions.Exceptions;
import io.reactivex.Observer;
import io.reactivex.plugins.RxJavaPlugins;
import app.collections2.SourceQueue;

/**
 * Base for operators that wrap a downstream observer and can take over the upstream's queue when
 * it also implements SourceQueue.
 */
public abstract class FuseableObserver<T, R> implements Observer<T>, SourceQueue<R> {
   public final Observer<? super R> downstream;
   public Disposable upstream;
   public SourceQueue<T> queue;
   public boolean done;
   public int sourceMode;

   public FuseableObserver(Observer<? super R> downstream) {
      this.downstream = downstream;
   }

   public void afterSubscribe() {
   }

   public boolean checkSubscribe() {
      return true;
   }

   public void clear() {
      this.queue.clear();
   }

   public void dispose() {
      this.upstream.dispose();
   }

   /**
    * Disposes upstream before signalling, so the error is the last thing this operator sends
    * downstream.
    */
   public final void fail(Throwable error) {
      Exceptions.throwIfFatal(error);
      this.upstream.dispose();
      this.onError(error);
   }

   public boolean isDisposed() {
      return this.upstream.isDisposed();
   }

   public boolean isEmpty() {
      return this.queue.isEmpty();
   }

   public void onComplete() {
      // A repeated completion is ignored once done is set.
      if (!this.done) {
         this.done = true;
         this.downstream.onComplete();
      }

   }

   public void onError(Throwable error) {
      // An error arriving after termination goes to RxJavaPlugins.onError, not downstream.
      if (this.done) {
         RxJavaPlugins.onError(error);
      } else {
         this.done = true;
         this.downstream.onError(error);
      }
   }

   public final boolean offer(R value) {
      throw new UnsupportedOperationException("Should not be called!");
   }

   public final void onSubscribe(Disposable disposable) {
      // Accepted only when DisposableHelper.g allows it; an upstream that also implements SourceQueue doubles as
      // the fusion queue.
      if (DisposableHelper.validate(this.upstream, disposable)) {
         this.upstream = disposable;
         if (disposable instanceof SourceQueue) {
            this.queue = (SourceQueue) disposable;
         }

         // Returning false from checkSubscribe skips both downstream subscription and
         // afterSubscribe.
         if (this.checkSubscribe()) {
            this.downstream.onSubscribe(this);
            this.afterSubscribe();
         }

      }
   }

   // Asks the upstream queue for a fusion mode unless bit 4 is set; remembers the granted mode.
   public final int requestFusion(int mode) {
      DrainableQueue fusionQueue = this.queue;
      if (fusionQueue != null && (mode & 4) == 0) {
         mode = fusionQueue.requestFusion(mode);
         // A refused request leaves sourceMode at its earlier value.
         if (mode != 0) {
            this.sourceMode = mode;
         }

         return mode;
      } else {
         return 0;
      }
   }
}
