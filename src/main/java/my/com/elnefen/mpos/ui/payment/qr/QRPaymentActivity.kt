/*
 * Runs a QR payment flow. The merchant enters an amount, or it is taken from a third-party request
 * held in SessionState, and confirms it. After a location lookup the activity sends a QR start
 * request and shows the returned code in a reusable fragment. The start response sets expiry,
 * first-inquiry and repeat-inquiry times in seconds, which drive two CountDownTimers: one updates
 * the expiry text and the other fires status inquiries to the server. Inquiry results, session
 * results checked by resolveIntent and service errors all end in a receipt, acknowledgement or
 * error status screen, launched through startNextActivity by request code. currentFragment records
 * the visible step and decides what navigateBack does, and cancelTimers must run before the QR
 * step is left so no timer keeps polling.
 */
package my.com.elnefen.mpos.ui.payment.qr

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import com.baiduri.tap2pay.R
import com.google.firebase.perf.FirebasePerformance
import com.google.firebase.perf.metrics.Trace
import app.ui.dialog.AlertDialogManager
import app.ui.dialog.AlertDialogType
import error.ErrorType
import error.ReaderException
import java.util.concurrent.TimeUnit
import app.loadingview.LoadingViewDialog
import my.com.elnefen.SSMobileMPOSCore.common.SSMobileCoreEnumType
import my.com.elnefen.mpos.SSMPOSApp
import my.com.elnefen.mpos.common.Enums
import my.com.elnefen.mpos.model.vo.QRInquiryVO
import my.com.elnefen.mpos.model.vo.QRStartVO
import my.com.elnefen.mpos.ui.acknowledgement.PaymentAcknowledgementActivity
import my.com.elnefen.mpos.ui.base.MPOSAppBaseActivity
import my.com.elnefen.mpos.ui.payment.SalesDescriptionActivity
import my.com.elnefen.mpos.ui.payment.TransactionStatusActivity
import my.com.elnefen.mpos.ui.sendReceipt.SendReceiptActivity
import app.navigation.ThirdPartyIntegrationManager
import app.navigation.ViewControlManager
import app.payment.PaymentConfirmationFragment
import app.payment.PaymentEntryFragment
import app.payment.ThirdPartyPaymentFragment
import app.qrpayment.QRPaymentFragment
import app.auth2.QrPaymentManager
import app.auth2.ServiceErrorHandler
import app.auth2.SessionState
import app.attestation.CoreUtil

/**
 * Acts as listener for every hosted fragment and as the navigation delegate, so fragment callbacks
 * and app-bar back presses both arrive here and are routed by currentFragment.
 */
