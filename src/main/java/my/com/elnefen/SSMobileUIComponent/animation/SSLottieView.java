/*
 * Wraps a Lottie animation view so a layout can opt in, through the listenerEnabled attribute, to
 * having the view register itself for its own animator lifecycle and frame-update callbacks.
 * loadAndPlay loads an animation by asset path, chooses endless or single playback, clears the
 * repeat counter and can start playing at once.
 */
package my.com.elnefen.SSMobileUIComponent.animation;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import com.airbnb.lottie.LottieAnimationView;

import com.baiduri.tap2pay.R;

public class SSLottieView extends LottieAnimationView implements Animator.AnimatorListener, ValueAnimator.AnimatorUpdateListener {

    public interface AnimationListener {}
    public int repeatedNumOfTimes;

    public SSLottieView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs,
                R.styleable.SSLottieView,
                0, 0);

        boolean addListener = false;
        try {
            // The attribute defaults to false, so the view registers no listeners unless the
            // layout sets it.
            addListener = a.getBoolean(R.styleable.SSLottieView_listenerEnabled, false);
        } finally {
            // Recycling in finally returns the TypedArray even if reading the attribute throws.
            a.recycle();
        }

        if(addListener){
            this.addAnimatorListener(this);
            this.addAnimatorUpdateListener(this);
        }

    }

    @Override
    public void onAnimationStart(Animator animation) {

    }

    @Override
    public void onAnimationEnd(Animator animation) {

    }

    @Override
    public void onAnimationCancel(Animator animation) {

    }

    @Override
    public void onAnimationRepeat(Animator animation) {

    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {

    }

    public void setListener(AnimationListener delegate) {
    }
    public AnimationListener getListener(){
        return null;
    }



    public void loadAndPlay(String path, boolean repeat, boolean playImmediate){
        // The counter is cleared before the new animation loads, so each load starts counting from
        // zero.
        this.repeatedNumOfTimes = 0;
        this.setAnimation(path);
        // -1 is ValueAnimator.INFINITE, which loops without end, and 0 plays the animation once
        // with no repeats.
        this.setRepeatCount((repeat)?-1:0);
        if(playImmediate)
            this.playAnimation();
    }

    public int getRepeatedNumOfTimes() {
        return repeatedNumOfTimes;
    }

    public void setRepeatedNumOfTimes(int repeatedNumOfTimes) {
        this.repeatedNumOfTimes = repeatedNumOfTimes;
    }
}
