package app.sensory;

import android.graphics.drawable.Animatable2;
import android.graphics.drawable.Drawable;

import common.Unit;
import functional2.ZeroArgFunction;

public final class AnimationEndListener extends Animatable2.AnimationCallback {

    public final ZeroArgFunction<Unit> listener;

    public AnimationEndListener(ZeroArgFunction<Unit> listener) {
        this.listener = listener;
    }

    @Override
    public final void onAnimationEnd(final Drawable d) {

        if (listener != null) {
            listener.invoke();
        }
    }
}
