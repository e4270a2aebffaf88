/*
 * Shows a non-cancellable fingerprint dialog and reports its outcome through a Callback that the
 * caller registers. The caller sets the callback and the popup type before showing, because
 * onCreateView reads the type to choose which buttons appear and may report a result straight
 * away. The FingerprintChecker made in onCreateView is started in onResume and stopped in onPause
 * and finishWithResult. Its listener callbacks move the view between the default, error and done
 * states. After any button press, userCancelled is set, and later fingerprint callbacks and the
 * delayed success dismissal then do nothing.
 */
package app.pin

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.view.animation.DecelerateInterpolator
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import app.attestation.CoreUtil
import util.StringUtils
import com.baiduri.tap2pay.R
import error.ReaderException
import app.device.FingerprintChecker
import common.FingerprintListener
import my.com.elnefen.mpos.SSMPOSApp

class FingerprintPopup : DialogFragment(), FingerprintListener {

    /**
     * Picks which fallback button is visible and is passed back in every Callback call so the
     * caller knows which flow ended.
     */
    enum class PopUpType {
        FingerPrintPopUpTypeCDCVM,
        FingerPrintPopUpTypeLogin,
        FingerPrintPopUpTypeSecondaryLogin
    }

    /**
     * navigateToPIN is true only in the "9958" branch; every other onAuthResult call passes false.
     * onDismissed follows a successful scan only, and onCancel follows the cancel button only.
     */
    interface Callback {
        fun onAuthResult(type: PopUpType, navigateToPIN: Boolean, error: ReaderException?)
        fun onCancel()
        fun onDismissed(popUpType: PopUpType)
    }

    private var listener: Callback? = null
    private var cancelButton: Button? = null
    private var cdcvmButton: Button? = null
    private var passwordButton: Button? = null
    private var iconView: ImageView? = null
    private var headerText: TextView? = null
    private var subheaderText: TextView? = null
    private var popupLayout: View? = null
    private lateinit var scanView: View
    private lateinit var doneView: View
    private var fingerprintManager: FingerprintChecker? = null

    private var mDoneAnimator: AnimatorSet? = null
    private var mScanAnimator: AnimatorSet? = null
    /**
     * Set by all three buttons and never reset, so once true, every later fingerprint callback for
     * this instance is ignored.
     */
    private var userCancelled = false
    private val viewCache = mutableMapOf<Int, View>()

    private var popUpType = PopUpType.FingerPrintPopUpTypeCDCVM

    /**
     * Posted on subheaderText by setErrorState; removed on success and on pause so a pending reset
     * cannot overwrite the done text.
     */
    private val resetTextTask = Runnable { showDefaultState()}

    fun setCallback(delegate: Callback) {
        listener = delegate
    }

    /**
     * Takes effect only if called before onCreateView, which reads it once through
     * updateButtonVisibility.
     */
    fun setPopUpType(fingerPrintPopUpType: PopUpType) {
        popUpType = fingerPrintPopUpType
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A retained instance keeps the checker and listener across activity recreation. Being
        // non-cancellable means back and outside taps do nothing, so the only exits are the
        // buttons and fingerprint outcomes.
        retainInstance = true
        setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme_Translucent_NoTitleBar)
        this.isCancelable = false
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = createPopupView(inflater, container)
        // Runs after createPopupView so that the button fields are already bound.
        updateButtonVisibility()

