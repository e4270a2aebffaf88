package reactive.operators;

/**
 * Base for operators that wrap a downstream observer and can take over the upstream's queue when
 * it also implements t0.b_2.
 */
public abstract class FuseableObserver<T, R> implements l0.g_2<T>, t0.b_2<R> {
   public final l0.g_2<? super R> downstream;
   public o0.b_2 upstream;
   public t0.b_2<T> queue;
   public boolean done;
   public int sourceMode;

   public FuseableObserver(l0.g_2<? super R> downstream) {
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
      p0.b_2.b(error);
      this.upstream.dispose();
      this.onError(error);
   }

   public boolean c() {
      return this.upstream.c();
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
      // An error arriving after termination goes to c1.a_2.n, not downstream.
      if (this.done) {
         c1.a_2.n(error);
      } else {
         this.done = true;
         this.downstream.onError(error);
      }
   }

   public final boolean offer(R value) {
      throw new UnsupportedOperationException("Should not be called!");
   }

   public final void a(o0.b_2 disposable) {
      // Accepted only when r0.b_2.g allows it; an upstream that also implements t0.b_2 doubles as
      // the fusion queue.
      if (r0.b_2.g(this.upstream, disposable)) {
         this.upstream = disposable;
         if (disposable instanceof t0.b_2) {
            this.queue = (t0.b_2) disposable;
         }

         // Returning false from checkSubscribe skips both downstream subscription and
         // afterSubscribe.
         if (this.checkSubscribe()) {
            this.downstream.a(this);
            this.afterSubscribe();
         }

      }
   }

   // Asks the upstream queue for a fusion mode unless bit 4 is set; remembers the granted mode.
   public final int requestFusion(int mode) {
      t0.c fusionQueue = this.queue;
      if (fusionQueue != null && (mode & 4) == 0) {
         mode = fusionQueue.b(mode);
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
