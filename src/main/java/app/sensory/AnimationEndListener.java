/*
 * Adapts a Kotlin no-argument function to Animatable2's end callback. When a drawable's animation
 * ends, the stored function runs. A null function makes the callback do nothing.
 */
package app.sensory;

import android.graphics.drawable.Animatable2;
import android.graphics.drawable.Drawable;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class AnimationEndListener extends Animatable2.AnimationCallback {

    public final Function0<Unit> listener;

    public AnimationEndListener(Function0<Unit> listener) {
        this.listener = listener;
    }

    @Override
    public final void onAnimationEnd(final Drawable d) {

        if (listener != null) {
            listener.invoke();
        }
    }
}
