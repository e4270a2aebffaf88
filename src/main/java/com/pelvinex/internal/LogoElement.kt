/*
 * A logo view that bind colours and open plays as a one-shot animation. bind gives the two masks
 * the backdrop colour and the side shapes and letters the foreground colour. open makes the view
 * visible and, one frame later, starts the drawable animations of the masks and letters. In the
 * same pass it starts a slide of the whole view from a third of its width to 0 over 1250 ms. Only
 * this slide decides when the sequence ends: 80 ms after it finishes, the view hides and
 * onComplete runs.
 */
package com.pelvinex.internal

import android.animation.Animator
import android.animation.ObjectAnimator
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.drawable.Animatable2
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.core.view.animation.PathInterpolatorCompat
import app.resources.LayoutIds
import com.baiduri.tap2pay.R.id as ViewIds
import app.sensory.AnimationEndListener
import app.sensory.ContextAction
import app.sensory.SensoryConfig

internal class LogoElement(
    context: Context, attrs: AttributeSet,
) : FrameLayout(context, attrs), ContextAction {

    private val leftMask: ImageView
    private val leftView: ImageView
    private val rightMask: ImageView
    private val rightView: ImageView
    private val letterI: ImageView
    private val letterS: ImageView
    private val letterA: ImageView

    init {
        val inflater = LayoutInflater.from(context)
        inflater.inflate(LayoutIds.dialogLayoutId, this, true).apply {
            leftMask = findViewById(ViewIds.v_left_mask)
            leftView = findViewById(ViewIds.v_left)
            rightMask = findViewById(ViewIds.v_right_mask)
            rightView = findViewById(ViewIds.v_right)
            letterI = findViewById(ViewIds.i)
            letterS = findViewById(ViewIds.s)
            letterA = findViewById(ViewIds.a)
        }
    }

    /**
     * Each view's drawable must implement Animatable2, or the cast throws ClassCastException. A
     * callback built with null is registered before start.
     */
    private fun startDrawableAnimation(view: ImageView) {
        (view.drawable as Animatable2).apply {
            registerAnimationCallback(AnimationEndListener(null))
            start()
        }
    }

    /**
     * leftView and rightView get no drawable animation of their own; they move only with the
     * translation of the whole element.
     */
    private fun runLogoAnimations(onComplete: (() -> Unit)?) {
        startDrawableAnimation(leftMask)
        startDrawableAnimation(rightMask)
        startDrawableAnimation(letterI)
        startDrawableAnimation(letterS)
        startDrawableAnimation(letterA)
        animateSlideIn(onComplete)
    }

    private fun startAnimator(animator: ObjectAnimator) =
        animator.start()

    override fun close() {
        visibility = View.GONE
    }

    override fun bind(config: SensoryConfig) {
        // Colors
        val maskTint = ColorStateList.valueOf(config.backdropColor)
        leftMask.imageTintList = maskTint
        rightMask.imageTintList = maskTint
        val tintColor = ColorStateList.valueOf(config.foregroundColor)
        leftView.imageTintList = tintColor
        rightView.imageTintList = tintColor
        letterI.imageTintList = tintColor
        letterS.imageTintList = tintColor
        letterA.imageTintList = tintColor
    }

    /**
     * The start offset uses the width at the moment this runs. For example, a width of 900 px
     * starts the logo 299.7 px to the right and ends it at 0. The curve (0.9, 0, 0.1, 1) starts
     * slowly, rushes through the middle and eases into the end.
     */
    private fun animateSlideIn(onComplete: (() -> Unit)?) {
        // Animation for the logo moving from right to left
        // Setup interpolator
        val flipIn = PathInterpolatorCompat.create(0.9f, 0f, 0.1f, 1f)
        // Setup translation
        val animator = ObjectAnimator.ofFloat(this, "translationX", width.toFloat() * 0.333f, 0f).apply {
            interpolator = flipIn
            duration = 1250L
            // Remove logo when animation finished
            addListener(object : Animator.AnimatorListener {
                // Android calls onAnimationEnd after onAnimationCancel, so even a cancelled slide
                // still reaches the hide-and-notify path below.
                override fun onAnimationStart(animation: Animator) = Unit
                override fun onAnimationRepeat(animator: Animator) = Unit
                override fun onAnimationCancel(animator: Animator) = Unit
                override fun onAnimationEnd(animator: Animator) {
                    postDelayed({ hideAndNotify(this@LogoElement, onComplete) }, 80)
                }

                // The logo is passed in explicitly because inside this anonymous listener `this`
                // is the listener, not the view.
                private fun hideAndNotify(logo: LogoElement, onComplete: (() -> Unit)?) {
                    logo.visibility = View.GONE
                    onComplete?.invoke()
                }
            })
        }
        // Delay to next cycle
        post { startAnimator(animator) }
    }

    /**
     * Visibility is set first so that the posted work runs on a view that is already shown.
     */
    override fun open(context: Context, onComplete: (() -> Unit)?) {
        visibility = View.VISIBLE
        // Delay to next cycle
        this.post { runLogoAnimations(onComplete) }
    }
}
