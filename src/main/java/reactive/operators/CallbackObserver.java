package reactive.operators;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Holds the upstream disposable in itself; r0.b_2.DISPOSED marks termination.
 */
public final class CallbackObserver<T> extends AtomicReference<o0.b_2> implements l0.g_2<T>, o0.b_2 {
   public final q0.a_2 onCompleteAction;
   public final q0.c<? super Throwable> onErrorConsumer;
   public final q0.c<? super T> onNextConsumer;
   public final q0.c<? super o0.b_2> onSubscribeConsumer;

   public CallbackObserver(q0.c<? super T> onNextConsumer, q0.c<? super Throwable> onErrorConsumer, q0.a_2 onCompleteAction, q0.c<? super o0.b_2> onSubscribeConsumer) {
      this.onNextConsumer = onNextConsumer;
      this.onErrorConsumer = onErrorConsumer;
      this.onCompleteAction = onCompleteAction;
      this.onSubscribeConsumer = onSubscribeConsumer;
   }

   public void dispose() {
      r0.b_2.a(this);
   }

   public boolean c() {
      boolean disposed;
      if (this.get() == r0.b_2.DISPOSED) {
         disposed = true;
      } else {
         disposed = false;
      }

      return disposed;
   }

   public void onComplete() {
      if (!this.c()) {
         // Marked disposed before the action runs, so later signals are ignored.
         this.lazySet(r0.b_2.DISPOSED);

         try {
            this.onCompleteAction.run();
         } catch (Throwable failure) {
            // The action's failure goes to c1.a_2.n, because this observer has no downstream.
            p0.b_2.b(failure);
            c1.a_2.n(failure);
         }

      }
   }

   public void onError(Throwable error) {
      if (!this.c()) {
         this.lazySet(r0.b_2.DISPOSED);

         try {
            this.onErrorConsumer.accept(error);
         } catch (Throwable callbackError) {
            p0.b_2.b(callbackError);
            // Both the original error and the callback's failure are carried together in p0.a_2.
            c1.a_2.n(new p0.a_2(error, callbackError));
         }

      } else {
         c1.a_2.n(error);
      }
   }

   public void onNext(T value) {
      if (!this.c()) {
         try {
            this.onNextConsumer.accept(value);
         } catch (Throwable failure) {
            p0.b_2.b(failure);
            // Upstream is disposed first, so the failure also ends the subscription, then it is
            // reported through onError.
            this.get().dispose();
            this.onError(failure);
         }

      }
   }

   public void a(o0.b_2 disposable) {
      if (r0.b_2.f(this, disposable)) {
         try {
            // If the subscribe callback throws, the new disposable is disposed and the failure
            // goes through onError.
            this.onSubscribeConsumer.accept(this);
         } catch (Throwable failure) {
            p0.b_2.b(failure);
            disposable.dispose();
            this.onError(failure);
         }
      }

   }
}
