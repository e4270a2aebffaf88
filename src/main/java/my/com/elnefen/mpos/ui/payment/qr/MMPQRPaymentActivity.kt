/*
 * Runs a QR sale from amount entry to its result. It swaps fragments through showFragment, then
 * either asks the backend for a QR to display and polls its status with two countdown timers, or
 * sends a customer QR read by the camera. The outcome goes to the receipt, acknowledgement or
 * error screen through launchNextActivity. A scanned coupon is validated first and kept in
 * SessionState.braneliaCoupon, which later inserts a survey before the final screen. fragmentType,
 * qrStartVO, amount and the timers are shared across the steps, SessionState carries ids to the
 * next activities, and dialog answers return through onButtonClick by request code.
 */
package my.com.elnefen.mpos.ui.payment.qr

import android.content.DialogInterface
import android.content.Intent
import android.media.ToneGenerator
import android.os.Bundle
import android.os.CountDownTimer
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import app.attestation.CoreUtil
import app.attestation.PaymentState
import app.auth2.CouponRequestManager
import app.auth2.PaymentController
import app.auth2.QrPaymentManager
import app.auth2.ServiceErrorHandler
import app.auth2.SessionState
import app.codec.TextUtil
import com.baiduri.tap2pay.R
import com.google.firebase.perf.FirebasePerformance
import com.google.firebase.perf.metrics.Trace
import app.config2.UserSession
import app.ui.dialog.AlertDialogManager
import app.ui.dialog.AlertDialogType
import error.ErrorType
import error.ReaderException
import mpos.model.MPOSIdentifier
import app.loadingview.LoadingViewDialog
import my.com.elnefen.SSMobileMPOSCore.common.SSMobileCoreEnumType.PaymentMethodType
import my.com.elnefen.SSMobileMPOSCore.common.SSMobileCoreEnumType.PaymentModeType
import my.com.elnefen.SSMobileMPOSCore.common.SSMobileCoreEnumType.QRMode
import my.com.elnefen.SSMobileMPOSCore.common.SSMobileCoreEnumType.QRType
import my.com.elnefen.SSMobileMPOSCore.common.SSMobileCoreEnumType.QrInquiryType
import my.com.elnefen.SSMobileMPOSCore.common.SSMobileCoreEnumType.ServiceType
import my.com.elnefen.mpos.SSMPOSApp
import my.com.elnefen.mpos.common.Enums
import my.com.elnefen.mpos.model.vo.CouponReleaseServiceVO
import my.com.elnefen.mpos.model.vo.CouponReleaseVO
import my.com.elnefen.mpos.model.vo.CouponValidateServiceVO
import my.com.elnefen.mpos.model.vo.CouponValidateVO
import my.com.elnefen.mpos.model.vo.InstantRebateVO
import my.com.elnefen.mpos.model.vo.QRInquiryVO
import my.com.elnefen.mpos.model.vo.QRScanVO
import my.com.elnefen.mpos.model.vo.QRStartVO
import my.com.elnefen.mpos.model.vo.BraneliaCouponVO
import my.com.elnefen.mpos.ui.acknowledgement.PaymentAcknowledgementActivity
import my.com.elnefen.mpos.ui.base.MPOSAppBaseActivity
import my.com.elnefen.mpos.ui.base.MPOSAppBaseActivity.AppBarLeftButton
import my.com.elnefen.mpos.ui.payment.SalesDescriptionActivity
import my.com.elnefen.mpos.ui.payment.TransactionStatusActivity
import my.com.elnefen.mpos.ui.sendReceipt.SendReceiptActivity
import app.navigation.ThirdPartyIntegrationManager
import app.navigation.ViewControlManager
import app.payment.PaymentConfirmationFragment
import app.payment.PaymentEntryFragment
import app.payment.ThirdPartyPaymentFragment
import app.pin.AuthenticationFragment
import app.qrpayment.QRPaymentFragment
import app.refund.qrscan.ScanQrFragment
import app.setup.AppInitializer
import app.setup.PaymentSelection
import app.branelia.ui.PaymentSurveyFragment
import app.branelia.ui.ScanCouponCodeFragment
import java.util.concurrent.TimeUnit

/**
 * Acts as the listener of the fragments it hosts, so their callbacks (amount confirmed, payment
 * confirmed, QR or coupon scanned, refresh, share) land in this class and move the flow on. It is
 * also the ViewControlManager navigation delegate, registered in onCreate and again in onResume,
 * so back requests reach navigateBack.
 */
