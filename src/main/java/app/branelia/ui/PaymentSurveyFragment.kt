/*
 * Shows a one-question customer survey after a payment, records the chosen answer on the session's
 * coupon and then has the hosting payment screen show the receipt. onCreateView sets the order:
 * views are bound, the question and answer layout are chosen from the coupon and user session, a
 * ten-second countdown starts and the answer buttons get their listeners. A button press or the
 * countdown running out cancels the timer, writes one answer string and calls showReceiptScreen.
 * The timer is the state the buttons and the countdown share, and onDestroyView stops it.
 */
package app.branelia.ui

import android.os.Bundle
import android.os.CountDownTimer
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import app.auth2.SessionState
import app.config2.UserSession
import com.baiduri.tap2pay.R.id as ViewIds
import com.baiduri.tap2pay.R
import com.google.android.material.button.MaterialButton
import java.util.concurrent.TimeUnit
import my.com.elnefen.mpos.model.vo.BraneliaCouponVO
import my.com.elnefen.mpos.ui.payment.PaymentMainActivity
import my.com.elnefen.mpos.ui.payment.qr.MMPQRPaymentActivity

class PaymentSurveyFragment : Fragment() {

    private var questionText: TextView? = null
    private var option1Button: Button? = null
    private var option2Button: Button? = null
    private var option3Button: Button? = null
    private var option4Button: Button? = null
    private var option5Button: Button? = null
    private var optionYesButton: Button? = null
    private var optionNoButton: Button? = null
    private var optionNaButton: Button? = null
    private var timerText: TextView? = null
    /**
     * Held so any answer button or onDestroyView can cancel the running countdown; it is null when
     * none has been started or after the view is destroyed.
     */
    private var countDownTimer: CountDownTimer? = null
    private val viewCache = mutableMapOf<Int, View>()
    private var remainingSeconds: Int? = 0
    /**
     * With a 1000 ms tick and 10 seconds, the countdown runs 10000 ms and the timer label is
     * refreshed about once a second.
     */
    private val tickIntervalMillis = 1000L
    private val durationSeconds = 10

    companion object {
        fun newInstance(): PaymentSurveyFragment = PaymentSurveyFragment()
    }

    /** The sale's result screen, from whichever payment screen asked the survey. */
    private fun showReceiptScreen() =
        (context as? PaymentMainActivity)?.showReceiptScreen() ?: (context as? MMPQRPaymentActivity)?.showReceiptScreen()

    fun clearViewCache() {
        viewCache.clear()
    }

    fun bindViews(view: View) {
        questionText = view.findViewById(ViewIds.surveyQuestionText)
        option1Button = view.findViewById(ViewIds.ratingOneButton)
        option2Button = view.findViewById(ViewIds.ratingTwoButton)
        option3Button = view.findViewById(ViewIds.ratingThreeButton)
        option4Button = view.findViewById(ViewIds.ratingFourButton)
        option5Button = view.findViewById(ViewIds.ratingFiveButton)
        optionYesButton = view.findViewById<MaterialButton>(ViewIds.yesButton)
        optionNoButton = view.findViewById<MaterialButton>(ViewIds.noButton)
        optionNaButton = view.findViewById(ViewIds.notApplicableButton)
        timerText = view.findViewById(ViewIds.surveyTimerText)
    }

    fun setupQuestion(view: View) {
        val couponVO = SessionState.getInstance().braneliaCoupon
        // Rating buttons show when the coupon asks for a rating or the device address reads
        // "RATING"; every other case, including having no coupon, shows the yes/no buttons.
        if (couponVO?.answerType == "RATING" || UserSession.getInstance().getDeviceAddress() == "RATING") {
            view.findViewById<LinearLayout>(ViewIds.ratingLayout).visibility = View.VISIBLE
            view.findViewById<LinearLayout>(ViewIds.yesNoLayout).visibility = View.GONE
        } else {
            view.findViewById<LinearLayout>(ViewIds.ratingLayout).visibility = View.GONE
            view.findViewById<LinearLayout>(ViewIds.yesNoLayout).visibility = View.VISIBLE
        }
        // The question falls back in this order: the coupon question, then the default question
        // (the coupon logon keeps it as the receipt template).
        view.findViewById<TextView>(ViewIds.surveyQuestionText).text = when {
            SessionState.getInstance().braneliaCoupon?.question != null -> SessionState.getInstance().braneliaCoupon?.question
            UserSession.getInstance().getReceiptTemplate() != null -> UserSession.getInstance().getReceiptTemplate()
            else -> UserSession.getInstance().getReceiptTemplate()
        }
    }