        // When this is false, no checker is created and a null-error result is reported at once.
        if (CoreUtil.isAlwaysEnabled()) {
            try {
                fingerprintManager = FingerprintChecker(activity, this)
            } catch (error: ReaderException) {
                // Error "9958" is reported to the callback with the fallback flag set
                if (StringUtils.isEqual(error.primaryInfo, "9958", true)) {
                    // Turning off showsDialog keeps the dialog from being presented while it is
                    // already being dismissed.
                    showsDialog = false
                    listener?.onAuthResult(popUpType, true, error)
                    dismiss()
                } else {
                    showsDialog = false
                    finishWithResult(error)
                }
            }
        } else {
            finishWithResult(null)
        }
        return view
    }

    /**
     * Committing with state loss allowed lets the popup be added after onSaveInstanceState; any
     * IllegalStateException is dropped, so the popup may silently not appear.
     */
    override fun show(manager: FragmentManager, tag: String?) {
        try {
            val transaction = manager.beginTransaction()
            transaction.add(this, tag)
            transaction.commitAllowingStateLoss()
        } catch (ignored: IllegalStateException) {
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        viewCache.clear()
    }

    /**
     * The scan layout starts visible and the done layout invisible, which is the starting point
     * setDoneState animates from.
     */
    private fun createPopupView(inflater: LayoutInflater, container: ViewGroup?): View? {
        val view = inflater.inflate(R.layout.view_popup_fingerprint, container, false)

        cancelButton = view.findViewById(R.id.btn_cancel)
        cancelButton?.setOnClickListener {
            onCancelClicked(it)
        }

        cdcvmButton = view.findViewById(R.id.btnEnterCDCVM)
        cdcvmButton?.setOnClickListener {
            onCdcvmClicked(it)
        }

        passwordButton = view.findViewById(R.id.btnEnterPassword)
        passwordButton?.setOnClickListener {
            onPasswordClicked(it)
        }

        iconView = view.findViewById(R.id.img_popup_fingerprint)
        headerText = view.findViewById(R.id.lbl_popup_fingerprint_header)
        subheaderText = view.findViewById(R.id.lbl_popup_fingerprint_subheader)
        popupLayout = view.findViewById(R.id.layout_popup_fingerprint)
        scanView = view.findViewById(R.id.layout_scan_fingerprint)
        doneView = view.findViewById(R.id.layout_done)
        scanView.visibility = View.VISIBLE
        doneView.visibility = View.INVISIBLE
        return view
    }

    override fun onActivityCreated(arg0: Bundle?) {
        super.onActivityCreated(arg0)
        // The fade animation is set on the dialog's window once the activity exists.
        dialog?.window?.attributes?.windowAnimations = R.style.Animation_Fade_In
    }

    override fun onResume() {
        super.onResume()
        fingerprintManager?.start()
    }

    override fun onPause() {
        super.onPause()
        fingerprintManager?.stop()
        // Removing the pending reset stops it from touching views while the fragment is paused.
        subheaderText?.removeCallbacks(resetTextTask)
    }

    fun onCancelClicked(view: View) {
        userCancelled = true
        listener?.onCancel()
        dismiss()
    }

    /**
     * Ends with the same null-error result as the password button, so the caller tells them apart
     * only by popUpType.
     */
    fun onCdcvmClicked(view: View)
    {
        userCancelled = true
        finishWithResult(null)
    }

    fun onPasswordClicked(view: View)
    {
        userCancelled = true
        finishWithResult(null)
    }

    /**
     * Cancels any pending text reset, plays the done animation, then after 1000 ms dismisses and
     * calls onDismissed unless a button was pressed in the meantime.
     */
    override fun onFingerprintSucceeded() {
        if (!userCancelled) {
            subheaderText?.removeCallbacks(resetTextTask)
            setDoneState()
            subheaderText?.setTextColor(ContextCompat.getColor(requireActivity(), R.color.colorGrey))
            subheaderText?.text = getString(R.string.FINGER_PRINT_POPUP_SUBTITLE)
            iconView?.postDelayed({ if (!userCancelled) notifyDismissed() }, 1000)
        }
    }

    /**
     * A null message falls back to "error" rather than the generic subtitle.
     */
    override fun onFingerprintHelp(error: ReaderException) {
        if (!userCancelled) {
            setErrorState(error.message ?: "error")
        }
    }

    override fun onFingerprintFailed(error: ReaderException) {
        if (!userCancelled) {
            setErrorState(getString(R.string.FINGER_PRINT_POPUP_ERROR_NOT_RECOGNIZED))
        }
    }

    override fun onFingerprintError(error: ReaderException) {
        if (!userCancelled) {

            // All buttons are hidden during the 1300 ms wait so a press cannot start a second
            // finish while onErrorDelayElapsed is pending.
            cancelButton?.visibility = View.GONE
            cdcvmButton?.visibility = View.GONE
            passwordButton?.visibility = View.GONE

            setErrorState(error.message ?: "error")
            iconView?.postDelayed({ onErrorDelayElapsed() }, 1300)
        }
    }

    /**
     * Unlike the success path, this does not check userCancelled.
     */
    private fun onErrorDelayElapsed() {
        finishWithResult(null)
    }

    /**
     * The checker is stopped before dismissing so no further callbacks arrive, and the caller is
     * told after the dialog is dismissed. A non-null error comes only from a failed checker
     * construction.
     */
    private fun finishWithResult(error:ReaderException?) {
        fingerprintManager?.stop()
        dismiss()
        listener?.onAuthResult(popUpType, false, error)
    }
    private fun notifyDismissed() {
        dismiss()
        listener?.onDismissed(popUpType)
    }

    /**
     * The generic error subtitle is set first and replaced by sequence when it has characters.
     * Each call restarts the 1300 ms reset: for example, two failures 1000 ms apart keep the red
     * text until 1300 ms after the second one.
     */
    private fun setErrorState(sequence: CharSequence) {
        shakeErrorView()
        iconView?.setImageResource(R.drawable.ic_fingerprint_open)
        headerText?.text = getString(R.string.FINGER_PRINT_POPUP_TITLE_ERROR)
        subheaderText?.text = getString(R.string.FINGER_PRINT_POPUP_ERROR)
        if (sequence.isNotEmpty()) {
            subheaderText?.text = sequence
        }
        subheaderText?.setTextColor(ContextCompat.getColor(requireActivity(), R.color.colorRed))
        subheaderText?.removeCallbacks(resetTextTask)
        subheaderText?.postDelayed(resetTextTask, 1300)
    }

    /**
     * Exceptions are swallowed because this delayed task can run after the fragment has detached,
     * where requireContext throws. The subtitle text comes from SSMPOSApp's active context
     * instead.
     */
    private fun showDefaultState()
    {
        try {
            headerText?.text = getString(R.string.FINGER_PRINT_POPUP_TITLE)
            subheaderText?.setTextColor(ContextCompat.getColor(requireContext(), R.color.colorGrey))
            subheaderText?.text =
                SSMPOSApp.getActiveContext().getString(R.string.FINGER_PRINT_POPUP_SUBTITLE)
            iconView?.setImageResource(R.drawable.ic_fingerprint_open)
        } catch (ignored: Exception) {
        }
    }

    /**
     * Both animator sets are built once and then reused. The scan view shrinks to zero scale and
     * alpha over 300 ms; when that ends, the done view is reset to zero and grows to full size
     * over 400 ms. That totals about 700 ms, inside the 1000 ms delay before dismissal.
     * mDoneAnimator is created before the scan starts, so it is set when onAnimationEnd runs.
     */
    private fun setDoneState() {
        if (mScanAnimator == null) {
            val scaleY = ObjectAnimator.ofFloat(scanView, "scaleY", 0.0f)
            val scaleX = ObjectAnimator.ofFloat(scanView, "scaleX", 0.0f)
            val alpha = ObjectAnimator.ofFloat(scanView, "alpha", 0.0f)

            mScanAnimator = AnimatorSet()
            mScanAnimator!!.playTogether(scaleX, scaleY, alpha)
            mScanAnimator!!.duration = 300L
            mScanAnimator!!.interpolator = DecelerateInterpolator()
            mScanAnimator!!.addListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(animator: Animator) : Unit = Unit
                override fun onAnimationEnd(animator: Animator) {
                    doneView.alpha = 0.0f
                    doneView.scaleX = 0.0f
                    doneView.scaleY = 0.0f
                    doneView.visibility = View.VISIBLE
                    mDoneAnimator?.start()
                }
                override fun onAnimationCancel(animator: Animator) : Unit = Unit
                override fun onAnimationRepeat(animator: Animator) : Unit = Unit
            })
        }

        if (mDoneAnimator == null) {
            val scaleY = ObjectAnimator.ofFloat(doneView, "scaleY", 1.0f)
            val scaleX = ObjectAnimator.ofFloat(doneView, "scaleX", 1.0f)
            val alpha = ObjectAnimator.ofFloat(doneView, "alpha", 1.0f)

            mDoneAnimator = AnimatorSet()
            mDoneAnimator!!.playTogether(scaleX, scaleY, alpha)
            mDoneAnimator!!.duration = 400L
            mDoneAnimator!!.interpolator = DecelerateInterpolator()
        }

        mScanAnimator!!.start()
    }

    /**
     * Shakes the whole popup layout to mark a failed or rejected scan.
     */
    private fun shakeErrorView() {
        val shaker = AnimationUtils.loadAnimation(activity, R.anim.anim_shake)
        popupLayout?.startAnimation(shaker)
    }

    /**
     * CDCVM shows only the CDCVM button, SecondaryLogin shows only the password button, and Login
     * shows neither. The cancel button is left as inflated in every case.
     */
    private fun updateButtonVisibility() {
        when(popUpType) {
            PopUpType.FingerPrintPopUpTypeCDCVM -> {
                cdcvmButton?.visibility = View.VISIBLE
                passwordButton?.visibility = View.GONE
            }
            PopUpType.FingerPrintPopUpTypeLogin -> {
                cdcvmButton?.visibility = View.GONE
                passwordButton?.visibility = View.GONE
            }
            PopUpType.FingerPrintPopUpTypeSecondaryLogin -> {
                cdcvmButton?.visibility = View.GONE
                passwordButton?.visibility = View.VISIBLE
            }
        }
    }

}