class MMPQRPaymentActivity : MPOSAppBaseActivity(),
        PaymentEntryFragment.PaymentEntryListener, PaymentConfirmationFragment.Listener, QRPaymentFragment.QRPaymentListener,
        ViewControlManager.NavigationDelegate, ThirdPartyPaymentFragment.ThirdPartyFragmentListener,
        ScanCouponCodeFragment.ScanListener, ScanQrFragment.ScanQrListener {
    /**
     * Screens that showFragment can switch to. fragmentType stores the current one, and
     * navigateBack, launchNextActivity, onPauseActivity and onResumeActivity branch on it.
     * FragmentQRPaymentThirdParty displays nothing itself: its branch in showFragment picks the
     * scanner or the QR screen.
     */
    enum class FragmentType {
        FragmentQRPaymentDataEntry, FragmentQRPaymentConfirmation, FragmentQRPayment,
        FragmentQRPaymentThirdParty, FragmentQRScanCouponCode, FragmentQRCouponConfirmation,
        FragmentQRAuthentication, FragmentQRCouponSurvey, FragmentQRScan
    }

    /**
     * Current screen, as last set by showFragment or showAuthenticationFragment; null until
     * onCreate shows data entry. The third-party redirect in showFragment overwrites it, so after
     * a third-party start it reads FragmentQRScan or FragmentQRPayment rather than data entry.
     */
    private var fragmentType: FragmentType? = null
    /**
     * Created on the first show of amount entry and reused on later visits so the screen keeps its
     * state; onActivityResult also passes it the edited sales description.
     */
    private var paymentDataEntryFragment: PaymentEntryFragment? = null
    /**
     * Shared by the two confirmation screens: FragmentQRPaymentConfirmation updates an existing
     * instance through setRebateInfo, while FragmentQRCouponConfirmation replaces it with a new
     * one each time.
     */
    private var confirmationFragment: PaymentConfirmationFragment? = null
    /**
     * Fragment that shows the generated QR. Later shows reuse it through applyQrStart, the expiry
     * timer asks it to show action buttons, and setQrTimersPaused toggles its fade.
     */
    private var qrPresenter: QRPaymentFragment? = null
    /**
     * Scanner fragment, rebuilt on each FragmentQRScan show with the current formatted amount and
     * camera.
     */
    private var qrScanPresenter: ScanQrFragment? = null
    private var thirdPartyFragment: ThirdPartyPaymentFragment? = null
    /**
     * Coupon scanner, rebuilt on each FragmentQRScanCouponCode show; its results arrive in
     * onCouponCodeScanned.
     */
    private var scanCouponPresenter: ScanCouponCodeFragment? = null
    /**
     * Survey shown by launchNextActivity before the final screen of a sale that holds a coupon;
     * rebuilt each time.
     */
    private var couponSurveyPresenter: PaymentSurveyFragment? = null
    /**
     * Created once in onCreate and reused for progress during coupon validation;
     * showAuthenticationFragment casts it to Fragment, so that method must not run before
     * onCreate.
     */
    private var authenticationFragment: AuthenticationFragment? = null
    /**
     * Rebate breakdown copied from a start or scan response whose type is
     * "BRANELIA_INSTANT_REBATE". requestQrPayment and submitQrScan read its amountNet through !!,
     * so it must be set before onPaymentConfirmed leads to either of them.
     */
    private var instantRebate: InstantRebateVO? = null
    /**
     * One-shot countdown of resendSeconds whose onFinish sends one status inquiry. inquireQrStatus
     * builds and starts a new one while the result is still pending, and that is what makes the
     * polling repeat.
     */
    private var pollTimer: CountDownTimer? = null
    /**
     * Countdown of qrExpirySeconds. When it finishes it sets inquiryExpired and shows the QR
     * screen's action buttons, after which a pending result no longer schedules another poll.
     */
    private var qrExpiryTimer: CountDownTimer? = null
    /**
     * Copied from the start response by applyQrStart, together with qrInquiryTime and
     * qrInquiryInterval. The timers in this class take their lengths from resendSeconds and
     * qrExpirySeconds instead.
     */
    private var qrExpireTime: Int? = 0
    /**
     * Last start response. Inquiries read traceNo, qrId and transactionRequestID from it.
     * Approvals overwrite its qrId with the id handed to the next screens, and submitQrScanBarcode
     * replaces it with a new object carrying only qrId.
     */
    private var qrStartVO: QRStartVO? = null
    /**
     * Sales description sent with start and scan requests. It is set from the
     * SalesDescriptionActivity result and is null when that text was blank.
     */
    private var itemDesc: String? = null
    /**
     * Amount as a string in hundredths, e.g. "1250" is shown as 12.50 after showFragment divides
     * it by 100, so it must parse as a number there. A coupon's finalAmount replaces it in
     * onConfirmPayment, and a third-party request replaces it with its own amount.
     */
    private var amount = "0"
    /**
     * True once the expiry timer has finished; startQrTimers and resumeQrTimers clear it. While it
     * is true, a pending inquiry result and the "No" answer of the cancel dialog leave polling
     * stopped.
     */
    private var inquiryExpired = false
    /**
     * Created on the first scan in onQrScanned, reused for later scans and released in onDestroy.
     */
    private var toneGenerator: ToneGenerator? = null
    private var qrInquiryTime: Int? = 0
    private var qrInquiryInterval: Int? = 0
    /**
     * Set by startQrTimers and cleared by startInquiryTimer. The "No" answer of the cancel dialog
     * rebuilds the poll timer only while this is still true, that is, before any pending result
     * has re-armed polling.
     */
    private var pollingActive = false
    /**
     * Marks a result that is to arrive by push instead of by inquiry. It is set on an error while
     * retryCount equals 100, and in resolveIntent. launchNextActivity(5014) then builds the push
     * variant of the receipt intent and resets it; null is treated like false.
     */
    private var qrPushPending: Boolean? = null
    /**
     * Receipt number from the approval of an inquiry, passed to the receipt and acknowledgement
     * screens; the scan approvals do not set it.
     */
    private var receiptNumber: String? = null
    /**
     * Read from the launching intent's "From_Activity_Code" extra, 0 when absent. On the
     * third-party screen a non-zero value makes back finish the activity, while zero sends a
     * cancelled status to the third party instead.
     */
    private var fromActivityCode = 0
    /**
     * Firebase Performance trace created and started when a QR start response arrives. It is
     * stopped when an approval comes from the timed inquiry or from resolveIntent, so it spans the
     * time from QR issue to approval.
     */
    private var perfTrace: Trace? = null
    /**
     * Camera handed to ScanQrFragment; the back camera by default.
     */
    private var cameraFacing:Int? = Enums.CameraSource.CameraFacingBack.value
    /**
     * Set in restricted open sessions when no coupon code is held. It adds
     * isRequirePaymentValidation to start and scan requests and switches the confirmation screen
     * to the variant without a back button. Amount entry, back navigation, the cancel answer and
     * the error screen clear it.
     */
    private var requirePaymentValidation = false
    /**
     * Transaction request id from an instant-rebate response, sent back with the follow-up
     * request. requestQrPayment converts it with toInt(), so it must hold digits.
     */
    private var transactionRequestId: String? = null
    /**
     * Numeric transaction request id from the start or scan response. launchNextActivity passes it
     * on as a string, which reads "null" when it is unset.
     */
    private var transactionRequestNo: Int? = 0
    /**
     * Seconds between polls, 3 by default. With the 60 s of qrExpirySeconds the timers allow at
     * most about 20 timed inquiries per QR, and fewer in practice, since each new wait begins only
     * after the previous response arrives.
     */
    private var resendSeconds: Int? = 3
    private var qrExpirySeconds: Int ? = 60
    /**
     * Mirrors isSendReceipt of the latest response and is copied to
     * SessionState.fingerprintEnabled each time. It helps decide between the receipt screen (5014)
     * and the acknowledgement screen (5015).
     */
    private var sendReceiptEnabled = false
    private var couponValidated: Boolean? = false
    /**
     * True while a coupon validation is running. onCouponCodeScanned ignores scans while it is
     * set, showAuthenticationFragment picks the coupon texts from it, and both validation
     * callbacks clear it.
     */
    private var couponAuthPending: Boolean? = false
    /**
     * Request code held back while the coupon survey is shown; showReceiptScreen replays it. It
     * starts at 5014, and launchNextActivity overwrites it with 5014 or 5015.
     */
    private var surveyNextCode = 5014
    /**
     * Tick length of both countdowns. Their onTick handlers do nothing, so only the total duration
     * matters.
     */
    private val pollIntervalMillis: Long = 1000
    /**
     * Registered as a field because the Activity Result API requires registration before the
     * activity is started. The callback only reports the user's answer in a toast.
     */
    private val permissionLauncher: ActivityResultLauncher<String> =
            registerForActivityResult(
                    ActivityResultContracts.RequestPermission()
            ) { isGranted: Boolean ->
                if (isGranted) {
                    Toast.makeText(
                            this,
                            "Notifications permission granted",
                            Toast.LENGTH_SHORT
                    ).show()
                } else {
                    Toast.makeText(
                            this, "FCM can't post notifications without POST_NOTIFICATIONS" +
                            " permission",
                            Toast.LENGTH_LONG
                    ).show()
                }
            }



    /**
     * Handles dialog answers, matched by the request code that each show3 call passed. The codes
     * handled here are 1038 and 1050 from coupon validation, and 1031 from the cancel dialog.
     */
    override fun onButtonClick(replyCode: Int, requestCode: Int) {
        super.onButtonClick(replyCode, requestCode)
        // 1038 follows a business error or an unsupported QR type during coupon validation, and
        // 1050 any other validation error. Both release the coupon, switch the session back to QR
        // one-time payment (validation may have switched it to coupon payment) and show the
        // confirmation screen again.
        if (requestCode == 1038) {
            releaseCoupon()
            SessionState.getInstance().paymentSession?.paymentMethodType = PaymentMethodType.PaymentMethodTypeQRPayment
            SessionState.getInstance().paymentSession?.paymentModeType = PaymentModeType.PaymentModeTypeQROneTimePayment
            showFragment(FragmentType.FragmentQRPaymentConfirmation, true, true)
        } else if (requestCode == 1050) {
            releaseCoupon()
            SessionState.getInstance().paymentSession?.paymentMethodType = PaymentMethodType.PaymentMethodTypeQRPayment
            SessionState.getInstance().paymentSession?.paymentModeType = PaymentModeType.PaymentModeTypeQROneTimePayment
            showFragment(FragmentType.FragmentQRPaymentConfirmation, true, true)
        } else if (requestCode == 1031) {
            requirePaymentValidation = false
            if (replyCode == DialogInterface.BUTTON_NEGATIVE) {
                // Cancel path: give back any held coupon, stop both timers and start the
                // background check of failed payments before leaving the QR.
                if (!SessionState.getInstance().braneliaCoupon?.couponCode.isNullOrEmpty()) {
                    releaseCoupon()
                }
                cancelQrTimers()

                PaymentController.getInstance().checkFailedPaymentInBackground(this)
                // A third-party caller receives a cancelled status with code "0"; otherwise the
                // flow goes back to amount entry.
                if (ThirdPartyIntegrationManager.hasRequest()) {
                    ThirdPartyIntegrationManager.sendStatus("0",
                            this.resources
                                    .getString(R.string.ALERT_THIRD_PARTY_APP_STATUS_MESSAGE_CANCELLED))
                } else {
                    showFragment(FragmentType.FragmentQRPaymentDataEntry, true, true)
                }
            } else {
                // "No" path: polling resumes only if the QR has not expired. While pollingActive
                // still holds, a fresh poll timer is built first; start() then runs the poll timer
                // again from its full resendSeconds.
                if (!inquiryExpired) {
                    if (pollingActive) {
                        startInquiryTimer(resendSeconds?.toLong() ?: 0L)
                    }
                    pollTimer?.start()
                }
            }
        }
    }

    /**
     * Empty scans are dropped, and a second scan during validation is ignored. The coupon is
     * stored in SessionState before the request so that error handling and releaseCoupon can read
     * its code.
     */
    override fun onCouponCodeScanned(qrCodeData: String) {
        if (qrCodeData.isEmpty()) {
            return
        }
        if (couponAuthPending != true) {
            couponAuthPending = true
            showFragment(FragmentType.FragmentQRAuthentication, true)
            val coupon = BraneliaCouponVO()
            coupon.couponCode = qrCodeData
            SessionState.getInstance().braneliaCoupon = coupon
            validateCoupon(qrCodeData)
        }
    }

    /**
     * Continues once a location is available. The validation flag set below is read by
     * requestQrStart and submitQrScanBarcode, so it must be decided before either request is
     * built.
     */
    private fun navigateToNextStep() {
        // in a restricted open session without a coupon, the payment has to be validated
        if (UserSession.instance.isOpenSession()) {
            if (SessionState.getInstance().braneliaCoupon?.couponCode.isNullOrEmpty() &&
                UserSession.instance.isRestricted) {
                requirePaymentValidation = true
            }
        }
        // Scan mode lets the merchant read the customer's QR. Otherwise the backend is asked for a
        // QR to display, with false meaning the first QR of the sale rather than a refresh.
        if (SessionState.getInstance().paymentSession?.qrMode == QRMode.QRModeScan) {
            showFragment(FragmentType.FragmentQRScan, true)
        } else {
            requestQrStart(false)
        }
    }

    /**
     * Runs a manual status inquiry with a loading dialog instead of waiting for the next timed
     * poll.
     */
    override fun onCancelRequested() {
        requestQrInquiry()
    }

    /**
     * Replaces the poll timer without starting it; callers call start() themselves. With 0 seconds
     * the old timer is cancelled and pollTimer stays null, so the following pollTimer?.start()
     * does nothing and polling stops. Clearing pollingActive keeps onButtonClick from rebuilding
     * the timer a second time.
     */
    private fun startInquiryTimer(resendSeconds: Long) {
        if (pollTimer != null) {
            pollTimer?.cancel()
            pollTimer = null
        }
        if (resendSeconds > 0) {
            pollTimer = object : CountDownTimer(TimeUnit.SECONDS.toMillis(resendSeconds),
                pollIntervalMillis
            ) {
                override fun onTick(millisUntilFinished: Long) = Unit

                override fun onFinish() {
                    inquireQrStatus()
                }
            }
            pollingActive = false
        }

    }

    /**
     * Routes this listener callback to the same cancel confirmation dialog as a refresh request.
     */
    override fun onCancel3() {
        onRefreshRequested()
    }

    /**
     * The timers are stopped before the base class completes, so no inquiry fires after the flow
     * has ended.
     */
    override fun onCompleted() {
        cancelQrTimers()
        super.onCompleted()
    }

    /**
     * Starts a new polling cycle for the current QR. Both timers are rebuilt from scratch so that
     * the countdown of an earlier QR cannot fire for the new one. With the defaults, the first
     * inquiry goes out after 3 s and the expiry fires at 60 s.
     */
    private fun startQrTimers() {
        pollingActive = true
        inquiryExpired = false
        if (qrExpiryTimer != null) {
            qrExpiryTimer?.cancel()
            qrExpiryTimer = null
        }

        // expiry timer: when it runs out, polling stops and the action buttons are shown
        val expiryMillis = TimeUnit.SECONDS.toMillis(qrExpirySeconds!!.toLong())
        qrExpiryTimer = object : CountDownTimer(expiryMillis, pollIntervalMillis) {
            override fun onTick(millisUntilFinished: Long) {}

            override fun onFinish() {
                inquiryExpired = true
                qrPresenter?.showActionButtons()
            }
        }
        // polling timer: start now and reuse for each cycle
        if (pollTimer != null) {
            pollTimer?.cancel()
            pollTimer = null
        }
        // resendSeconds and qrExpirySeconds hold non-null defaults that no code in this class
        // reassigns, which the !! relies on.
        val pollMillis = TimeUnit.SECONDS.toMillis(resendSeconds!!.toLong())
        pollTimer = object : CountDownTimer(pollMillis, pollIntervalMillis) {
            override fun onTick(millisUntilFinished: Long) {}
            override fun onFinish() { inquireQrStatus() }
        }
        // The poll timer starts first. The expiry timer runs alongside and stops further polls
        // only through inquiryExpired; it does not cancel a poll that is already counting down.
        pollTimer!!.start()
        qrExpiryTimer?.start()
    }

    /**
     * Tells whether the validated coupon fits this sale's payment mode: true when any entry of the
     * coupon's qrTypeList equals the braneliaQrType of the QRType resolved from the session's
     * reference. Example: the list ["A", "B"] and a mode whose braneliaQrType is "B" gives true;
     * an empty list gives false.
     */
    private fun hasSupportedQrType(): Boolean {
        val qrTypeList = SessionState.getInstance().braneliaCoupon?.qrTypeList ?: listOf("")
        val qrType = QRType.fromPaymentModeId(SessionState.getInstance().paymentSession?.reference)
        for (type in qrTypeList) {
            if (type == qrType.braneliaQrType) {
                return true
            }
        }
        return false
    }

    override fun navigateBack() {
        // Back behaviour depends on the current screen. On the QR and scanner screens it asks for
        // confirmation through dialog 1031, and the timers keep running until the answer arrives
        // in onButtonClick.
        when (fragmentType) {
            FragmentType.FragmentQRPayment, FragmentType.FragmentQRScan -> {
                AlertDialogManager.show3(
                        SSMPOSApp.getActiveContext(),
                        this,
                        AlertDialogType.AlertDialogTypeTwoButtonsTwoActions,
                        1031,
                        resources.getString(R.string.app_name), // title
                        SSMPOSApp.getActiveContext().getString(R.string.ALERT_PAYMENT_CANCEL_TRANSACTION_MSG),
                        SSMPOSApp.getActiveContext().getString(R.string.ALERT_BTN_NO), // positive
                        SSMPOSApp.getActiveContext().getString(R.string.ALERT_BTN_YES) // negative
                )
            }
            // From amount entry, back discards the session fields and closes the activity.
            FragmentType.FragmentQRPaymentDataEntry -> {
                SessionState.resetFields()
                finish()
            }
            FragmentType.FragmentQRPaymentThirdParty -> {
                if (fromActivityCode != 0)
                    finish()
                else {
                    ThirdPartyIntegrationManager.sendStatus("0", this.resources
                            .getString(R.string.ALERT_THIRD_PARTY_APP_STATUS_MESSAGE_CANCELLED))
                }
            }
            // Back from the coupon scanner returns to coupon confirmation. Back from coupon
            // confirmation releases a held coupon and restores QR payment before returning to
            // amount entry.
            FragmentType.FragmentQRScanCouponCode -> {
                showFragment(FragmentType.FragmentQRCouponConfirmation, true, true)
            }
            FragmentType.FragmentQRCouponConfirmation -> {
                if (!SessionState.getInstance().braneliaCoupon?.couponCode.isNullOrEmpty()) {
                    releaseCoupon()
                }
                SessionState.getInstance().paymentSession?.paymentMethodType = PaymentMethodType.PaymentMethodTypeQRPayment
                couponValidated = false
                showFragment(FragmentType.FragmentQRPaymentDataEntry, true, true)
            }
            else -> {
                // Any other screen, such as payment confirmation or authentication, goes back to
                // amount entry and drops the validation requirement.
                requirePaymentValidation = false
                showFragment(FragmentType.FragmentQRPaymentDataEntry, true, true)
            }
        }
    }

    /**
     * Starts the background check of failed payments, except when the configured application
     * identifier equals the HLB identifier code. It runs when the activity pauses on the QR
     * screen.
     */
    private fun clearQrSession() {
        if (AppInitializer.configuration2.applicationIdentifier != MPOSIdentifier.MPOSIdentifierHLB.code) {
            PaymentController.getInstance().checkFailedPaymentInBackground(this)
        }
    }

    /**
     * Asks the backend to release the coupon held in SessionState, using its code and the
     * transaction id from validation. Both callbacks are empty, so the outcome is not awaited and
     * failures go unreported. The code may be null here, since a validation error clears it.
     */
    private fun releaseCoupon() {
        val couponReleaseRequestVO = CouponReleaseServiceVO()
        val couponReleaseVO = CouponReleaseVO()

        couponReleaseVO.couponCode = SessionState.getInstance().braneliaCoupon?.couponCode
        couponReleaseVO.terminalAccountId = UserSession.instance.userId
        couponReleaseVO.partnerCode = UserSession.instance.reportKey
        couponReleaseVO.transactionId = SessionState.getInstance().braneliaCoupon?.couponTransactionId
        couponReleaseRequestVO.couponReleaseVO = couponReleaseVO

        CouponRequestManager.getInstance().requestCouponRelease(SSMPOSApp.getActiveContext(),
                couponReleaseRequestVO, object : ServiceErrorHandler.ServiceListener {
            override fun onServiceError(serviceType: ServiceType, error: ReaderException) {}

            override fun onServiceResult(serviceType: ServiceType, responseObject: Any) {}
        })
    }

    /**
     * Validates a coupon code against the current amount. On success the response fills
     * SessionState.braneliaCoupon and the flow moves to coupon confirmation. On failure the code
     * is cleared and a dialog is shown whose answer (1038 or 1050) returns to payment
     * confirmation.
     */
    private fun validateCoupon(couponCode: String) {
        val couponValidateRequestVO = CouponValidateServiceVO()
        val couponValidateVO = CouponValidateVO()

        couponValidateVO.couponCode = couponCode
        couponValidateVO.amount = amount
        couponValidateVO.partnerCode = UserSession.instance.reportKey
        couponValidateVO.currencyCode = "458"
        couponValidateVO.terminalAccountId = UserSession.instance.userId
        couponValidateRequestVO.couponValidateVO = couponValidateVO

        CouponRequestManager.getInstance().requestCouponValidate(SSMPOSApp.getActiveContext(),
                couponValidateRequestVO, object: ServiceErrorHandler.ServiceListener {
            // Error path: end the pending state and the progress first, so a new scan or
            // confirmation is accepted, then drop the code so later steps treat the sale as one
            // without a coupon.
            override fun onServiceError(serviceType: ServiceType, error: ReaderException) {

                    couponAuthPending = false
                    dismissAuthenticationDialog()
                    SessionState.getInstance().braneliaCoupon?.couponCode = null

                    // Business errors and other errors show the same message dialog but with
                    // different request codes; onButtonClick handles both alike.
                    if (error.errorType == ErrorType.SSErrorTypeBusiness) {
                        AlertDialogManager.show3(
                                SSMPOSApp.getActiveContext(),
                                this@MMPQRPaymentActivity,
                                AlertDialogType.AlertDialogTypeSingleAction,
                                1038,
                                resources.getString(R.string.app_name),
                                error.message,
                                resources.getString(R.string.ALERT_BTN_OK),
                                null
                        )
                    } else {
                        AlertDialogManager.show3(
                                SSMPOSApp.getActiveContext(),
                                this@MMPQRPaymentActivity,
                                AlertDialogType.AlertDialogTypeSingleAction,
                                1050,
                                resources.getString(R.string.app_name),
                                error.message,
                                resources.getString(R.string.ALERT_BTN_OK),
                                null
                        )
                    }
            }

            // Copies the validation response into the session coupon. paymentOptions and
            // qrTypeList go through !!, so the response must carry both.
            override fun onServiceResult(serviceType: ServiceType, responseObject: Any) {
                val vo = responseObject as CouponValidateServiceVO

                SessionState.getInstance().braneliaCoupon?.finalAmount = vo.couponValidateVO?.netAmount
                SessionState.getInstance().braneliaCoupon?.couponTransactionId = vo.couponValidateVO?.transactionId
                SessionState.getInstance().braneliaCoupon?.phone = vo.couponValidateVO?.phone
                SessionState.getInstance().braneliaCoupon?.email = vo.couponValidateVO?.email
                SessionState.getInstance().braneliaCoupon?.couponType = vo.couponValidateVO?.couponType
                SessionState.getInstance().braneliaCoupon?.paymentOptions = vo.couponValidateVO?.paymentOptions!!.filterNotNull()
                SessionState.getInstance().braneliaCoupon?.qrTypeList = vo.couponValidateVO?.qrTypeList!!.filterNotNull()
                SessionState.getInstance().braneliaCoupon?.couponValue = vo.couponValidateVO?.couponValue
                SessionState.getInstance().braneliaCoupon?.description = vo.couponValidateVO?.description
                SessionState.getInstance().braneliaCoupon?.couponCodeHex = vo.couponValidateVO?.couponCode
                SessionState.getInstance().braneliaCoupon?.discountedAmount = vo.couponValidateVO?.discountAmount
                SessionState.getInstance().braneliaCoupon?.roundingAmount = vo.couponValidateVO?.roundingAmount
                SessionState.getInstance().braneliaCoupon?.answerType = vo.couponValidateVO?.answerType
                SessionState.getInstance().braneliaCoupon?.questionCode = vo.couponValidateVO?.questionCode
                SessionState.getInstance().braneliaCoupon?.question = vo.couponValidateVO?.question
                SessionState.getInstance().braneliaCoupon?.promoCode = vo.couponValidateVO?.promoCode

                // A sale still in QR one-time mode is switched to coupon one-time payment, both in
                // the session and in PaymentState. The 1038 and 1050 dialog answers switch it
                // back.
                if (SessionState.getInstance().paymentSession?.paymentModeType ==
                        PaymentModeType.PaymentModeTypeQROneTimePayment) {
                    val instance = PaymentSelection()
                    instance.paymentMethodType = PaymentMethodType.PaymentMethodTypeBraneliaPayment
                    instance.paymentModeType = PaymentModeType.PaymentModeTypeBraneliaOneTimePayment

                    SessionState.getInstance().paymentSession?.paymentMethodType = PaymentMethodType.PaymentMethodTypeBraneliaPayment
                    SessionState.getInstance().paymentSession?.paymentModeType = PaymentModeType.PaymentModeTypeBraneliaOneTimePayment

                    PaymentState.instance.setPaymentMethod(instance.paymentMethodType)
                }
                couponAuthPending = false
                dismissAuthenticationDialog()
                // Only coupons that list this mode's QR type reach coupon confirmation. Others get
                // the invalid-coupon dialog 1038, whose answer releases the coupon.
                if (hasSupportedQrType()) {
                    runOnUiThread {
                        showFragment(FragmentType.FragmentQRCouponConfirmation, true)
                    }
                } else {
                    AlertDialogManager.show3(
                            SSMPOSApp.getActiveContext(),
                            this@MMPQRPaymentActivity,
                            AlertDialogType.AlertDialogTypeSingleAction,
                            1038,
                            resources.getString(R.string.app_name), // title
                            resources.getString(R.string.ALERT_INVALID_COUPON),
                            resources.getString(R.string.ALERT_BTN_OK), // positive
                            null
                    )
                }
            }
        })
        }

   
    /**
     * Second start request of an instant-rebate sale. It sends the earlier transactionRequestId,
     * the net amount after the rebate, the customer's continue choice and
     * isCustomerScanInstantRebate. refreshQr true updates the QR already on screen instead of
     * showing the QR fragment.
     */
    private fun requestQrPayment(refreshQr: Boolean, instantRedemptionFlag: Boolean) {
        LoadingViewDialog.showWithMessage(this, R.style.Animation_Fade_In, this.resources
                .getString(R.string.LOADING_VIEW_MSG_DEFAULT_LOADING))
        val qrStart = QRStartVO()
        qrStart.paymentModeId = SessionState.getInstance().paymentSession?.reference
        qrStart.amount = amount
        qrStart.itemDesc = itemDesc
        qrStart.datetime = System.currentTimeMillis().toString()
        qrStart.latitude = SSMPOSApp.getLocationProvider().latitude
        qrStart.longitude = SSMPOSApp.getLocationProvider().longitude
        qrStart.altitude = SSMPOSApp.getLocationProvider().altitude
        qrStart.isRebateContinue = instantRedemptionFlag
        //pass the transactionRequestID received in the earlier response
        qrStart.transactionRequestID = transactionRequestId!!.toInt()
        qrStart.amountNet =  instantRebate!!.amountNet
        //flag to indicate this is an instant redemption
        qrStart.isCustomerScanInstantRebate = true
        if (ThirdPartyIntegrationManager.hasRequest()) {
            val request = SessionState.getInstance().thirdPartyRequest
            qrStart.referenceNo = request?.referenceNo
        }

        QrPaymentManager.getInstance().sendQRStart(this, qrStart, object:
                ServiceErrorHandler.ServiceListener {
            // Only business errors are shown, either to the third party as a status or in a
            // dialog; other errors just close the loading view.
            override fun onServiceError(serviceType: ServiceType, error: ReaderException) {
                if (error.errorType == ErrorType.SSErrorTypeBusiness) {
                    if (ThirdPartyIntegrationManager.hasRequest()) {
                        ThirdPartyIntegrationManager.sendStatus(error.primaryInfo, error.message)
                    } else {
                        AlertDialogManager.show3(
                                SSMPOSApp.getActiveContext(),
                                null,
                                AlertDialogType.AlertDialogTypeNoAction,
                                0,
                                resources.getString(R.string.app_name), // title
                                error.message,
                                resources.getString(R.string.ALERT_BTN_OK), // positive
                                null
                        )
                    }
                }
                LoadingViewDialog.dismiss()
            }

            override fun onServiceResult(serviceType: ServiceType, responseObject: Any) {
                // Success: the response becomes the current QR, its timer settings and ids are
                // applied, and polling starts before the QR is shown.
                qrStartVO = responseObject as QRStartVO

                applyQrStart(qrStartVO!!) // sets QR timers from start attributes

                startQrTimers()

                sendReceiptEnabled = qrStartVO!!.isSendReceipt == true
                SessionState
                        .getInstance().fingerprintEnabled = sendReceiptEnabled
                if (!refreshQr) {
                    showFragment(FragmentType.FragmentQRPayment, false)
                } else {
                    qrPresenter?.showQr(qrStartVO?.barcodeData, qrStartVO?.qrId)
                    setQrTimersPaused(false)
                }
                // The QR is recorded for reversal under its datetime. A later approval removes it
                // through removeTransactionFromReversal.
                CoreUtil.instance
                        .addTransactionIntoReversal(qrStartVO?.datetime)
                LoadingViewDialog.dismiss()
            }
        })
    }

    /**
     * Scan-mode counterpart of requestQrPayment. After the customer accepts the instant rebate, it
     * sends the follow-up scan request with the earlier transactionRequestId, the net amount and
     * the continue choice.
     */
    private fun submitQrScan(instantRedemptionFlag: Boolean) {
        val request = QRScanVO()
        request.amount = amount
        request.latitude = SSMPOSApp.getLocationProvider().latitude
        request.longitude = SSMPOSApp.getLocationProvider().longitude
        request.altitude = SSMPOSApp.getLocationProvider().altitude
        request.paymentModeId = SessionState.getInstance().paymentSession?.reference
        request.itemDesc = itemDesc
        // pass through the instant redemption flag provided by the user
        request.isRebateContinue = instantRedemptionFlag
        // pass through the transactionRequestID received in the earlier response
        request.transactionRequestID = transactionRequestId
        // pass through the net amount after rebate
        request.amountNet =  instantRebate!!.amountNet
        request.isMerchantScanInstantRebate = true

        // a third-party request replaces the amount and reference number
        if (SessionState.getInstance().thirdPartyRequest != null) {
            val tpr = SessionState.getInstance().thirdPartyRequest
            request.amount = tpr?.amount
            request.referenceNo = tpr?.referenceNo
        }
        LoadingViewDialog.showWithMessage(this, R.style.Animation_Fade_In, this.resources
                .getString(R.string.LOADING_VIEW_MSG_DEFAULT_LOADING))
        QrPaymentManager.getInstance().sendQRScan(this,
                request, object: ServiceErrorHandler.ServiceListener {
            // When the session's retryCount equals 100, an error leads to the receipt screen in
            // push mode (qrPushPending) instead of the error screen. Any other value opens
            // TransactionStatusActivity with the error's code and message.
            override fun onServiceError(serviceType: ServiceType, error: ReaderException) {
                LoadingViewDialog.dismiss()
                if (SessionState.getInstance().retryCount != null &&
                        SessionState.getInstance().retryCount == 100) {
                    qrPushPending = true
                    launchNextActivity(5014, null)
                } else {
                    val intent = Intent(this@MMPQRPaymentActivity, TransactionStatusActivity::class.java)
                    intent.putExtra("Transaction_Status_Activity_Type",
                            TransactionStatusActivity.ActivityType.TransactionStatusActivityTypeError)
                    intent.putExtra("Transaction_Status_Title",
                            resources.getString(R.string.PAYMENT_TRANS_STAT_UNSUCCESS_NAME))
                    intent.putExtra("Transaction_Status_Error_Code", error.primaryInfo.toString())
                    intent.putExtra("Transaction_Status_Error_Message", error.message)
                    launchNextActivity(5023, intent)
                }
            }

            // Status 100 stores the ids for the next screens and removes the reversal entry, and
            // 303 and 251 open the error screen. Other codes, or a response without approval or
            // status, only close the loading view.
            override fun onServiceResult(serviceType: ServiceType, responseObject: Any) {
                LoadingViewDialog.dismiss()
                val response = responseObject as QRScanVO
                if (response.approval != null) {
                    SessionState.getInstance().applicationResult = response.approval
                    if (null != response.approval?.status) {
                        when (response.approval?.status?.code) {
                            100 -> {
                                SessionState.getInstance().transactionID = response.transactionID
                                sendReceiptEnabled = response.isSendReceipt == true
                                SessionState.getInstance().fingerprintEnabled = sendReceiptEnabled
                                SessionState.getInstance().userName =
                                        if (null == response.approval?.transactionID) response.transactionRequestID
                                        else response.approval?.transactionID
                                // transactionRequestID must be numeric for Integer.parseInt; when
                                // it is null, transactionRequestNo becomes null.
                                transactionRequestNo =
                                        if (response.transactionRequestID != null)
                                            Integer.parseInt(response.transactionRequestID) else null
                                // The QR id shown on the next screen falls back to the approval's
                                // referenceNo when the response has no qrId.
                                qrStartVO?.qrId =
                                        if (response.qrId == null) response.approval?.referenceNo
                                        else response.qrId
                                CoreUtil.instance.removeTransactionFromReversal()
                                qrPushPending = false
                                // sendReceiptEnabled true opens the receipt screen (5014), false
                                // the acknowledgement screen (5015). When a coupon is held,
                                // launchNextActivity shows the survey first.
                                if (sendReceiptEnabled) {
                                    launchNextActivity(5014, null)
                                } else {
                                    launchNextActivity(5015, null)
                                }
                            }
                            303, 251 -> {
                                val intent = Intent(this@MMPQRPaymentActivity, TransactionStatusActivity::class.java)
                                intent.putExtra("Transaction_Status_Activity_Type",
                                        TransactionStatusActivity.ActivityType.TransactionStatusActivityTypeError)
                                intent.putExtra("Transaction_Status_Title",
                                        resources.getString(R.string.PAYMENT_TRANS_STAT_UNSUCCESS_NAME))
                                intent.putExtra("Transaction_Status_Error_Code",
                                        response.approval?.status?.code?.toString())
                                intent.putExtra("Transaction_Status_Error_Message",
                                        response.approval?.status?.message)
                                launchNextActivity(5023, intent)
                            }
                        }
                    }
                }
                LoadingViewDialog.dismiss()
            }
        })
    }

    /**
     * Manual status inquiry started by onCancelRequested. It reads its ids from qrStartVO; with no
     * start response, transactionRequestID becomes the string "null". Unlike inquireQrStatus, it
     * shows a loading dialog and sends referenceNo for any third-party request.
     */
    private fun requestQrInquiry() {
        LoadingViewDialog.showWithMessage(this, R.style.Animation_Fade_In, this.resources
                .getString(R.string.LOADING_VIEW_MSG_DEFAULT_LOADING))
        val qrInquiry = QRInquiryVO()
        qrInquiry.traceNo = qrStartVO?.traceNo
        qrInquiry.transactionID = qrStartVO?.qrId
        qrInquiry.transactionRequestID = qrStartVO?.transactionRequestID.toString()
        qrInquiry.qrId = qrStartVO?.qrId
        qrInquiry.currencyCode = "MYR"
        qrInquiry.datetime = System.currentTimeMillis().toString()
        qrInquiry.inquiryType = QrInquiryType.QrInquiryTypeOthers.id
        qrInquiry.paymentModeId = SessionState.getInstance().paymentSession?.reference
        if (ThirdPartyIntegrationManager.hasRequest()) {
            val request = SessionState.getInstance().thirdPartyRequest
            qrInquiry.referenceNo = request?.referenceNo
        }
        QrPaymentManager.getInstance().sendQRInquiry(this, qrInquiry, object :
                ServiceErrorHandler.ServiceListener {
            // Any error ends polling before moving on, then follows the same retryCount rule as
            // the scan requests.
            override fun onServiceError(serviceType: ServiceType, error: ReaderException) {
                cancelQrTimers()
                LoadingViewDialog.dismiss()
                if (SessionState.getInstance().retryCount != null &&
                        SessionState.getInstance().retryCount == 100) {
                    qrPushPending = true
                    launchNextActivity(5014, null)
                } else {
                    val intent = Intent(this@MMPQRPaymentActivity, TransactionStatusActivity::class.java)
                    intent.putExtra("Transaction_Status_Activity_Type",
                            TransactionStatusActivity.ActivityType.TransactionStatusActivityTypeError)
                    intent.putExtra("Transaction_Status_Title",
                            resources.getString(R.string.PAYMENT_TRANS_STAT_UNSUCCESS_NAME))
                    intent.putExtra("Transaction_Status_Error_Code", error.primaryInfo.toString())
                    intent.putExtra("Transaction_Status_Error_Message", error.message)
                    launchNextActivity(5023, intent)
                }
            }

            override fun onServiceResult(serviceType: ServiceType, responseObject: Any) {
                val response = responseObject as QRInquiryVO
                // rppId is kept even without an approval and is later passed to the receipt and
                // acknowledgement intents.
                qrStartVO?.rppId = response.rppId
                if (response.approval != null) {
                    SessionState.getInstance().applicationResult = response.approval
                    if (null != response.approval?.status) {
                        when (response.approval?.status?.code) {
                            100 -> {
                                SessionState.getInstance().userName =
                                        if (null == response.approval?.transactionID) response.transactionID
                                        else response.approval?.transactionID
                                SessionState.getInstance().transactionID = response.transactionID
                                sendReceiptEnabled = response.isSendReceipt == true
                                SessionState.getInstance().fingerprintEnabled = sendReceiptEnabled
                                receiptNumber = response.approval?.receiptNumber
                                cancelQrTimers()
                                CoreUtil.instance.removeTransactionFromReversal()
                                qrPushPending = false
                                // Without the print feature and without receipt sending, the
                                // acknowledgement screen gets the transaction id as its QR id.
                                // Otherwise the receipt screen gets qrId, or the approval's
                                // referenceNo when qrId is null.
                                if (!Enums.AppFeature.MMPQRPrint.isSupported() && !sendReceiptEnabled) {
                                    qrStartVO?.qrId = response.transactionID
                                    launchNextActivity(5015, null)
                                } else {
                                    qrStartVO?.qrId =
                                            if (response.qrId == null) response.approval?.referenceNo
                                            else response.qrId
                                    launchNextActivity(5014, null)
                                }
                            }
                            303 -> {
                                cancelQrTimers()
                                val intent = Intent(this@MMPQRPaymentActivity, TransactionStatusActivity::class.java)
                                intent.putExtra("Transaction_Status_Activity_Type",
                                        TransactionStatusActivity.ActivityType.TransactionStatusActivityTypeError)
                                intent.putExtra("Transaction_Status_Title",
                                        resources.getString(R.string.PAYMENT_TRANS_STAT_UNSUCCESS_NAME))
                                intent.putExtra("Transaction_Status_Error_Code",
                                        response.approval?.status?.code?.toString())
                                intent.putExtra("Transaction_Status_Error_Message",
                                        response.approval?.status?.message)
                                launchNextActivity(5023, intent)
                            }
                            // Status 103 leaves the timers untouched, so timed polling goes on;
                            // the pending popup appears only when QRCheckStatusPopUp is supported.
                            // Other codes change nothing.
                            103 -> {
                                if (Enums.AppFeature.QRCheckStatusPopUp.isSupported()) {
                                    AlertDialogManager.show3(
                                            SSMPOSApp.getActiveContext(),
                                            null,
                                            AlertDialogType.AlertDialogTypeNoAction,
                                            0,
                                            null, // title
                                            resources.getString(R.string.QR_PAYMENT_POPUP_PENDING_MSG),
                                            resources.getString(R.string.ALERT_BTN_OK), // positive
                                            null
                                    )
                                }
                            }
                        }
                    }
                }
                LoadingViewDialog.dismiss()
            }
        })
    }

    /**
     * Timed inquiry fired by the poll timer. It shows no loading dialog, and it sends referenceNo
     * for a third-party request only when the configuration's isFeatureEnabled is set.
     */
    private fun inquireQrStatus() {
        val qrInquiry = QRInquiryVO()
        qrInquiry.traceNo = qrStartVO?.traceNo
        qrInquiry.transactionID = qrStartVO?.qrId
        qrInquiry.transactionRequestID = qrStartVO?.transactionRequestID.toString()
        qrInquiry.currencyCode = "MYR"
        qrInquiry.datetime = System.currentTimeMillis().toString()
        qrInquiry.inquiryType = QrInquiryType.QrInquiryTypeOthers.id.toString()
        if (ThirdPartyIntegrationManager.hasRequest() &&
                AppInitializer.configuration2.isFeatureEnabled) {
            val request = SessionState.getInstance().thirdPartyRequest
            qrInquiry.referenceNo = request?.referenceNo
        }
        QrPaymentManager.getInstance().sendQRPreInquiry(this, qrInquiry, object :
                ServiceErrorHandler.ServiceListener {
            // Any service error stops polling for good and moves either to the push-mode receipt
            // (retryCount 100) or to the error screen.
            override fun onServiceError(serviceType: ServiceType, error: ReaderException) {
                cancelQrTimers()
                if (SessionState.getInstance().retryCount != null &&
                        SessionState.getInstance().retryCount == 100) {
                    qrPushPending = true
                    launchNextActivity(5014, null)
                } else {
                    val intent = Intent(this@MMPQRPaymentActivity, TransactionStatusActivity::class.java)
                    intent.putExtra("Transaction_Status_Activity_Type",
                            TransactionStatusActivity.ActivityType.TransactionStatusActivityTypeError)
                    intent.putExtra("Transaction_Status_Title",
                            resources.getString(R.string.PAYMENT_TRANS_STAT_UNSUCCESS_NAME))
                    intent.putExtra("Transaction_Status_Error_Code", error.primaryInfo.toString())
                    intent.putExtra("Transaction_Status_Error_Message", error.message)
                    launchNextActivity(5023, intent)
                }
            }

            // A response without approval or status matches no branch, so no further poll is
            // scheduled; the expiry timer still runs and later shows the action buttons.
            override fun onServiceResult(serviceType: ServiceType, responseObject: Any) {
                val response = responseObject as QRInquiryVO
                if (response.approval != null) {
                    SessionState.getInstance().applicationResult = response.approval
                    if (null != response.approval?.status) {
                        when (response.approval?.status?.code) {
                            100 -> {
                                // Approval: the performance trace ends, ids go to SessionState for
                                // the next screens, and the timers and the reversal entry are
                                // cleared before the receipt or acknowledgement screen is chosen
                                // as in requestQrInquiry.
                                perfTrace?.stop()
                                SessionState.getInstance().userName =
                                        if (null == response.approval?.transactionID) response.transactionID
                                        else response.approval?.transactionID
                                SessionState.getInstance().countryCode = response.transactionRequestID
                                SessionState.getInstance().transactionID = response.transactionID
                                sendReceiptEnabled = response.isSendReceipt == true
                                SessionState.getInstance().fingerprintEnabled = sendReceiptEnabled
                                receiptNumber = response.approval?.receiptNumber
                                cancelQrTimers()
                                CoreUtil.instance.removeTransactionFromReversal()
                                qrPushPending = false
                                if (!Enums.AppFeature.MMPQRPrint.isSupported() && !sendReceiptEnabled) {
                                    qrStartVO?.qrId = response.transactionID
                                    launchNextActivity(5015, null)
                                } else {
                                    qrStartVO?.qrId =
                                            if (response.qrId == null) response.approval?.referenceNo
                                            else response.qrId
                                    launchNextActivity(5014, null)
                                }
                            }
                            303 -> {
                                cancelQrTimers()
                                val intent = Intent(this@MMPQRPaymentActivity, TransactionStatusActivity::class.java)
                                intent.putExtra("Transaction_Status_Activity_Type",
                                        TransactionStatusActivity.ActivityType.TransactionStatusActivityTypeError)
                                intent.putExtra("Transaction_Status_Title",
                                        resources.getString(R.string.PAYMENT_TRANS_STAT_UNSUCCESS_NAME))
                                intent.putExtra("Transaction_Status_Error_Code",
                                        response.approval?.status?.code?.toString())
                                intent.putExtra("Transaction_Status_Error_Message",
                                        response.approval?.status?.message)
                                launchNextActivity(5023, intent)
                            }
                            else -> {
                                // still pending: poll again unless the QR has expired
                                if (!inquiryExpired) {
                                    // With the default of 3 s, the next inquiry goes out 3 s after
                                    // this response. Once the expiry timer has finished, the cycle
                                    // stops here.
                                    startInquiryTimer(resendSeconds!!.toLong())
                                    pollTimer?.start()
                                }
                            }
                        }
                    }
                }
            }
        })
    }

    /**
     * Sends the customer QR read by the scanner. A third-party request supplies the amount, the
     * reference number and, from SessionState.address, the item description. The response is
     * either an approval result or, without approval, an instant-rebate offer that needs
     * confirmation.
     */
    private fun submitQrScanBarcode(barcodeData: String) {
        val request = QRScanVO()
        request.amount = amount
        request.barcodeData = barcodeData
        request.latitude = SSMPOSApp.getLocationProvider().latitude
        request.longitude = SSMPOSApp.getLocationProvider().longitude
        request.altitude = SSMPOSApp.getLocationProvider().altitude
        request.paymentModeId = SessionState.getInstance().paymentSession?.reference
        request.itemDesc = itemDesc
        if (SessionState.getInstance().thirdPartyRequest != null) {
            val tpr = SessionState.getInstance().thirdPartyRequest
            request.amount = tpr?.amount
            request.referenceNo = tpr?.referenceNo
            request.itemDesc = SessionState.getInstance().address
        }
        if (requirePaymentValidation) {
            request.isRequirePaymentValidation = true
        }
        LoadingViewDialog.showWithMessage(this, R.style.Animation_Fade_In,this.resources
                .getString(R.string.LOADING_VIEW_MSG_DEFAULT_LOADING))
        QrPaymentManager.getInstance().sendQRScan(this,
                request, object : ServiceErrorHandler.ServiceListener {
            // With retryCount 100 the result is awaited by push: third-party sales go to the
            // acknowledgement screen, others to the receipt screen.
            override fun onServiceError(serviceType: ServiceType, error: ReaderException) {
                LoadingViewDialog.dismiss()
                if (SessionState.getInstance().retryCount != null &&
                        SessionState.getInstance().retryCount == 100) {
                    qrPushPending = true
                    if (SessionState.getInstance().thirdPartyRequest != null) {
                        launchNextActivity(5015, null)
                    } else {
                        launchNextActivity(5014, null)
                    }
                } else {
                    val intent = Intent(this@MMPQRPaymentActivity, TransactionStatusActivity::class.java)
                    intent.putExtra("Transaction_Status_Activity_Type",
                            TransactionStatusActivity.ActivityType.TransactionStatusActivityTypeError)
                    intent.putExtra("Transaction_Status_Title",
                            resources.getString(R.string.PAYMENT_TRANS_STAT_UNSUCCESS_NAME))
                    intent.putExtra("Transaction_Status_Error_Code", error.primaryInfo.toString())
                    intent.putExtra("Transaction_Status_Error_Message", error.message)
                    launchNextActivity(5023, intent)
                }
            }

            override fun onServiceResult(serviceType: ServiceType, responseObject: Any) {
                LoadingViewDialog.dismiss()
                val response = responseObject as QRScanVO
                if (response.approval != null) {
                    SessionState.getInstance().applicationResult = response.approval
                    if (null != response.approval?.status) {
                        when (response.approval?.status?.code) {
                            100 -> {
                                SessionState.getInstance().transactionID = response.transactionID
                                sendReceiptEnabled = response.isSendReceipt == true
                                SessionState.getInstance().fingerprintEnabled = sendReceiptEnabled
                                SessionState.getInstance().userName =
                                        if (null == response.approval?.transactionID) response.transactionRequestID
                                        else response.approval?.transactionID
                                transactionRequestNo =
                                        if (response.transactionRequestID != null) Integer
                                                .parseInt(response.transactionRequestID) else null
                                // A fresh QRStartVO replaces any earlier start response and
                                // carries only the qrId that the next screens read.
                                qrStartVO = QRStartVO()
                                qrStartVO?.qrId =
                                        if (response.qrId == null) response.approval?.referenceNumber
                                        else response.qrId
                                CoreUtil.instance.removeTransactionFromReversal()
                                qrPushPending = false
                                // Third-party sales go to the acknowledgement screen (5015) even
                                // when receipt sending is on.
                                if (sendReceiptEnabled) {
                                    if (SessionState.getInstance().thirdPartyRequest != null) {
                                        launchNextActivity(5015, null)
                                    } else launchNextActivity(5014, null)
                                } else {
                                    launchNextActivity(5015, null)
                                }
                            }
                            303 -> {
                                val intent = Intent(this@MMPQRPaymentActivity, TransactionStatusActivity::class.java)
                                intent.putExtra("Transaction_Status_Activity_Type",
                                        TransactionStatusActivity.ActivityType.TransactionStatusActivityTypeError)
                                intent.putExtra("Transaction_Status_Title",
                                        resources.getString(R.string.PAYMENT_TRANS_STAT_UNSUCCESS_NAME))
                                intent.putExtra("Transaction_Status_Error_Code",
                                        response.approval?.status?.code?.toString())
                                intent.putExtra("Transaction_Status_Error_Message",
                                        response.approval?.status?.message)
                                launchNextActivity(5023, intent)
                            }
                        }
                    }
                } else if ("BRANELIA_INSTANT_REBATE" == response.type) {
                    // No approval but a rebate offer: its amounts are kept for the confirmation
                    // screen and the follow-up request. A third-party sale accepts it at once
                    // through submitQrScan(true); others see the confirmation screen.
                    instantRebate = InstantRebateVO()
                    instantRebate?.amount = response.amount
                    instantRebate?.amountNet = response.amountNet
                    instantRebate?.amountDiscount = response.amountDiscount
                    instantRebate?.roundingAdjustment = response.roundingAdjustment

                    // the transactionRequestId to be used in the next flow
                    transactionRequestId = response.transactionRequestID

                    if (SessionState.getInstance().thirdPartyRequest != null) {
                        submitQrScan(true)
                    } else {
                        showFragment(FragmentType.FragmentQRPaymentConfirmation, false)
                    }
                }
                LoadingViewDialog.dismiss()
            }
        })
    }

    /**
     * Lets other code advance the authentication progress; it does nothing before onCreate has
     * created the fragment.
     */
    fun onAuthenticationProgress() {
        authenticationFragment?.incrementProgress()
    }

    /**
     * Asks the backend for a QR to display. qrPaymentFlag false is the first request of a sale;
     * true, from onShareRequested, replaces the QR already on screen and restarts its timers.
     */
    private fun requestQrStart(qrPaymentFlag: Boolean) {
        LoadingViewDialog.show(this, R.style.Animation_Fade_In)
        val request = QRStartVO()
        request.paymentModeId = SessionState.getInstance().paymentSession?.reference
        request.amount = amount
        request.itemDesc = itemDesc
        request.datetime = System.currentTimeMillis().toString()
        request.latitude = SSMPOSApp.getLocationProvider().latitude
        request.longitude = SSMPOSApp.getLocationProvider().longitude
        request.altitude = SSMPOSApp.getLocationProvider().altitude
        if (requirePaymentValidation) {
            request.isRequirePaymentValidation = true
        }
        if (ThirdPartyIntegrationManager.hasRequest()) {
            request.referenceNo = SessionState.getInstance().thirdPartyRequest?.referenceNo
            request.itemDesc = SessionState.getInstance().address
        }
        QrPaymentManager.getInstance().sendQRStart(this, request, object:
                ServiceErrorHandler.ServiceListener {
            override fun onServiceError(serviceType: ServiceType, error: ReaderException) {
                if (error.errorType == ErrorType.SSErrorTypeBusiness) {
                    if (ThirdPartyIntegrationManager.hasRequest()) {
                        ThirdPartyIntegrationManager.sendStatus(error.primaryInfo, error.message)
                    } else {
                        AlertDialogManager.show3(
                                SSMPOSApp.getActiveContext(),
                                null,
                                AlertDialogType.AlertDialogTypeNoAction,
                                0,
                                resources.getString(R.string.app_name), // title
                                error.message,
                                resources.getString(R.string.ALERT_BTN_OK), // positive
                                null
                        )
                    }
                }
                LoadingViewDialog.dismiss()
            }

            override fun onServiceResult(serviceType: ServiceType, responseObject: Any) {
                // Success: timer settings and ids come from the response, the QR is added to
                // reversal when MMPQRReversal is supported, and a new performance trace starts
                // with the QR type as an attribute.
                qrStartVO = responseObject as QRStartVO
                applyQrStart(qrStartVO!!) // sets QR timers from start attributes

                if (Enums.AppFeature.MMPQRReversal.isSupported()) {
                    CoreUtil.instance.addTransactionIntoReversal(qrStartVO?.transactionRequestID.toString())
                }
                perfTrace = FirebasePerformance.getInstance().newTrace("QR Transaction Time")
                perfTrace?.putAttribute("QR Type",
                        QRType.fromPaymentModeId(SessionState.getInstance().paymentSession?.reference
                                ?: "").qrType)
                perfTrace?.start()

                if (!qrPaymentFlag) {
                    // Without barcodeData there is nothing to show, so the app session is reset
                    // and the handler returns at once, before the LoadingViewDialog.dismiss() at
                    // its end.
                    if (qrStartVO?.barcodeData == null) {
                        SSMPOSApp.resetSession()
                        return
                    }
                    // An instant-rebate start holds back the QR: the rebate is stored and
                    // confirmed first (at once for third-party sales), and then requestQrPayment
                    // asks for the QR. Otherwise polling starts and the QR is shown.
                    if ("BRANELIA_INSTANT_REBATE" == qrStartVO?.type) {
                        instantRebate = InstantRebateVO()
                        instantRebate?.amount = qrStartVO?.amount
                        instantRebate?.amountNet = qrStartVO?.amountNet
                        instantRebate?.amountDiscount = qrStartVO?.amountDiscount
                        instantRebate?.roundingAdjustment = qrStartVO?.roundingAdjustment
                        transactionRequestId = qrStartVO?.transactionRequestID.toString()
                        if (SessionState.getInstance().thirdPartyRequest != null) {
                            requestQrPayment(false, true)
                        } else {
                            showFragment(FragmentType.FragmentQRPaymentConfirmation, false)
                        }
                    } else {
                        startQrTimers()
                        showFragment(FragmentType.FragmentQRPayment, false)
                    }
                } else {
                    // Refresh: the new QR replaces the old one on screen, and both timers restart
                    // from their full lengths.
                    qrPresenter?.showQr(qrStartVO?.barcodeData, qrStartVO?.qrId)
                    setQrTimersPaused(false)
                }
                LoadingViewDialog.dismiss()
            }
        })
    }

    /** After the coupon survey: the screen the paid sale goes to. */
    fun showReceiptScreen() {
        // While the survey is the current screen, launchNextActivity skips its survey check and
        // opens the stored screen.
        launchNextActivity(surveyNextCode, null)
    }

    /**
     * Cancels without discarding the timers, so resumeQrTimers can start them again from their
     * full lengths.
     */
    private fun cancelQrTimers() {
        qrExpiryTimer?.cancel()
        pollTimer?.cancel()
    }

    /**
     * Opens the screen for a request code and returns its intent, or null when nothing is built or
     * the survey intercepts. 5014 opens SendReceiptActivity, 5015 PaymentAcknowledgementActivity,
     * 5023 TransactionStatusActivity and 5024 SalesDescriptionActivity; other codes do nothing.
     */
    private fun launchNextActivity(requestCode: Int, activity: Intent?): Intent? {
        var intent: Intent? = null
        // A sale paid with a coupon asks the customer's survey first; its answer opens the screen.
        if ((requestCode == 5014 || requestCode == 5015) && fragmentType != FragmentType.FragmentQRCouponSurvey &&
                !SessionState.getInstance().braneliaCoupon?.couponCode.isNullOrEmpty()) {
            // Example: a sale holding a coupon code is approved and calls
            // launchNextActivity(5015). 5015 is stored, the survey is shown and null is returned.
            // The survey later calls showReceiptScreen, which calls again with 5015 while
            // fragmentType is FragmentQRCouponSurvey, so the acknowledgement screen opens.
            surveyNextCode = requestCode
            showFragment(FragmentType.FragmentQRCouponSurvey, true)
            return null
        }
        when (requestCode) {
            5014 -> {
                intent = Intent(this, SendReceiptActivity::class.java)
                // Push mode hands over the start response with QR_PUSH_NOTIFICATION and no amount
                // or receipt number, and it resets the flag so that a later call builds the
                // inquiry variant.
                if (qrPushPending == true) {
                    intent.putExtra("Send_Receipt_Transaction_Id", transactionRequestNo.toString())
                    intent.putExtra("Send_Receipt_Activity_Type", SendReceiptActivity.SendReceiptType.SendReceiptActivityTypePayment)
                    intent.putExtra("QR_PUSH_NOTIFICATION", true)
                    intent.putExtra("QR_START_VO", qrStartVO)
                    qrPushPending = false
                } else {
                    // Inquiry variant: passes the authorized amount, the QR and RPP ids, the
                    // receipt number and the payment mode, with QR_INQUIRY set.
                    intent.putExtra("Send_Receipt_Activity_Type", SendReceiptActivity.SendReceiptType.SendReceiptActivityTypePayment)
                    intent.putExtra("Acknowledgement_Amount",
                            CoreUtil.formatAmount(SessionState.getInstance().applicationResult
                                    ?.amountAuthorized))
                    intent.putExtra("Acknowledgement_QR_Id", qrStartVO?.qrId)
                    intent.putExtra("Acknowledgement_RPP_Id", qrStartVO?.rppId)
                    intent.putExtra("Send_Receipt_Receipt_No", receiptNumber)
                    intent.putExtra("Acknowledgement_Payment_Mode_Id",
                            SessionState.getInstance().paymentSession?.reference)

                    intent.putExtra("Send_Receipt_Transaction_Id", transactionRequestNo.toString())
                    intent.putExtra("QR_INQUIRY", true)
                }
                // Started for a result so that this activity sees, in onActivityResult, how the
                // next screen ends.
                startActivityForResult(intent, 5014)
            }
            5015 -> {
                intent = Intent(this, PaymentAcknowledgementActivity::class.java)
                intent.putExtra("Acknowledgement_Amount",
                        CoreUtil.formatAmount(SessionState.getInstance().applicationResult
                                ?.amountAuthorized))
                intent.putExtra("Acknowledgement_QR_Id", qrStartVO?.qrId)
                intent.putExtra("Acknowledgement_RPP_Id", qrStartVO?.rppId)
                intent.putExtra("Acknowledgement_QR_RECEIPT_NUMBER", receiptNumber)
                intent.putExtra("Acknowledgement_Payment_Mode_Id",
                        SessionState.getInstance().paymentSession?.reference)
                startActivityForResult(intent, 5015)
            }
            // The error screen takes all extras of the prepared intent. Without extras nothing is
            // started, though the new intent is still returned.
            5023 -> {
                requirePaymentValidation = false
                intent = Intent(this, TransactionStatusActivity::class.java)
                if (activity?.extras != null) {
                    intent.putExtras(activity.extras!!)
                    startActivityForResult(intent, 5023)
                }
            }
            5024 -> {
                // putExtras(Intent) copies the extras of the given intent, which here is the
                // current description.
                intent = Intent(this, SalesDescriptionActivity::class.java)
                if (activity != null) {
                    intent.putExtras(activity)
                }
                startActivityForResult(intent, 5024)
            }
            else -> {}
        }
        return intent
    }

    /**
     * Switches the visible screen and sets the app bar for it. fragmentType is set first, so
     * recursive calls for redirects leave it at the last screen requested.
     */
    fun showFragment(fragmentType: FragmentType, pop: Boolean, isReverse: Boolean = false) {
        this.fragmentType = fragmentType
        when (fragmentType) {
            FragmentType.FragmentQRPayment -> {
                setAppBarLeftButton(AppBarLeftButton.BACK)
                // The QR fragment is reused when it exists, with the current start response
                // applied to it; otherwise one is created from that response.
                qrPresenter =
                        qrPresenter?.applyQrStart(qrStartVO) ?: QRPaymentFragment.newInstance(qrStartVO)
                showFragmentWithAnimation(qrPresenter!!, pop, isReverse)
            }
            FragmentType.FragmentQRPaymentDataEntry -> {
                setAppBarLeftButton(AppBarLeftButton.BACK)
                requirePaymentValidation = false
                setAppBarColor(R.color.colorPrimary)
                // A third-party request skips amount entry, and the third-party branch then
                // decides between the scanner and the QR display.
                if (SessionState.getInstance().thirdPartyRequest != null) {
                    this.fragmentType = FragmentType.FragmentQRPaymentThirdParty
                    showFragment(FragmentType.FragmentQRPaymentThirdParty, pop)
                } else {
                    paymentDataEntryFragment = paymentDataEntryFragment ?: PaymentEntryFragment.create()
                    showFragmentWithAnimation(paymentDataEntryFragment!!, pop, isReverse)
                }
            }
            FragmentType.FragmentQRScan -> {
                // Example: amount "1250" becomes 12.5 and is formatted by TextUtil with the
                // negated isCompactAmountFormat flag of the configuration.
                val displayAmount = TextUtil.formatDoubleWithFlag(amount.toDouble() / 100,
                        !AppInitializer.configuration2.isCompactAmountFormat)
                qrScanPresenter = ScanQrFragment.newInstance(displayAmount, cameraFacing)
                showFragmentWithAnimation(qrScanPresenter!!, pop, isReverse)
            }
            FragmentType.FragmentQRPaymentThirdParty -> {
                setAppBarLeftButton(AppBarLeftButton.BACK)
                // Same validation rule as in navigateToNextStep, applied here because third-party
                // sales do not pass through that step.
                if (UserSession.instance.isOpenSession()) {
                    if (SessionState.getInstance().braneliaCoupon?.couponCode.isNullOrEmpty() &&
                            UserSession.instance.isRestricted) {
                        requirePaymentValidation = true
                    }
                }
                // The third party's amount replaces the entered one ("0" when it is missing) and
                // is also written to SessionState.mobileNumber.
                amount = SessionState.getInstance().thirdPartyRequest?.amount ?: "0"
                SessionState.getInstance().mobileNumber = amount
                if (SessionState.getInstance().paymentSession?.qrMode == QRMode.QRModeScan) {
                    showFragment(FragmentType.FragmentQRScan, true)
                } else {
                    // Display mode uses the start response already held in SessionState.qrStart.
                    // It and its isSendReceipt are asserted non-null, then handled like a start
                    // response: timers, QR screen and reversal entry.
                    qrStartVO = SessionState.getInstance().qrStart

                    applyQrStart(qrStartVO!!) // sets QR timers from start attributes

                    startQrTimers()

                    sendReceiptEnabled = qrStartVO!!.isSendReceipt!!
                    SessionState
                            .getInstance().fingerprintEnabled = sendReceiptEnabled

                    showFragment(FragmentType.FragmentQRPayment, false)

                    CoreUtil.instance
                            .addTransactionIntoReversal(qrStartVO?.datetime)

                    LoadingViewDialog.dismiss()
                }
            }
            FragmentType.FragmentQRScanCouponCode -> {
                setAppBarLeftButton(AppBarLeftButton.BACK)
                this.fragmentType = FragmentType.FragmentQRScanCouponCode
                scanCouponPresenter = ScanCouponCodeFragment.create()
                // The coupon scanner and the survey ignore the pop and isReverse arguments and are
                // shown with pop true and no reverse animation.
                showFragmentWithAnimation(scanCouponPresenter!!, true, false)
            }
            FragmentType.FragmentQRCouponConfirmation -> {
                setAppBarLeftButton(AppBarLeftButton.BACK)
                this.fragmentType = FragmentType.FragmentQRCouponConfirmation
                val displayAmount = TextUtil.formatDoubleWithFlag(amount.toDouble() / 100,
                        !AppInitializer.configuration2.isCompactAmountFormat)
                confirmationFragment = PaymentConfirmationFragment.create(displayAmount)
                showFragmentWithAnimation(confirmationFragment!!, pop, isReverse)
            }
            FragmentType.FragmentQRPaymentConfirmation -> {
                // When payment validation is required, the back button is hidden and the rebate
                // breakdown and flag are shown; otherwise only the formatted amount is shown. In
                // both cases an existing confirmation fragment is updated in place.
                if (requirePaymentValidation) {
                    setAppBarLeftButton(AppBarLeftButton.HIDE)
                    setAppBarColor(R.color.colorWhite)
                    confirmationFragment =
                            confirmationFragment?.setRebateInfo(null, instantRebate, requirePaymentValidation)
                                    ?: PaymentConfirmationFragment.create(null, instantRebate,
                                            requirePaymentValidation)
                } else {
                    setAppBarLeftButton(AppBarLeftButton.BACK)
                    setAppBarColor(R.color.colorWhite)
                    confirmationFragment =
                            confirmationFragment?.setRebateInfo(CoreUtil.formatAmount(amount))
                                    ?: PaymentConfirmationFragment.create(CoreUtil.formatAmount(amount))
                }
                showFragmentWithAnimation(confirmationFragment!!, pop, isReverse)
            }
            FragmentType.FragmentQRAuthentication -> {
                setAppBarLeftButton(AppBarLeftButton.HIDE)
                showAuthenticationFragment()
            }
            FragmentType.FragmentQRCouponSurvey -> {
                this.fragmentType = FragmentType.FragmentQRCouponSurvey
                couponSurveyPresenter = PaymentSurveyFragment.newInstance()
                showFragmentWithAnimation(couponSurveyPresenter!!, true, false)
            }
        }
    }

    /**
     * A third-party start is handled the same way as a confirmed amount.
     */
    override fun onThirdPartyPaymentStart(amountStr: String?) {
        onAmountConfirmed(amountStr)
    }

    override fun onTipAmountClicked() {
        TODO("Not yet implemented")
    }

    /**
     * Copies the timing fields, the transaction request id and the receipt flag from a start
     * response into this activity and SessionState. countryCode receives the id as text, which is
     * "null" when the id is missing.
     */
    private fun applyQrStart(qrStart: QRStartVO) {
        qrExpireTime = qrStart.qrExpireTime
        qrInquiryTime = qrStart.qrInquiryTime
        qrInquiryInterval = qrStart.qrInquiryInterval
        transactionRequestNo = qrStart.transactionRequestID
        sendReceiptEnabled = qrStart.isSendReceipt == true
        SessionState.getInstance().fingerprintEnabled = sendReceiptEnabled
        SessionState.getInstance().countryCode = transactionRequestNo.toString()
    }

    /**
     * paused true stops both timers and shows the QR screen's fade; false restarts both timers
     * from their full lengths and hides the fade.
     */
    private fun setQrTimersPaused(paused: Boolean) {
        if (paused) {
            cancelQrTimers()
        } else {
            cancelQrTimers()
            resumeQrTimers()
        }
        qrPresenter?.setFadeVisible(paused)
    }

    /**
     * Shows the shared authentication fragment. When couponAuthPending is false it gets the
     * processing title; when it is true or null it gets the coupon-validation title and message,
     * and only true also sets the no-percentage type.
     */
    private fun showAuthenticationFragment() {
        setAppBarLeftButton(AppBarLeftButton.HIDE)
        showFragmentWithAnimation(authenticationFragment as Fragment, true)
        if (couponAuthPending == false) {
            authenticationFragment?.setTitle(
                    resources.getString(R.string.AUTHENTICATION_INFO_PROCESSING))
        } else {
            authenticationFragment?.setTitle(
                    resources.getString(R.string.AUTHENTICATION_BRANELIA_COUPON_VALIDATING_TITLE))
            authenticationFragment?.setMessage(
                    resources.getString(R.string.AUTHENTICATION_BRANELIA_COUPON_VALIDATING_MESSAGE))
        }
        authenticationFragment?.startProgressUpdates()
        if (couponAuthPending == true) {
            authenticationFragment?.setFragmentType(
                    AuthenticationFragment.AuthenticationFragmentType.AuthenticationFragmentTypePaymentNoPercentage)
        }
        fragmentType = FragmentType.FragmentQRAuthentication
    }

    /**
     * Starts the existing timers again from their full lengths; it has no effect on timers that
     * were never built.
     */
    private fun resumeQrTimers() {
        inquiryExpired = false
        qrExpiryTimer?.start()
        pollTimer?.start()
    }

    /**
     * Stops only the progress updates; the authentication fragment stays on screen until the next
     * showFragment.
     */
    private fun dismissAuthenticationDialog() {
        if (authenticationFragment?.isUpdating() == true) {
            authenticationFragment?.stopProgressUpdates()
        }
    }

    /**
     * Opens the description editor with the current text, or with the hint when the text is blank;
     * the answer returns in onActivityResult under result code 5024.
     */
    override fun onDescriptionChanged(description: String?) {
        val intent = Intent(this, SalesDescriptionActivity::class.java)
        intent.putExtra("Payment_Sales_Description",
                if (description == null || description.trim().isEmpty())
                    getString(R.string.PAYMENT_SALES_DESCRIPTION_HINT) else description)
        launchNextActivity(5024, intent)
    }

    /**
     * Stores the amount (null becomes "0"), lets the active entry fragment save it to the session,
     * and moves to payment confirmation.
     */
    override fun onAmountConfirmed(amountStr: String?) {
        amount = amountStr ?: "0"
        if (SessionState.getInstance().thirdPartyRequest != null) {
            thirdPartyFragment?.saveAmount()
        } else {
            paymentDataEntryFragment?.saveAmountsToSession()
        }
        showFragment(FragmentType.FragmentQRPaymentConfirmation, true)
    }

    /**
     * Called from onPause. Leaving the QR screen stops polling and starts the failed-payment
     * check, because onResumeActivity does not bring the QR back.
     */
    fun onPauseActivity() {
        qrExpiryTimer?.cancel()
        pollTimer?.cancel()
        if (fragmentType == FragmentType.FragmentQRPayment) {
            clearQrSession()
        }
    }

    /**
     * Example: the app goes to the background while a QR is shown. onPause cancels the timers, and
     * on return this opens amount entry, so the old QR is not shown again.
     */
    fun onResumeActivity() {
        if (fragmentType == FragmentType.FragmentQRPayment) {
            showFragment(FragmentType.FragmentQRPaymentDataEntry, true, true)
        }
    }

    /**
     * Waits for a location before any request is sent; the start and scan requests carry latitude,
     * longitude and altitude from the location provider.
     */
    override fun onConfirmPayment() {
        LoadingViewDialog.show(this, R.style.Animation_Fade_In)
        SSMPOSApp.getLocationInBackground(true, object : SSMPOSApp.LocationDelegate {
            override fun onLocationWait() {
                LoadingViewDialog.dismiss()
                // Open session with a coupon: on payment confirmation the coupon is validated
                // first, and the result leads to coupon confirmation. From coupon confirmation,
                // the coupon's finalAmount becomes the amount before the flow continues.
                if (UserSession.instance.isOpenSession()) {
                    if (!SessionState.getInstance().braneliaCoupon?.couponCode.isNullOrEmpty()) {
                        if (fragmentType == FragmentType.FragmentQRPaymentConfirmation) {
                            couponAuthPending = true
                            showFragment(FragmentType.FragmentQRAuthentication, true)
                            validateCoupon(SessionState.getInstance().braneliaCoupon?.couponCode!!)
                            return
                        }
                        amount = SessionState.getInstance().braneliaCoupon?.finalAmount.toString()
                        navigateToNextStep()
                        return
                    }
                }
                navigateToNextStep()
            }

            override fun onLocationError(error: ReaderException) {
                LoadingViewDialog.dismiss()
                // Errors whose primaryInfo is "9954" close the loading view without a message;
                // other errors show their message.
                if (error.primaryInfo != "9954") {
                    AlertDialogManager.show3(
                            SSMPOSApp.getActiveContext(),
                            null,
                            AlertDialogType.AlertDialogTypeNoAction,
                            0,
                            getString(R.string.app_name), // title
                            error.message,
                            resources.getString(R.string.ALERT_BTN_OK), // positive
                            null
                    )
                }
            }
        })
    }

    /**
     * Asks whether to cancel the transaction; the answer arrives in onButtonClick under 1031.
     */
    override fun onRefreshRequested() {
        AlertDialogManager.show3(
                SSMPOSApp.getActiveContext(),
                this,
                AlertDialogType.AlertDialogTypeTwoButtonsTwoActions,
                1031,
                resources.getString(R.string.app_name), // title
                SSMPOSApp.getActiveContext().getString(R.string.ALERT_PAYMENT_CANCEL_TRANSACTION_MSG),
                SSMPOSApp.getActiveContext().getString(R.string.ALERT_BTN_NO), // positive
                SSMPOSApp.getActiveContext().getString(R.string.ALERT_BTN_YES) // negative
        )
    }

    override fun onDoneRequested() {
        navigateBack()
    }

    /**
     * Branches on resultCode, not on requestCode: 5024 carries an edited description, and 5037
     * returns to amount entry.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode != 5024) {
            if (resultCode == 5037) {
                showFragment(FragmentType.FragmentQRPaymentDataEntry, true)
            }
        } else if (data != null) {
            var description = data.getStringExtra("Payment_Sales_Description")
            // A blank description shows the hint in the entry field but leaves itemDesc null, so
            // no description is sent with the requests.
            if (description != null && description.trim().isNotEmpty()) {
                paymentDataEntryFragment?.setDescription(description)
            } else {
                paymentDataEntryFragment?.setDescription(
                        getString(R.string.PAYMENT_SALES_DESCRIPTION_HINT))
                description = null
            }
            itemDesc = description
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setAppBarLeftButton(AppBarLeftButton.BACK)
        // The authentication fragment is created before any screen is shown, because
        // showAuthenticationFragment casts it without a null check.
        authenticationFragment = AuthenticationFragment.create(this,
                AuthenticationFragment.AuthenticationFragmentType.AuthenticationFragmentTypePaymentNoPercentage,
                resources.getString(R.string.AUTHENTICATION_INFO_LOADING), "")
        fromActivityCode = intent.extras?.getInt("From_Activity_Code") ?: 0
        ViewControlManager.setNavigationDelegate(this)
        showFragment(FragmentType.FragmentQRPaymentDataEntry, false)
    }

    override fun onPause() {
        super.onPause()
        onPauseActivity()
    }

    override fun onDestroy() {
        // Releases the tone generator's native resources and drops the reference.
        toneGenerator?.release()
        toneGenerator = null
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        onResumeActivity()
        // Registers again on each resume so that navigation requests come here while this activity
        // is in front, then refreshes the location in the background.
        ViewControlManager.setNavigationDelegate(this)
        ViewControlManager.rootModuleType = ViewControlManager.RootModuleType.SSMPOSRootModuleTypeQRPayment
        SSMPOSApp.getLocationInBackground(true)
    }

    /**
     * Callback from the confirmation fragment; rebateContinue must be non-null. Scan mode
     * continues with submitQrScan and display mode with requestQrPayment, and both rely on
     * instantRebate from the earlier response.
     */
    override fun onPaymentConfirmed(rebateContinue: Boolean?) {
        if (SessionState.getInstance().paymentSession?.qrMode == QRMode.QRModeScan) {
            submitQrScan(rebateContinue!!)
        } else {
            requestQrPayment(false, rebateContinue!!)
        }
    }

    /**
     * Plays a tone for the scan, creating the generator on first use, and then submits the scanned
     * data.
     */
    override fun onQrScanned(barcodeData: String) {
        (toneGenerator ?: ToneGenerator(5, 100).also { toneGenerator = it }).startTone(24)
        submitQrScanBarcode(barcodeData)
    }

    override fun onSurchargeRateClicked() {
        TODO("Not yet implemented")
    }

    override fun onShareRequested() {
        // Requests a new QR that replaces the one on screen.
        requestQrStart(true)
    }

    /**
     * Applies a result delivered by push through SessionState, but only when its referenceId
     * equals the current QR id. A cancel settlement, or a retryCount other than 100, opens the
     * error screen with retryCount as code and requestId as message. retryCount 100 ends polling
     * and continues as an approval in push mode.
     */
    override fun resolveIntent(): Intent? {
        // handles the result delivered by the QR push notification
        var intent: Intent? = null
        if (SessionState.getInstance().referenceId == qrStartVO?.qrId) {
            if (SessionState.getInstance().settlementId == "QR_PAYMENT_CANCEL") {
                cancelQrTimers()
                intent = Intent(this, TransactionStatusActivity::class.java)
                intent.putExtra("Transaction_Status_Activity_Type",
                    TransactionStatusActivity.ActivityType.TransactionStatusActivityTypeError)
                intent.putExtra("Transaction_Status_Title",
                    resources.getString(R.string.PAYMENT_TRANS_STAT_UNSUCCESS_NAME))
                intent.putExtra("Transaction_Status_Error_Code",
                    SessionState.getInstance().retryCount.toString())
                intent.putExtra("Transaction_Status_Error_Message",
                    SessionState.getInstance().requestId)
                launchNextActivity(5023, intent)
            } else if (SessionState.getInstance().retryCount == null ||
                SessionState.getInstance().retryCount != 100) {
                cancelQrTimers()
                intent = Intent(this, TransactionStatusActivity::class.java)
                intent.putExtra("Transaction_Status_Activity_Type",
                    TransactionStatusActivity.ActivityType.TransactionStatusActivityTypeError)
                intent.putExtra("Transaction_Status_Title",
                    resources.getString(R.string.PAYMENT_TRANS_STAT_UNSUCCESS_NAME))
                intent.putExtra("Transaction_Status_Error_Code",
                    SessionState.getInstance().retryCount.toString())
                intent.putExtra("Transaction_Status_Error_Message",
                    SessionState.getInstance().requestId)
                launchNextActivity(5023, intent)
            } else {
                perfTrace?.stop()
                SessionState.getInstance().userName = "123456789"
                receiptNumber = "1234567890"
                cancelQrTimers()
                CoreUtil.instance.removeTransactionFromReversal()
                // qrPushPending makes launchNextActivity(5014) build the push variant. The
                // returned intent is null when the coupon survey intercepts.
                qrPushPending = true
                intent = if (!Enums.AppFeature.MMPQRPrint.isSupported() && !sendReceiptEnabled) {
                    launchNextActivity(5015, null)
                } else {
                    launchNextActivity(5014, null)
                }
            }
        }
        return intent
    }
}
