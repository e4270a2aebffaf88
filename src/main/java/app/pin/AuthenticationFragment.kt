/*
 * Shows a loading screen during authentication with a title, tips, a merchant line, and either a
 * percentage label or a Lottie animation. Progress lives in progressStep and progressText; the
 * progress methods change them from any thread and post the label update to the UI thread only
 * while attached is true. startProgressUpdates launches a background thread running
 * ProgressUpdateTask, which reapplies progressText until finished is set by stopProgressUpdates or
 * onDetach. Title, tips and type must be supplied through create, withArguments or the setters
 * before bindViews reads them, and bindViews runs again each time the fragment is shown.
 */
package app.pin

import android.app.Activity
import android.content.Context
import android.graphics.Typeface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import app.attestation.CoreUtil
import app.auth2.SessionState
import app.base.BaseFragment
import com.baiduri.tap2pay.R.id as ViewIds
import navigation.AppNavigator
import app.setup.AppInitializer
import com.baiduri.tap2pay.R
import my.com.elnefen.SSMobileMPOSCore.common.SSMobileCoreEnumType.PaymentModeType
import my.com.elnefen.SSMobileUIComponent.animation.SSLottieView
import my.com.elnefen.mpos.SSMPOSApp
import my.com.elnefen.mpos.common.Enums.AppFeature
import my.com.elnefen.mpos.common.Enums.LayoutFeature
import my.com.elnefen.mpos.ui.payment.PaymentMainActivity

class AuthenticationFragment : BaseFragment() {
    enum class AuthenticationFragmentType {
        AuthenticationFragmentTypePayment, AuthenticationFragmentTypePaymentNoPercentage,
    }

    enum class AuthenticationLoadingType {
        AuthenticationLoadingTypeDefault, AuthenticationLoadingTypeLottie,
    }

    /**
     * Loops while finished is false, posting resetPercentText to the UI thread and then sleeping
     * for about 300 ms.
     */
    inner class ProgressUpdateTask : Runnable {
        override fun run() {
            // Refreshes the percentage label until stopProgressUpdates() is called
            while (!finished) {
                if (!(context == null)) {
                    (context as Activity).runOnUiThread {
                        resetPercentText()
                    }
                } else {
                    continue
                }
                try {
                    // Exceptions from sleep are swallowed, so only finished ends the loop.
                    Thread.sleep(300L)
                } catch (e: Exception) {
                }
            }
            // updating is cleared only after the loop exits, so isUpdating still reports true
            // between stopProgressUpdates and the thread's next check of finished.
            updating = false
        }
    }

    /**
     * This field is set only by create and is used as the Activity for runOnUiThread. A fragment
     * built without create never posts label updates.
     */
    private var context: Context? = null
    private var progressBar: ProgressBar? = null
    private var lottieView: SSLottieView? = null
    private var percentText: TextView? = null
    private var titleText: TextView? = null
    private var messageText: TextView? = null
    private var fragmentType: AuthenticationFragmentType? = null
    private var title: String? = null
    private var tips: String? = null
    /**
     * bindViews switches this to Lottie when the animation view is visible.
     */
    private var loadingType: AuthenticationLoadingType = AuthenticationLoadingType.AuthenticationLoadingTypeDefault
    private var percentShown: Boolean = true
    private var progressText: String = "0%"
    /**
     * Ranges from 0 to PROGRESS_INTERVALS and the label shows step times 6, so the last step, 15,
     * displays "90%".
     */
    private var progressStep: Int = 0
    private var finished: Boolean = false
    private var updating: Boolean = false
    /**
     * True from the end of onCreateView until onDestroyView, and gates every UI post.
     */
    private var attached: Boolean = false
    private var merchantText: TextView? = null
    private var subtitleText: TextView? = null
    private var surchargeLayout: ConstraintLayout? = null
    /**
     * Evaluated once when the fragment is constructed; if there is no payment session it is false.
     */
    private var refundMode =
        SessionState.getInstance().paymentSession?.paymentModeType == PaymentModeType.PaymentModeTypeCardRefundPayment

    /**
     * Once the step reaches the limit, further calls leave the text unchanged but still repost it.
     * For example, step 14 becomes 15 and shows "90%", and the next call keeps "90%". Unlike the
     * other methods, this one posts only when context is a PaymentMainActivity.
     */
    fun incrementProgress() {
        // Each of the PROGRESS_INTERVALS steps adds 6 percent
        if (progressStep < PROGRESS_INTERVALS) {
            progressStep++
            progressText = (progressStep * 6).toString() + "%"
        }
        if (attached) {
            val activity = context as? PaymentMainActivity
            if (activity != null) {
                activity.runOnUiThread {
                    percentText?.text = progressText
                }
            }
        }
    }

    fun isUpdating(): Boolean = updating

    fun resetPercentText() {
        percentShown = true
        percentText?.text = progressText
    }

    fun resetProgress() {
        progressText = "0%"
        progressStep = 0
        if (attached) {
            (context as? Activity)?.runOnUiThread {
                percentText?.text = progressText
            }
        }
    }

    fun setFragmentType(authenticationFragmentType: AuthenticationFragmentType) {
        fragmentType = authenticationFragmentType
    }

    fun setTips(message: String) {
        tips = message
    }

    fun setTitle(title: String) {
        this.title = title
    }

