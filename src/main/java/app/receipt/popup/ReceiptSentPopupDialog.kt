/*
 * Shows a frameless, translucent popup with a message and a done mark that back presses and
 * outside touches cannot close, and tells a listener when three seconds have passed since its view
 * was built. The message comes in through newInstance and the listener through setDelegate. Both
 * are kept in fields that the retained instance holds across configuration changes. Building the
 * view starts the countdown. playDismissAnimation shrinks the done layout away and then grows it
 * back, using animator sets built once for each view. onDestroyView cancels the countdown and the
 * animations, then drops the sets so the next view gets fresh ones.
 */
package app.receipt.popup

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.os.Bundle
import android.os.CountDownTimer
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.baiduri.tap2pay.R

class ReceiptSentPopupDialog : DialogFragment() {
    // region Variables
    private var checkIcon: ImageView? = null
    private var messageText: TextView? = null
    private var sendReceiptLayout: View? = null
    /**
     * Assigned only in createPopupView, so calling playDismissAnimation before the view exists
     * throws on this lateinit access.
     */
    private lateinit var viewDone: View
    private var message: String? = null
    private val autoDismissDelayMs = 1000L
    private var dismissTimer: CountDownTimer? = null

    // endregion

    // region Animators
    private var showAnimator: AnimatorSet? = null
    /**
     * Both sets are built lazily by playDismissAnimation and are bound to the viewDone of the view
     * that exists at that moment, which is why onDestroyView clears them.
     */
    private var hideAnimator: AnimatorSet? = null

    // endregion

    // region Popup Displaying
    companion object {
        fun newInstance(lblTitle: String): ReceiptSentPopupDialog {
            // The message is stored in a field, not in fragment arguments, and is copied to the
            // text view at inflation; a null message leaves the layout's own text.
            return ReceiptSentPopupDialog().apply { message = lblTitle }
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        dialog?.window?.attributes?.windowAnimations = R.style.Animation_Fade_In
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keeps this instance, with its message and listener fields, across configuration changes.
        retainInstance = true

        setStyle(STYLE_NO_FRAME, android.R.style.Theme_Translucent_NoTitleBar)

        isCancelable = false
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return createPopupView(inflater, container)
    }

    /**
     * With no delegate the countdown still runs, but its end is reported to no one.
     */
    private var listener: ReceiptSentListener? = null

    fun setDelegate(delegate: ReceiptSentListener) {
        listener = delegate
    }

    interface ReceiptSentListener {
        fun onDismissed()
    }

    // endregion

    // region Popup View Creation
    private fun createPopupView(inflater: LayoutInflater, container: ViewGroup?): View {
        val rootView: View = inflater.inflate(R.layout.view_popup_receipt_sent, container, false)
        checkIcon = rootView.findViewById(R.id.img_popup_receipt_sent)
        messageText = rootView.findViewById(R.id.txt_popup_receipt_sent)
        sendReceiptLayout = rootView.findViewById(R.id.layout_popup_send_receipt)
        viewDone = rootView.findViewById(R.id.layout_done)
        message?.let { messageText?.text = it }
        // notify the listener once the popup has been shown for three seconds
        dismissTimer = object : CountDownTimer(3000, 1000) {
            override fun onTick(millisUntilFinished: Long) {

            }

            override fun onFinish() {
                listener?.onDismissed()
            }
        }.start()
        return rootView
    }

    // endregion

    // region Animation Callbacks
    fun playDismissAnimation() {
        // Hide set: scale and alpha go to 0 together over 300 ms. A normal end pins the view at
        // zero, makes it visible and starts the show set, so the done layout shrinks out and then
        // grows back in.
        if (hideAnimator == null) {
            val scaleYAnimator = ObjectAnimator.ofFloat(viewDone, "scaleY", 0f)
            val scaleXAnimator = ObjectAnimator.ofFloat(viewDone, "scaleX", 0f)
            val alphaAnimator = ObjectAnimator.ofFloat(viewDone, "alpha", 0f)

            hideAnimator = AnimatorSet().apply { playTogether(scaleXAnimator, scaleYAnimator, alphaAnimator) }

            hideAnimator?.duration = 300
            hideAnimator?.interpolator = DecelerateInterpolator()
            hideAnimator?.addListener(object : Animator.AnimatorListener {
                // cancel() on an AnimatorSet calls onAnimationCancel and then onAnimationEnd; this
                // flag makes that end skip the show step, and it resets itself for the next run.
                private var cancelled = false

                override fun onAnimationRepeat(animation: Animator) {

                }

                override fun onAnimationEnd(animation: Animator) {
                    if (cancelled) {
                        cancelled = false
                        return
                    }
                    viewDone.alpha = 0f
                    viewDone.scaleX = 0f
                    viewDone.scaleY = 0f
                    viewDone.visibility = View.VISIBLE
                    showAnimator?.start()
                }

                override fun onAnimationCancel(animation: Animator) {
                    cancelled = true
                }

                override fun onAnimationStart(animation: Animator) {

                }

            })
        }

        // Show set: back to full scale and alpha over 400 ms, started only from the hide set's
        // normal end.
        if (showAnimator == null) {
            val scaleYAnimator = ObjectAnimator.ofFloat(viewDone, "scaleY", 1f)
            val scaleXAnimator = ObjectAnimator.ofFloat(viewDone, "scaleX", 1f)
            val alphaAnimator = ObjectAnimator.ofFloat(viewDone, "alpha", 1f)

            showAnimator = AnimatorSet().apply { playTogether(scaleXAnimator, scaleYAnimator, alphaAnimator) }

            showAnimator?.duration = 400
            showAnimator?.interpolator = DecelerateInterpolator()
        }

        hideAnimator?.start()
    }

    /**
     * Stops the done animation where it stands, as the popup is about to go.
     */
    fun stopAnimation() {
        hideAnimator?.cancel()
        showAnimator?.cancel()
    }

    // endregion

    override fun onDestroyView() {
        // Cancelling here keeps onDismissed from firing after the view is gone.
        dismissTimer?.cancel()
        dismissTimer = null
        stopAnimation()
        hideAnimator = null
        showAnimator = null
        super.onDestroyView()
    }
}