    fun startCountdown() {
        // Cancelling first keeps a repeat call from leaving two timers, each of which would write
        // "NA" and open the receipt when it finishes.
        countDownTimer?.cancel()
        countDownTimer = null
        remainingSeconds = durationSeconds
        val totalMillis = TimeUnit.SECONDS.toMillis(durationSeconds.toLong())
        countDownTimer = object : CountDownTimer(totalMillis, tickIntervalMillis) {
            override fun onTick(millisUntilFinished: Long) {
                // Adding one tick before truncating to seconds makes the label count 10 down to 1
                // rather than 9 down to 0: a first tick at 9998 ms left gives 10998 ms, shown as
                // 10, and a last tick at 998 ms gives 1998 ms, shown as 1.
                timerText?.text = resources.getString(
                    R.string.BRANELIA_PAYMENT_SURVEY_TIMER,
                    TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished + tickIntervalMillis).toString()
                )
            }

            // Running out counts as the not-applicable answer, the same value the NA button
            // writes; if the host is neither payment activity, no receipt opens.
            override fun onFinish() {
                countDownTimer?.cancel()
                SessionState.getInstance().braneliaCoupon?.answer = "NA"
                showReceiptScreen()
            }
        }.start()
    }

    /**
     * Each listener cancels the countdown before writing its answer, so onFinish cannot later
     * overwrite the choice with "NA" or open the receipt a second time. With no coupon in the
     * session the answer is dropped but the receipt still opens.
     */
    fun setClickListeners() {
        option1Button?.setOnClickListener {
            countDownTimer?.cancel()
            // Ratings are stored as the strings "1" to "5".
            SessionState.getInstance().braneliaCoupon?.answer = 1.toString()
            showReceiptScreen()
        }
        option2Button?.setOnClickListener {
            countDownTimer?.cancel()
            SessionState.getInstance().braneliaCoupon?.answer = 2.toString()
            showReceiptScreen()
        }
        option3Button?.setOnClickListener {
            countDownTimer?.cancel()
            SessionState.getInstance().braneliaCoupon?.answer = 3.toString()
            showReceiptScreen()
        }
        option4Button?.setOnClickListener {
            countDownTimer?.cancel()
            SessionState.getInstance().braneliaCoupon?.answer = 4.toString()
            showReceiptScreen()
        }
        option5Button?.setOnClickListener {
            countDownTimer?.cancel()
            SessionState.getInstance().braneliaCoupon?.answer = 5.toString()
            showReceiptScreen()
        }
        optionYesButton?.setOnClickListener {
            countDownTimer?.cancel()
            SessionState.getInstance().braneliaCoupon?.answer = "Y"
            showReceiptScreen()
        }
        optionNoButton?.setOnClickListener {
            countDownTimer?.cancel()
            SessionState.getInstance().braneliaCoupon?.answer = "N"
            showReceiptScreen()
        }
        optionNaButton?.setOnClickListener {
            countDownTimer?.cancel()
            SessionState.getInstance().braneliaCoupon?.answer = "NA"
            showReceiptScreen()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_branelia_payment_survey, container, false)
        // Binding must come before startCountdown and setClickListeners, since onTick writes to
        // timerText and the listeners attach to the bound buttons.
        bindViews(view)
        setupQuestion(view)
        startCountdown()
        setClickListeners()
        return view
    }

    override fun onDestroyView() {
        // Stopping the timer here keeps onTick and onFinish from running after the view is gone;
        // the resources lookup in onTick throws once the fragment is detached.
        countDownTimer?.cancel()
        countDownTimer = null
        super.onDestroyView()
        clearViewCache()
    }
}