    fun setMessage(message: String) {
        messageText?.text = message
    }

    fun updateTitle(title: String) {
        titleText?.text = title
        val terminalId = SessionState.getInstance().terminalId
        if (terminalId != null) {
            subtitleText?.text = CoreUtil.formatAmount(terminalId)
        }
    }

    /**
     * When insert is true, progress is shown as a raw percentage without touching progressStep:
     * setProgress(42, true) shows "42%", and a later incrementProgress continues from the old
     * step. When insert is false, progress is a step count: setProgress(10, false) shows "60%".
     * Counts above 15 are ignored, but the label is still reposted.
     */
    fun setProgress(progress: Int, insert: Boolean) {
        if (insert) {
            progressText = "$progress%"
        } else {
            if (progress <= PROGRESS_INTERVALS) {
                progressStep = progress
                progressText = (progressStep * 6).toString() + "%"
            }
        }
        if (attached) {
            (context as? Activity)?.runOnUiThread {
                percentText?.text = progressText
            }
        }
    }

    fun finishProgress() {
        // Jumps to step 15, which is "90%", not 100.
        setProgress(PROGRESS_INTERVALS, false)
    }

    /**
     * Each call starts another thread, and all running threads stop only when finished becomes
     * true.
     */
    fun startProgressUpdates() {
        finished = false
        updating = true
        Thread(ProgressUpdateTask(), "updateAuthenticationProgressTask").start()
    }

    fun stopProgressUpdates() {
        finished = true
    }

    /**
     * Returns this for chaining, but leaves context unset.
     */
    fun withArguments(
        fragmentType: AuthenticationFragmentType,
        title: String,
        tips: String,
    ) = apply {
        this.fragmentType = fragmentType
        this.title = title
        this.tips = tips
    }

    /**
     * Also clears the navigator stack, and does so on every bind.
     */
    fun bindViews(contentView: View) {
        AppNavigator.clearStack()

        progressBar = contentView.findViewById(ViewIds.authenticationProgressBar)
        lottieView = contentView.findViewById<SSLottieView>(ViewIds.authenticationLottieView)
        percentText = contentView.findViewById(ViewIds.authenticationPercentText)
        titleText = contentView.findViewById(ViewIds.authenticationTitleText)
        messageText = contentView.findViewById(ViewIds.authenticationMessageText)
        merchantText = contentView.findViewById(ViewIds.merchantText)
        subtitleText = contentView.findViewById(ViewIds.subtitleText)
        surchargeLayout = contentView.findViewById(ViewIds.surchargeLayout)

        if (LayoutFeature.AuthenticationShowMessage.isSupported) {
            titleText?.setTypeface(null, Typeface.BOLD)
        }
        titleText?.text = title
        messageText?.text = tips

        // The label is reset directly without changing progressText, so a running update task or
        // the next progress call restores the stored value.
        percentText?.text = "0%"

        merchantText?.text = AppInitializer.configuration2.merchantName
        var mobileNumber = SessionState.getInstance().merchantCode
        // The mobile number is used when the merchant code is null or empty.
        if (mobileNumber.isNullOrEmpty()) {
            mobileNumber = SessionState.getInstance().mobileNumber
        }
        subtitleText?.text = CoreUtil.formatAmount(mobileNumber)

        if (AppFeature.Surcharge.isSupported && !refundMode) {
            surchargeLayout?.visibility = View.VISIBLE
        }

        // A visible Lottie view forces the no-percentage type, so the label is hidden whatever
        // type was requested.
        if (lottieView != null && lottieView!!.visibility == View.VISIBLE) {
            loadingType = AuthenticationLoadingType.AuthenticationLoadingTypeLottie
            SSMPOSApp.playLottieAnimation(requireContext(), "anim_authentication_loading.json", lottieView)

            fragmentType = AuthenticationFragmentType.AuthenticationFragmentTypePaymentNoPercentage
        }

        // A null fragmentType leaves the label's visibility as the layout defines it.
        when (fragmentType) {
            AuthenticationFragmentType.AuthenticationFragmentTypePayment -> {
                percentText?.visibility = View.VISIBLE
            }

            AuthenticationFragmentType.AuthenticationFragmentTypePaymentNoPercentage -> {
                percentText?.visibility = View.INVISIBLE
            }

            else -> {}
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? = inflater.inflate(R.layout.fragment_authentication, container, false)
        .also {
            bindViews(it)
            // Set after bindViews so that progress posts only reach views that are already bound.
            attached = true
        }

    override fun onDestroyView() {
        super.onDestroyView()
        attached = false
    }

    override fun onDetach() {
        super.onDetach()
        // Stops the update thread once the fragment leaves its host.
        stopProgressUpdates()
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!hidden) {
            // Rebinding reapplies title, tips, type and the "0%" label each time the fragment is
            // unhidden.
            bindViews(requireView())
        }
    }

    companion object {
        private const val PROGRESS_INTERVALS: Int = 15

        /**
         * This is the only path that sets context, which the UI-thread posts need.
         */
        fun create(
            context: Context,
            fragmentType: AuthenticationFragmentType,
            title: String,
            tips: String,
        ) = AuthenticationFragment().apply {
            this.context = context
            this.fragmentType = fragmentType
            this.title = title
            this.tips = tips
        }
    }
}