class QRPaymentActivity : MPOSAppBaseActivity(), PaymentEntryFragment.PaymentEntryListener,
    PaymentConfirmationFragment.Listener, QRPaymentFragment.QRPaymentListener,
    ViewControlManager.NavigationDelegate, ThirdPartyPaymentFragment.ThirdPartyFragmentListener {
    /**
     * Counts down the QR validity period from qrExpireTime seconds and updates the fragment's
     * reference text each second; startTimers rebuilds it for every new QR code.
     */
    private var expireTimer: CountDownTimer? = null
    /**
     * Calls requestInquiry when it finishes. It is first built from qrInquiryTime and later
     * replaced by one built from qrInquiryInterval; CountDownTimer.start() restarts it from its
     * full length, which is how one instance serves repeated polls.
     */
    private var inquiryTimer: CountDownTimer? = null
    /**
     * Kept as a string and sent unchanged in the QR start request; a null input is stored as "0".
     */
    private var amount = "0"
    /**
     * Set from the description activity result, or from SessionState in a third-party flow, just
     * before each QR start request; null when the merchant left it blank.
     */
    private var salesDescription: String? = null
    /**
     * Last QR start response. Its qrId is also the session token and the key that resolveIntent
     * compares against, and inquiry responses overwrite its qrId and rppId.
     */
    private var qrStart: QRStartVO? = null
    /**
     * These three hold seconds copied from the start response by applyQrStart; a null or zero
     * value leaves the matching timer unbuilt.
     */
    private var qrExpireTime: Int? = 0
    private var qrInquiryTime: Int? = 0
    private var qrInquiryInterval: Int? = 0
    /**
     * Copied from the start response and sent as a string extra to the receipt screen, so a null
     * value becomes the text "null".
     */
    private var transactionRequestId: Int? = 0
    /**
     * One-second tick shared by both timers; startTimers also adds it back in the expiry text so
     * the shown seconds round up.
     */
    private val tickInterval: Long = 1000L
    /**
     * startTimers sets this to true and startInquiryTimer sets it to false once it builds a timer.
     * The inquiry result handler uses it to swap the first-inquiry timer for the repeat-interval
     * timer once per QR code.
     */
    private var paused: Boolean = false
    /**
     * Drives navigateBack. It is set at the top of showFragment, so a forwarding call leaves the
     * last type it forwarded to.
     */
    private var currentFragment: FragmentType? = null
    /**
     * Read from the launching intent. getInt yields 0 when the key is absent, and in the
     * third-party step 0 means the caller gets a cancel status instead of the activity finishing.
     */
    private var fromActivityCode: Int = 0
    /**
     * True only when the receipt screen should open in pending mode; startNextActivity uses it and
     * then resets it to false.
     */
    private var sendReceiptPending: Boolean? = null
    /**
     * Firebase Performance trace. It starts when a QR code is issued and stops when an inquiry
     * reports status 100.
     */
    private var qrTrace: Trace? = null

    /**
     * Steps of the flow. The third-party type is a pass-through that loads session data and then
     * forwards to the QR step.
     */
    enum class FragmentType {
        FragmentQRPaymentDataEntry, FragmentQRPaymentConfirmation, FragmentQRPayment, FragmentQRPaymentThirdParty
    }

    /**
     * Each fragment is created once and reused, so entered amounts and the shown QR survive moving
     * back and forth within the activity.
     */
    private var dataEntryFragment: PaymentEntryFragment? = null
    private var thirdPartyFragment: ThirdPartyPaymentFragment? = null
    private var confirmationFragment: PaymentConfirmationFragment? = null
    private var qrPaymentFragment: QRPaymentFragment? = null

    // MPOSAppBaseActivity
    override fun navigateBack() {
        // Back behaviour depends on the step. Leaving entry clears all of SessionState and closes
        // the activity, while leaving the QR step must stop the timers first.
        when (currentFragment) {
            FragmentType.FragmentQRPaymentDataEntry -> {
                SessionState.clearSession()
                finish()
            }

            FragmentType.FragmentQRPayment -> {
                val request = SessionState.getInstance().thirdPartyRequest
                // A third-party request has to be answered, so backing out of the QR asks for
                // confirmation. Only the negative button cancels the timers and reports status "0"
                // with the cancelled message; any other choice keeps the QR live.
                if (request != null) {
                    AlertDialogManager.show3(
                        SSMPOSApp.getActiveContext(),
                        { which, _ ->
                            when (which) {
                                DialogInterface.BUTTON_NEGATIVE -> {
                                    // Cancel the transaction and return cancelled status
                                    cancelTimers()
                                    ThirdPartyIntegrationManager.sendStatus(
                                        "0", resources.getString(
                                            R.string.ALERT_THIRD_PARTY_APP_STATUS_MESSAGE_CANCELLED
                                        )
                                    )
                                }
                            }
                        },
                        AlertDialogType.AlertDialogTypeTwoButtonsSingleAction,
                        0,
                        resources.getString(R.string.ALERT_PAYMENT_CANCEL_TRANSACTION_TITLE),
                        resources.getString(R.string.ALERT_PAYMENT_CANCEL_TRANSACTION_MSG),
                        resources.getString(R.string.ALERT_BTN_NO),
                        resources.getString(R.string.ALERT_BTN_YES)
                    )
                } else {
                    // Stops polling and expiry before returning to entry; without this, the
                    // inquiry timer would keep calling the server for an abandoned code.
                    cancelTimers()
                    showFragment(FragmentType.FragmentQRPaymentDataEntry, true, true)
                }
            }

            // When opened from another screen of this app (non-zero code) the activity just
            // closes; otherwise the calling app is sent the cancelled status.
            FragmentType.FragmentQRPaymentThirdParty -> if (fromActivityCode != 0) {
                finish()
            } else {
                ThirdPartyIntegrationManager.sendStatus(
                    "0", resources.getString(
                        R.string.ALERT_THIRD_PARTY_APP_STATUS_MESSAGE_CANCELLED
                    )
                )
            }

            else -> showFragment(
                FragmentType.FragmentQRPaymentDataEntry, true, true
            )
        }
    }

    /**
     * Timers are cancelled before the base handling so no inquiry fires after the flow completes.
     */
    override fun onCompleted() {
        cancelTimers()
        super.onCompleted()
    }

    /**
     * A third-party start takes the same path as a manual amount confirmation.
     */
    override fun onThirdPartyPaymentStart(amount: String?) {
        onAmountConfirmed(amount)
    }

    override fun onDescriptionChanged(desc: String?) {
        val intent = Intent(this, SalesDescriptionActivity::class.java)
        // Blank or whitespace-only text is replaced by the hint string, so the description screen
        // always receives a value.
        val value =
            if (desc == null || desc.trim().length == 0) getString(R.string.PAYMENT_SALES_DESCRIPTION_HINT) else desc
        intent.putExtra("Payment_Sales_Description", value)
        // Goes through startNextActivity, which copies this intent's extras into a fresh intent
        // for request 5024.
        startNextActivity(5024, intent)
    }

    override fun onCancelRequested() {
        navigateBack()
    }

    override fun onAmountConfirmed(amount: String?) {
        // For example, a null amount stores "0". The fragment that owns the amount saves it before
        // confirmation is shown; which fragment that is depends on whether a third-party request
        // is present.
        this.amount = amount ?: "0"
        if (SessionState.getInstance().thirdPartyRequest != null) {
            thirdPartyFragment?.saveAmount()
        } else dataEntryFragment?.saveAmountsToSession()
        showFragment(FragmentType.FragmentQRPaymentConfirmation, true, false)
    }

    override fun onConfirmPayment() {
        // Get location
        LoadingViewDialog.show(this, R.style.Animation_Fade_In)

        SSMPOSApp.getLocationInBackground(true, object : SSMPOSApp.LocationDelegate {
            override fun onLocationWait() {
                // Location is available, request the QR code
                LoadingViewDialog.dismiss()
                // false means the QR step is shown through showFragment rather than refreshed in
                // place.
                requestQrCode(false)
            }

            override fun onLocationError(exception: ReaderException) {
                // Handle failure
                LoadingViewDialog.dismiss()
                // An error whose primary info is 9954 only closes the loading view; any other
                // error also shows the exception message in a one-button alert.
                if (exception.getPrimaryInfo() != "9954") AlertDialogManager.show3(
                    SSMPOSApp.getActiveContext(),
                    null,
                    AlertDialogType.AlertDialogTypeNoAction,
                    0,
                    getString(R.string.app_name),
                    exception.message,
                    resources.getString(R.string.ALERT_BTN_OK),
                    null
                )
            }
        })
    }

    override fun onTipAmountClicked() {
        TODO("Not yet implemented")
    }

    override fun onRefreshRequested() {
    }

    override fun onShareRequested() {
        // Requests a new QR code in place: the existing QR fragment is updated and the timers
        // restarted, without navigating.
        requestQrCode(true)
    }

    /**
     * Treated like a back press, so the current step decides the outcome.
     */
    override fun onDoneRequested() {
        navigateBack()
    }

    // Set the time to request the inquiry. Time must be in seconds
    private fun startInquiryTimer(seconds: Long) {
        // If we had a timer already, stop it
        if (inquiryTimer != null) {
            inquiryTimer!!.cancel()
            inquiryTimer = null
        }

        // A zero or negative length leaves inquiryTimer null and paused unchanged. The timer is
        // only built here, and the caller starts it.
        if (seconds > 0) {
            // For example, 5 seconds becomes a 5000 ms countdown that calls requestInquiry once,
            // at the end.
            val millisUntilFinished = TimeUnit.SECONDS.toMillis(seconds)
            inquiryTimer = object : CountDownTimer(millisUntilFinished, tickInterval) {
                override fun onTick(millisUntilFinished: Long) {
                }

                override fun onFinish() {
                    requestInquiry()
                }
            }
            paused = false
        }
    }

    private fun startTimers() {
        // Marks the timers as being on their first cycle, so the first non-final inquiry result
        // switches to the interval timer.
        paused = true
        // Cancel these timers if they already exist
        if (expireTimer != null) {
            expireTimer!!.cancel()
            expireTimer = null
        }
        // A null or non-positive expiry leaves expireTimer null, so no countdown text or timeout
        // is shown.
        if (qrExpireTime != null && qrExpireTime!! > 0) {
            val millisUntilFinished = TimeUnit.SECONDS.toMillis(qrExpireTime!!.toLong())
            expireTimer = object : CountDownTimer(millisUntilFinished, tickInterval) {
                override fun onTick(millisUntilFinished: Long) {
                    if (qrPaymentFragment != null) {
                        // Worked number: with qrExpireTime 60, the first tick arrives with just
                        // under 60000 ms left. Adding the 1000 ms tick gives just under 61000,
                        // which toSeconds truncates to 60, so the display starts at the full value
                        // rather than 59.
                        qrPaymentFragment!!.setReferenceText(
                            resources?.getString(
                                R.string.QR_PAYMENT_REFRESH_MSG, TimeUnit.MILLISECONDS.toSeconds(
                                    millisUntilFinished + tickInterval
                                ).toString()
                            )
                        )
                    }
                }

                override fun onFinish() {
                    // If this is a third party, return to the app
                    if (ThirdPartyIntegrationManager.hasRequest()) {
                        // For a third-party request an expired code ends the flow: the timers stop
                        // and the caller gets status "0" with the cancelled message.
                        cancelTimers()
                        ThirdPartyIntegrationManager.sendStatus(
                            "0", resources.getString(
                                R.string.ALERT_THIRD_PARTY_APP_STATUS_MESSAGE_CANCELLED
                            )
                        )
                    } else {
                        // For a local payment the code stays on screen behind the fade with a
                        // timeout message; sharing a new code restarts the timers.
                        setTimersPaused(true)
                        if (qrPaymentFragment != null) {
                            qrPaymentFragment!!.setReferenceText(resources?.getString(R.string.QR_PAYMENT_TIMEOUT_MSG))
                        }
                    }
                }
            }
        }

        // If we had an inquiry timer running, cancel it
        if (inquiryTimer != null) {
            inquiryTimer!!.cancel()
            inquiryTimer = null
        }
        // The first inquiry waits qrInquiryTime seconds. Later inquiries use qrInquiryInterval,
        // which the inquiry result handler sets up.
        if (qrInquiryTime != null && qrInquiryTime!! > 0) {
            val millisUntilFinished = TimeUnit.SECONDS.toMillis(qrInquiryTime!!.toLong())
            inquiryTimer = object : CountDownTimer(millisUntilFinished, tickInterval) {
                override fun onTick(millisUntilFinished: Long) {
                }

                override fun onFinish() {
                    requestInquiry()
                }
            }
        }
        // Both timers start only after both are built, so they count from the same moment.
        if (inquiryTimer != null) {
            inquiryTimer!!.start()
        }
        if (expireTimer != null) {
            expireTimer!!.start()
        }
    }

    private fun cancelTimers() {
        // Cancels without clearing the fields, so resumeTimers can restart the same instances.
        if (expireTimer != null) expireTimer!!.cancel()
        if (inquiryTimer != null) inquiryTimer!!.cancel()
    }

    private fun resumeTimers() {
        // CountDownTimer.start() restarts each timer from its full length, not from where it was
        // cancelled.
        if (expireTimer != null) expireTimer!!.start()
        if (inquiryTimer != null) inquiryTimer!!.start()
    }

    // Asks the server for the status of the current QR transaction
    private fun requestInquiry() {
        // The inquiry takes the trace number from the start response and uses its qrId as both the
        // transaction id and the QR id.
        val inquiry = QRInquiryVO()
        inquiry.traceNo = qrStart?.traceNo
        inquiry.transactionID = qrStart?.qrId
        inquiry.qrId = qrStart?.qrId
        inquiry.currencyCode = "MYR"
        inquiry.datetime = System.currentTimeMillis().toString()
        inquiry.inquiryType = SSMobileCoreEnumType.QrInquiryType.QrInquiryTypeOthers.getId()
        // Set the session token
        val session = SessionState.getInstance()
        // The current qrId is also stored as the session token before the request goes out.
        session.sessionToken = qrStart?.qrId
        // Third-party flows carry the caller's reference number in the inquiry.
        if (ThirdPartyIntegrationManager.hasRequest()) {
            val request = SessionState.getInstance().thirdPartyRequest
            inquiry.referenceNo = request?.getReferenceNo()
        }
        QrPaymentManager.getInstance()
            .sendQRInquiry(this, inquiry, object : ServiceErrorHandler.ServiceListener {
                override fun onServiceResult(
                    serviceType: SSMobileCoreEnumType.ServiceType, responseObject: Any
                ) {
                    // The response's ids overwrite those held in qrStart, so later receipt and
                    // acknowledgement extras use the latest values.
                    val response = responseObject as QRInquiryVO
                    qrStart?.qrId = response.qrId
                    qrStart?.rppId = response.rppId
                    // Application Result
                    if (response.approval != null) {
                        val session = SessionState.getInstance()
                        session.applicationResult = response.approval

                        if (response.approval?.status != null) {
                            when (response.approval?.status?.getCode()) {
                                // Status 100 stops the trace, stores the transaction detail in the
                                // session and stops the timers. It then opens acknowledgement
                                // (5015) or receipt (5014), depending on the
                                // SendReceiptAfterAcknowledgement feature.
                                100 -> {
                                    // Completed: stop the trace and the timers, then continue
                                    qrTrace?.stop()
                                    val transactionDetail = response.transactionDetail
                                    session.userName = transactionDetail?.transactionID

                                    val request = SessionState.getInstance().thirdPartyRequest
                                    request?.qrID = response.qrId
                                    SessionState.getInstance()
                                        .transactionDetail = response.transactionDetail
                                    cancelTimers()
                                    // false selects the receipt branch that builds its extras from
                                    // the application result rather than from the QR start data.
                                    sendReceiptPending = false
                                    if (Enums.AppFeature.SendReceiptAfterAcknowledgement.isSupported()) {
                                        startNextActivity(5015, null)
                                    } else {
                                        startNextActivity(5014, null)
                                    }
                                }

                                // Status 303 stops the timers and passes the status code and
                                // message to the error screen.
                                303 -> {
                                    // Stop timers, start next activity for Transaction Status
                                    cancelTimers()
                                    val intent = Intent(
                                        this@QRPaymentActivity,
                                        TransactionStatusActivity::class.java
                                    )
                                    intent.putExtra(
                                        "Transaction_Status_Activity_Type",
                                        TransactionStatusActivity.ActivityType.TransactionStatusActivityTypeError
                                    )
                                    intent.putExtra(
                                        "Transaction_Status_Title",
                                        resources.getString(R.string.PAYMENT_TRANS_STAT_UNSUCCESS_NAME)
                                    )
                                    intent.putExtra(
                                        "Transaction_Status_Error_Code",
                                        response.approval?.status?.getCode()?.toString()
                                    )
                                    intent.putExtra(
                                        "Transaction_Status_Error_Message",
                                        response.approval?.status?.getMessage()
                                    )
                                    // Extra status-check details (the session token as QR id,
                                    // From_Activity_Code 5037 and the check flag) are attached
                                    // only when the code string equals 8092.
                                    if (response.approval?.status?.getCode()
                                            ?.toString() == "8092"
                                    ) {
                                        intent.putExtra(
                                            "Transaction_Status_QR_Id",
                                            session.sessionToken
                                        )
                                        intent.putExtra(
                                            "From_Activity_Code", 5037
                                        )
                                        intent.putExtra("Payment_Should_Check_Status", true)
                                    }
                                    startNextActivity(5023, intent)
                                }

                                else -> {
                                    // If paused, restart the inquiry
                                    if (paused) {
                                        // Example: with qrInquiryTime 10 and qrInquiryInterval 3,
                                        // the first inquiry runs at 10 s. Its pending result finds
                                        // paused true and builds a 3 s timer, and each later
                                        // pending result restarts that same timer, so polls follow
                                        // every 3 s.
                                        startInquiryTimer(
                                            (if (qrInquiryInterval != null) qrInquiryInterval!!.toLong() else 0).toLong()
                                        )
                                    }
                                    // start() restarts whichever timer is current; without it
                                    // polling would stop after one inquiry.
                                    if (inquiryTimer != null) {
                                        inquiryTimer!!.start()
                                    }
                                }
                            }
                        }
                    }
                }

                override fun onServiceError(
                    serviceType: SSMobileCoreEnumType.ServiceType, exception: ReaderException
                ) {
                    // Any service error stops polling; what follows depends on the session's
                    // retryCount.
                    cancelTimers()
                    val sessionState = SessionState.getInstance()
                    val retryCount = sessionState.retryCount
                    // Any retryCount other than exactly 100, including null, opens the error
                    // screen with the exception's primary info and message. A value of 100 opens
                    // the receipt screen with sendReceiptPending set.
                    if (retryCount == null || retryCount != 100) {
                        // Stop and go to error screen
                        val intent = Intent(
                            this@QRPaymentActivity,
                            TransactionStatusActivity::class.java
                        )
                        intent.putExtra(
                            "Transaction_Status_Activity_Type",
                            TransactionStatusActivity.ActivityType.TransactionStatusActivityTypeError
                        )
                        intent.putExtra(
                            "Transaction_Status_Title",
                            resources.getString(R.string.PAYMENT_TRANS_STAT_UNSUCCESS_NAME)
                        )
                        intent.putExtra(
                            "Transaction_Status_Error_Code",
                            exception.getPrimaryInfo().toString()
                        )
                        intent.putExtra(
                            "Transaction_Status_Error_Message",
                            exception.message
                        )
                        // For primary info 8092 the error screen also gets the QR id, the payment
                        // mode reference and the flags that make it check status and report back
                        // with 5037.
                        if (exception.getPrimaryInfo()
                                .toString() == "8092"
                        ) {
                            intent.putExtra(
                                "Transaction_Status_QR_Id",
                                inquiry.qrId
                            )
                            intent.putExtra(
                                "From_Activity_Code", 5037
                            )
                            intent.putExtra("Payment_Should_Check_Status", true)
                            val session = sessionState.paymentSession
                            intent.putExtra(
                                "Transaction_Status_Payment_Mode_Id",
                                session?.reference
                            )
                        }
                        startNextActivity(5023, intent)
                    } else {
                        sendReceiptPending = true
                        startNextActivity(5014, null)
                    }
                }
            })
    }

    private fun setTimersPaused(paused: Boolean) {
        // Pausing only cancels. Unpausing cancels and then starts, which restarts both timers from
        // their full length. The fade on the QR fragment follows the same flag.
        if (paused) {
            cancelTimers()
        } else {
            cancelTimers()
            resumeTimers()
        }

        if (qrPaymentFragment != null) {
            qrPaymentFragment!!.setFadeVisible(paused)
        }
    }

    /**
     * The flag is ignored; every confirmation goes through a location lookup and a fresh QR start.
     */
    override fun onPaymentConfirmed(qrRequested: Boolean?) {
        onConfirmPayment()
    }

    private fun startNextActivity(requestCode: Int, intent: Intent?) {
        // Central launcher keyed by request code. Each child is started for result with the same
        // code, and unknown codes do nothing.
        when (requestCode) {
            5014 -> {
                val sendReceiptIntent = Intent(this, SendReceiptActivity::class.java)
                // Pending path: the receipt gets the transaction id, the push flag and the whole
                // QRStartVO. The flag is then cleared so a later call takes the other branch.
                if (sendReceiptPending == true) {
                    sendReceiptIntent.putExtra(
                        "Send_Receipt_Transaction_Id", transactionRequestId.toString()
                    )
                    sendReceiptIntent.putExtra(
                        "Send_Receipt_Activity_Type",
                        SendReceiptActivity.SendReceiptType.SendReceiptActivityTypePayment
                    )
                    sendReceiptIntent.putExtra("QR_PUSH_NOTIFICATION", true)
                    sendReceiptIntent.putExtra("QR_START_VO", qrStart)
                    sendReceiptPending = false
                } else {
                    // Normal path: the receipt gets the formatted authorised amount from the
                    // session's application result, plus the QR, RPP and payment mode ids.
                    sendReceiptIntent.putExtra(
                        "Send_Receipt_Activity_Type",
                        SendReceiptActivity.SendReceiptType.SendReceiptActivityTypePayment
                    )
                    val session = SessionState.getInstance()
                    val applicationResult = session.applicationResult
                    sendReceiptIntent.putExtra(
                        "Acknowledgement_Amount",
                        CoreUtil.formatAmount(applicationResult?.amountAuthorized)
                    )
                    sendReceiptIntent.putExtra("Acknowledgement_QR_Id", qrStart?.qrId)
                    sendReceiptIntent.putExtra("Acknowledgement_RPP_Id", qrStart?.rppId)
                    val paymentSession = session.paymentSession
                    sendReceiptIntent.putExtra(
                        "Acknowledgement_Payment_Mode_Id", paymentSession?.reference
                    )
                    sendReceiptIntent.putExtra("Send_Receipt_Transaction_Id", transactionRequestId.toString())
                    sendReceiptIntent.putExtra("QR_INQUIRY", true)
                }
                startActivityForResult(sendReceiptIntent, 5014)
            }

            5023 -> {
                val transactionStatusIntent =
                    Intent(this, TransactionStatusActivity::class.java)
                val bundle = intent?.extras
                // Only the extras of the passed intent are used; with a null intent or no extras,
                // nothing is launched.
                if (bundle != null) {
                    transactionStatusIntent.putExtras(bundle)
                    startActivityForResult(
                        transactionStatusIntent,
                        5023
                    )
                }
            }

            5015 -> {
                // The acknowledgement receives the formatted authorised amount, the payment mode
                // reference and the latest QR and RPP ids from qrStart.
                val intent = Intent(this, PaymentAcknowledgementActivity::class.java)
                if (Enums.AppFeature.SendReceiptAfterAcknowledgement.isSupported()) {
                    val session = SessionState.getInstance()
                    val applicationResult = session.applicationResult
                    intent.putExtra(
                        "Acknowledgement_Amount",
                        CoreUtil.formatAmount(applicationResult?.amountAuthorized)
                    )
                    val paymentSession = session.paymentSession
                    intent.putExtra(
                        "Acknowledgement_Payment_Mode_Id", paymentSession?.reference
                    )
                    intent.putExtra("Acknowledgement_QR_Id", qrStart?.qrId)
                    intent.putExtra("Acknowledgement_RPP_Id", qrStart?.rppId)
                } else {
                    val session = SessionState.getInstance()
                    val applicationResult = session.applicationResult
                    intent.putExtra(
                        "Acknowledgement_Amount",
                        CoreUtil.formatAmount(applicationResult?.amountAuthorized)
                    )
                    intent.putExtra("Acknowledgement_QR_Id", qrStart?.qrId)
                    intent.putExtra("Acknowledgement_RPP_Id", qrStart?.rppId)
                    val paymentSession = session.paymentSession
                    intent.putExtra(
                        "Acknowledgement_Payment_Mode_Id", paymentSession?.reference
                    )
                }
                startActivityForResult(intent, 5015)
            }

            5024 -> {
                val sdIntent = Intent(this, SalesDescriptionActivity::class.java)
                // putExtras(Intent) copies the extras of the intent built in onDescriptionChanged.
                if (intent != null) sdIntent.putExtras(intent)
                startActivityForResult(sdIntent, 5024)
            }

            else -> {}
        }
    }

    fun showFragment(fragmentType: FragmentType, animate: Boolean, backwards: Boolean) {
        // Recorded before the switch, so forwarding calls overwrite it; for example, entry with a
        // third-party request ends as FragmentQRPayment.
        currentFragment = fragmentType
        when (fragmentType) {
            FragmentType.FragmentQRPaymentConfirmation -> {
                super.setAppBarLeftButton(MPOSAppBaseActivity.AppBarLeftButton.BACK)
                // Reuses the existing confirmation fragment when setRebateInfo returns it, and
                // otherwise creates one; both paths get the amount formatted by CoreUtil.
                confirmationFragment = confirmationFragment?.setRebateInfo(CoreUtil.formatAmount(amount)) ?: PaymentConfirmationFragment.create(
                    CoreUtil.formatAmount(
                        amount
                    )
                )
                showFragmentWithAnimation(confirmationFragment!!, animate, backwards)
            }

            FragmentType.FragmentQRPaymentDataEntry -> {
                super.setAppBarLeftButton(MPOSAppBaseActivity.AppBarLeftButton.BACK)
                // With a third-party request the entry step is skipped and the third-party path
                // runs instead.
                if (SessionState.getInstance().thirdPartyRequest != null) {
                    showFragment(FragmentType.FragmentQRPaymentThirdParty, animate, false)
                } else {
                    dataEntryFragment = dataEntryFragment ?: PaymentEntryFragment.create()
                    showFragmentWithAnimation(dataEntryFragment!!, animate, backwards)
                }
            }

            FragmentType.FragmentQRPayment -> {
                super.setAppBarLeftButton(MPOSAppBaseActivity.AppBarLeftButton.BACK)

                // Use an existing one if available
                qrPaymentFragment =
                    qrPaymentFragment?.applyQrStart(qrStart) ?: QRPaymentFragment.newInstance(qrStart)

                showFragmentWithAnimation(qrPaymentFragment!!, animate, backwards)
            }

            FragmentType.FragmentQRPaymentThirdParty -> {
                super.setAppBarLeftButton(MPOSAppBaseActivity.AppBarLeftButton.BACK)
                // Third party integration: use the QR start data already held by the session
                val session = SessionState.getInstance()
                val request = session.thirdPartyRequest
                // The amount comes from the third-party request, or "0" when absent. qrStart must
                // already be in the session, since the !! on it throws otherwise. The timers start
                // before the QR step is shown.
                amount = request?.getAmount() ?: "0"
                session.mobileNumber = amount
                qrStart = session.qrStart
                applyQrStart(qrStart!!)
                startTimers()

                // Shown without animation. currentFragment ends as FragmentQRPayment, so back
                // presses use the confirmation dialog.
                showFragment(FragmentType.FragmentQRPayment, false, false)
            }
        }
    }

    private fun applyQrStart(qrStart: QRStartVO) {
        // Copies the timing values that startTimers reads, so it must run before startTimers for
        // each new code. It also writes the request id, as a string, into the session's
        // countryCode.
        qrExpireTime = qrStart.qrExpireTime
        qrInquiryTime = qrStart.qrInquiryTime
        qrInquiryInterval = qrStart.qrInquiryInterval
        transactionRequestId = qrStart.transactionRequestID
        SessionState.getInstance().countryCode = transactionRequestId.toString()
    }

    private fun requestQrCode(overrideShow: Boolean) {
        // The loading view is dismissed on the success path and on the error path.
        LoadingViewDialog.show(this, R.style.Animation_Fade_In)
        val start = QRStartVO()

        // Fill out start
        val session = SessionState.getInstance()
        val paymentSession = session.paymentSession
        start.paymentModeId = paymentSession?.reference
        start.amount = amount
        // In third-party flows the description is taken from the session's address field,
        // replacing any value set locally.
        if (ThirdPartyIntegrationManager.hasRequest()) salesDescription = SessionState.getInstance().address
        start.itemDesc = salesDescription
        start.datetime = System.currentTimeMillis().toString()

        // Location
        start.latitude = SSMPOSApp.getLocationProvider().getLatitude()
        start.longitude = SSMPOSApp.getLocationProvider().getLongitude()
        start.altitude = SSMPOSApp.getLocationProvider().getAltitude()
        if (ThirdPartyIntegrationManager.hasRequest()) {
            val request = SessionState.getInstance().thirdPartyRequest
            start.referenceNo = request?.getReferenceNo()
        }

        QrPaymentManager.getInstance()
            .sendQRStart(this, start, object : ServiceErrorHandler.ServiceListener {
                override fun onServiceResult(
                    serviceType: SSMobileCoreEnumType.ServiceType, responseObject: Any
                ) {
                    // The response replaces qrStart and its timing values before the trace starts
                    // and the timers are rebuilt.
                    qrStart = responseObject as QRStartVO
                    applyQrStart(qrStart!!)
                    // The trace's QR Type attribute is derived from the payment mode reference, or
                    // from an empty string when there is none.
                    qrTrace = FirebasePerformance.getInstance().newTrace("QR Transaction Time")
                    if (qrTrace != null) {
                        val paymentSession = SessionState.getInstance().paymentSession
                        val paymentModeId = paymentSession?.reference ?: ""
                        qrTrace!!.putAttribute(
                            "QR Type",
                            SSMobileCoreEnumType.QRType.fromPaymentModeId(paymentModeId).qrType
                        )
                    }

                    // Start the trace
                    qrTrace?.start()

                    // A first request shows the QR step; a share request updates the existing
                    // fragment in place and clears the fade. In both cases startTimers then
                    // rebuilds both timers from the new values.
                    if (!(overrideShow)) showFragment(
                        FragmentType.FragmentQRPayment, false, false
                    ) else {
                        if (qrPaymentFragment != null) {
                            qrPaymentFragment!!.showQr(qrStart?.barcodeData, qrStart?.qrId)
                        }
                        setTimersPaused(false)
                    }
                    startTimers()
                    LoadingViewDialog.dismiss()
                }

                override fun onServiceError(
                    serviceType: SSMobileCoreEnumType.ServiceType, exception: ReaderException
                ) {
                    LoadingViewDialog.dismiss()
                    // Only business errors are reported. Other error types just close the loading
                    // view and leave the current step unchanged.
                    if (exception.errorType ==
                        ErrorType.SSErrorTypeBusiness) {
                        // If an integration flow, send back the error
                        if (ThirdPartyIntegrationManager.hasRequest()) {
                            LoadingViewDialog.dismiss()
                            ThirdPartyIntegrationManager.sendStatus(
                                exception.getPrimaryInfo(), exception.message
                            )
                        } else {
                            AlertDialogManager.show3(
                                SSMPOSApp.getActiveContext(),
                                null,
                                AlertDialogType.AlertDialogTypeNoAction,
                                0,
                                resources.getString(R.string.app_name),
                                exception.message,
                                resources.getString(R.string.ALERT_BTN_OK),
                                null
                            )
                        }
                    }
                }
            })
    }

    public override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Branches on resultCode, so a child must finish with 5024 or 5037 as its result code for
        // anything to happen here.
        when (resultCode) {
            5024 -> {
                // Result from getting a sales description, set it
                if (data != null) {
                    var value = data.getStringExtra("Payment_Sales_Description")
                    // A blank description resets the fragment to the hint and stores null, so the
                    // QR request sends no description.
                    if (value != null && value.trim().length > 0) {
                        if (dataEntryFragment != null) {
                            dataEntryFragment!!.setDescription(value)
                        }
                    } else {
                        if (dataEntryFragment != null) {
                            dataEntryFragment!!.setDescription(getString(R.string.PAYMENT_SALES_DESCRIPTION_HINT))
                        }
                        value = null
                    }
                    salesDescription = value
                }
            }

            // A result of 5037 restarts the flow at amount entry, animated forwards.
            5037 -> showFragment(FragmentType.FragmentQRPaymentDataEntry, true, false)
            else -> {}
        }
    }

    public override fun resolveIntent(): Intent? {
        // Only handle a session result that belongs to the current QR code
        val sessionState = SessionState.getInstance()
        // Acts only when the session's referenceId equals the current qrId.
        if (sessionState.referenceId == qrStart?.qrId) {
            val retryCount = sessionState.retryCount
            // Same split as the inquiry error path. Any retryCount other than 100 opens the error
            // screen, here with retryCount as the code and requestId as the message; 100 opens the
            // receipt screen in pending mode.
            if (retryCount == null || retryCount != 100) {
                // Stop and go to error screen
                cancelTimers()
                val intent = Intent(this, TransactionStatusActivity::class.java)
                intent.putExtra(
                    "Transaction_Status_Activity_Type",
                    TransactionStatusActivity.ActivityType.TransactionStatusActivityTypeError
                )
                intent.putExtra(
                    "Transaction_Status_Title",
                    resources.getString(R.string.PAYMENT_TRANS_STAT_UNSUCCESS_NAME)
                )
                intent.putExtra(
                    "Transaction_Status_Error_Code",
                    sessionState.retryCount.toString()
                )
                intent.putExtra(
                    "Transaction_Status_Error_Message",
                    sessionState.requestId
                )

                startNextActivity(5023, intent)
            } else {
                cancelTimers()
                sendReceiptPending = true
                startNextActivity(5014, null)
            }
        }
        // Always returns null; the work is done through the launched activities.
        return null
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        super.setAppBarLeftButton(MPOSAppBaseActivity.AppBarLeftButton.BACK)

        val intent = getIntent().extras
        // getInt returns 0 when the key is missing, and navigateBack then treats the activity as
        // serving a third-party caller.
        if (intent != null) fromActivityCode = intent.getInt("From_Activity_Code")
        // Register as navigation delegate
        val root = ViewControlManager
        // Registered so that app-level back navigation reaches navigateBack.
        root.setNavigationDelegate(this)

        // Show first fragment for this without animation first time
        showFragment(FragmentType.FragmentQRPaymentDataEntry, false, false)
    }

    public override fun onResume() {
        super.onResume()

        // Set Root Module Type
        val root = ViewControlManager
        // Set again on every resume, together with the root module type, so the delegate points
        // back here after a child activity returns.
        root.setNavigationDelegate(this)
        root.rootModuleType = ViewControlManager.RootModuleType.SSMPOSRootModuleTypeQRPayment

        SSMPOSApp.updateTapToPayEnabled(true)
    }

    override fun onSurchargeRateClicked() {
        TODO("Not yet implemented")
    }
}
