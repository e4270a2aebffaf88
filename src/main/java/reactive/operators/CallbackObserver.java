/*
 * Delivers an Observable's signals to four user callbacks and is itself the Disposable handed to
 * the onSubscribe callback. A terminal signal marks the observer disposed before its callback
 * runs, so later onNext and onComplete calls are ignored and later errors go to RxJavaPlugins. A
 * throwing onNext or onSubscribe callback disposes the upstream and becomes an onError call, so
 * the error callback still sees the failure.
 */
package reactive.operators;

import java.util.concurrent.atomic.AtomicReference;
import io.reactivex.functions.Action;
import io.reactivex.exceptions.CompositeException;
import io.reactivex.functions.Consumer;
import io.reactivex.disposables.Disposable;
import io.reactivex.internal.disposables.DisposableHelper;
import io.reactivex.exceptions.Exceptions;
import io.reactivex.Observer;
import io.reactivex.plugins.RxJavaPlugins;

/**
 * Holds the upstream disposable in itself; DisposableHelper.DISPOSED marks termination.
 */
public final class CallbackObserver<T> extends AtomicReference<Disposable> implements Observer<T>, Disposable {
   public final Action onCompleteAction;
   public final Consumer<? super Throwable> onErrorConsumer;
   public final Consumer<? super T> onNextConsumer;
   public final Consumer<? super Disposable> onSubscribeConsumer;

   public CallbackObserver(Consumer<? super T> onNextConsumer, Consumer<? super Throwable> onErrorConsumer, Action onCompleteAction, Consumer<? super Disposable> onSubscribeConsumer) {
      this.onNextConsumer = onNextConsumer;
      this.onErrorConsumer = onErrorConsumer;
      this.onCompleteAction = onCompleteAction;
      this.onSubscribeConsumer = onSubscribeConsumer;
   }

   public void dispose() {
      DisposableHelper.dispose(this);
   }

   /**
    * True only after a terminal signal or dispose has stored DISPOSED. Before onSubscribe the
    * reference is null, so this is false.
    */
   public boolean isDisposed() {
      boolean disposed;
      if (this.get() == DisposableHelper.DISPOSED) {
         disposed = true;
      } else {
         disposed = false;
      }

      return disposed;
   }

   public void onComplete() {
      if (!this.isDisposed()) {
         // Setting DISPOSED before running the action means any signal or dispose made from inside
         // the action finds the observer already terminated.
         this.lazySet(DisposableHelper.DISPOSED);

         try {
            this.onCompleteAction.run();
         } catch (Throwable failure) {
            // The action's failure goes to RxJavaPlugins.onError, because this observer has no downstream.
            Exceptions.throwIfFatal(failure);
            RxJavaPlugins.onError(failure);
         }

      }
   }

   public void onError(Throwable error) {
      if (!this.isDisposed()) {
         this.lazySet(DisposableHelper.DISPOSED);

         try {
            this.onErrorConsumer.accept(error);
         } catch (Throwable callbackError) {
            Exceptions.throwIfFatal(callbackError);
            // Both the original error and the callback's failure are carried together in CompositeException.
            RxJavaPlugins.onError(new CompositeException(error, callbackError));
         }

      } else {
         // A second terminal error, or one arriving after dispose, never reaches the error
         // callback.
         RxJavaPlugins.onError(error);
      }
   }

   public void onNext(T value) {
      if (!this.isDisposed()) {
         try {
            this.onNextConsumer.accept(value);
         } catch (Throwable failure) {
            Exceptions.throwIfFatal(failure);
            // Disposes the upstream held in this reference, then onError marks the observer
            // terminated and hands the failure to the error callback.
            this.get().dispose();
            this.onError(failure);
         }

      }
   }

   public void onSubscribe(Disposable disposable) {
      // setOnce rejects a second upstream and leaves the first one in place.
      if (DisposableHelper.setOnce(this, disposable)) {
         try {
            this.onSubscribeConsumer.accept(this);
         } catch (Throwable failure) {
            Exceptions.throwIfFatal(failure);
            // The just-accepted upstream is disposed directly, then onError terminates this
            // observer with the callback's failure.
            disposable.dispose();
            this.onError(failure);
         }
      }

   }
}
