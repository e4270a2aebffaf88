/*
 * Collects a cardholder signature for a payment, lets the user confirm or redo it, and then either
 * uploads it or confirms and finalises the payment through PaymentController. onCreate reads the
 * retry budget and the recurring flag, then shows PaymentSignatureFragment. onSignatureCaptured
 * routes through finishWithResult(5035) to show PaymentSignatureConfirmFragment. onConfirm stores
 * the signature in SessionState and picks the service path, and the results come back to
 * onServiceResult or onServiceError, which finish with a result code for the caller.
 * remainingAttempts is shared state that counts down on each rejected signature and decides when
 * retrying stops and only cancelling is offered.
 */
package my.com.elnefen.mpos.ui.signature

import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.os.Bundle
import app.application.ApplicationEntry
import com.baiduri.tap2pay.R
import app.config2.ErrorCodes
import app.config2.UserSession
import cardreader.BaseDeviceManager
import app.ui.dialog.AlertDialogCallback
import app.ui.dialog.AlertDialogManager
import app.ui.dialog.AlertDialogType
import error.ErrorType
import error.ReaderException
import app.navigation.ThirdPartyIntegrationManager
import app.loadingview.LoadingViewDialog
import model.EncodeRequest
import my.com.elnefen.SSMobileMPOSCore.common.SSMobileCoreEnumType.PaymentModeType
import my.com.elnefen.SSMobileMPOSCore.common.SSMobileCoreEnumType.ServiceType
import my.com.elnefen.mpos.SSMPOSApp
import my.com.elnefen.mpos.common.Enums.AppFeature
import my.com.elnefen.mpos.common.Enums.ApplicationIdentifier
import my.com.elnefen.mpos.model.vo.ConfirmPaymentVO
import my.com.elnefen.mpos.model.vo.InstantRebateVO
import my.com.elnefen.mpos.model.vo.MCCSAccountVO
import my.com.elnefen.mpos.model.vo.RewardPointTransactionVO
import my.com.elnefen.mpos.model.vo.UploadSignatureVO
import my.com.elnefen.mpos.ui.base.MPOSAppBaseActivity
import my.com.elnefen.mpos.model.vo.ApplicationTerminalVO
import app.auth2.PaymentController
import app.auth2.ServiceCallbacks
import app.auth2.SessionState
import app.attestation.CoreUtil
import payment.ReaderHandlerType
import payment.ReaderWorkFlowState
import app.setup.AppInitializer
import payment.signature.PaymentSignatureConfirmFragment
import payment.signature.PaymentSignatureFragment

/**
 * Acts as the host for both signature fragments' listeners and as the ServiceCallbacks target for
 * every PaymentController call it makes.
 */
class PaymentSignatureActivity : MPOSAppBaseActivity(), ServiceCallbacks,
                                 PaymentSignatureFragment.PaymentSignatureFragmentListener,
                                 PaymentSignatureConfirmFragment.PaymentSignatureConfirmFragmentListener
{
    // Uses up one attempt; when the count reaches zero, a final warning dialog is shown once. With
    // maxRetries 3, the third retry takes the count from 1 to 0 and shows the warning.
    override fun onRetry() {
        remainingAttempts--
        if (remainingAttempts <= 0) {
            showClearSignatureDialog()
        }
    }

    override fun onSignatureCancel() {
        // Asks before cancelling; nothing is sent to the server unless the dialog's negative
        // button is pressed.
        showCancelDialog()
    }

    override fun onConfirm() {
        // Save the signature in the session
        if (recurringSignature) {
            // The slot written here is what confirmPayment and uploadSignature later read:
            // bankCode becomes recurringSignatureImage and lastName becomes signatureImage.
            SessionState.getInstance().bankCode = signatureData
        } else {
            SessionState.getInstance().lastName = signatureData
        }

        // For a recurring payment whose current signature is not the recurring one, no service
        // call is made; the activity only returns 5034 to the caller.
        if (recurringPayment && !recurringSignature) {
            finishWithResult(5034, null)
        } else {
            // The start time marked here is read back as elapsedMillis in onServiceResult once the
            // final service succeeds.
            if (AppInitializer.configuration2.isPerformanceTestEnabled) {
                CoreUtil.getInstance().markStartTime()
            }

            // A locked session takes the single UploadSignature call; otherwise ConfirmPayment
            // runs and is followed by FinalisePayment.
            if (SessionState.getInstance().isLocked) {
                uploadSignature()
            } else {
                confirmPayment()
            }
        }
    }

    // Kept so the capture screen can be shown again after a configuration change and told the new
    // attempt count after a rejected signature.
    private var signatureFragment: PaymentSignatureFragment? = null

    // Filled from UserSession.maxRetries in readIntentExtras and decremented by onRetry; zero or
    // less means no retries remain.
    private var remainingAttempts = 0

    // Set by onSignatureCaptured and passed to the confirm fragment; stays null until a signature
    // is captured or if the capture reports null.
    private var signatureData: String? = null

    private var recurringSignature: Boolean = false
    // Evaluated once, when the activity is constructed; a missing payment session makes it false.
    private val recurringPayment: Boolean = SessionState.getInstance().paymentSession?.paymentModeType ===
                                            PaymentModeType.PaymentModeTypeCardRecurringPayment

    // ServiceCallbacks methods that this screen has no use for, left empty.
    override fun onCardsLoaded(applicationIDList: List<ApplicationEntry>) {
    }

    override fun onInstantRebate(vo: Any) {
    }

    override fun onRewardPointTransaction(vo: Any) {
    }

    override fun onTerminalsLoaded(applicationList: List<ApplicationTerminalVO>) {
    }

    override fun onAccountsReceived(mccsAccountList: List<MCCSAccountVO>) {
    }

    override fun onPinVerificationRequired(pinVerificationVO: EncodeRequest) {
    }

    override fun onPinRequired(pinVerificationVO: EncodeRequest) {
    }

    override fun onCardReadStarted() {
    }

    override fun onButtonClick(which: Int, requestId: Int) {
        // Base handling runs first; only the three error dialogs raised in onServiceError get
        // extra handling here, so dialog 1006 and any other id get nothing more.
        super.onButtonClick(which, requestId)
        when (requestId) {
            1003 -> {
                // For each of these ids, the status is sent only when isDisabled() returns true,
                // but the app is reset after a login failure in every case.
                val thirdParty = ThirdPartyIntegrationManager
                if (thirdParty.isDisabled()) {
                    thirdParty.sendStatus(ErrorCodes.codeRedirect.toString(), this.resources.getString(R.string.SERVICE_ERROR_SESSION_TIMEOUT))
                }
                SSMPOSApp.resetAfterLoginFailure()
            }

            1004 -> {
                val thirdParty = ThirdPartyIntegrationManager
                if (thirdParty.isDisabled()) {
                    thirdParty.sendStatus(ErrorCodes.codeServerError.toString(), this.resources.getString(R.string.ALERT_GENERAL_SERVICE_UNAVAILABLE_MSG))
                }
                SSMPOSApp.resetAfterLoginFailure()
            }

            1009 -> {
                val thirdParty = ThirdPartyIntegrationManager
                if (thirdParty.isDisabled()) {
                    // Sends this code with an empty message, unlike the two cases above, which
                    // send a resource string.
                    thirdParty.sendStatus("9013", "")
                }
                SSMPOSApp.resetAfterLoginFailure()
            }
        }
    }

    private fun showCancelDialog() {
        // The cancel confirmation; only BUTTON_NEGATIVE cancels the payment, and any other button
        // just closes the dialog.
        AlertDialogManager.show3(this,
            AlertDialogCallback { which, requestId ->
                when (which) {
                    DialogInterface.BUTTON_NEGATIVE -> {
                        cancelPayment()
                    }
                }
            },
            AlertDialogType.AlertDialogTypeTwoButtonsSingleAction,
            0,
            resources.getString(R.string.ALERT_PAYMENT_CANCEL_TRANSACTION_TITLE),
            when (remainingAttempts <= 0) {
                // Once retries are used up, the message switches to the wording for when no retry
                // is left.
                true -> resources.getString(R.string.ALERT_PAYMENT_NO_RETRY_CANCEL_TRANSACTION_MSG)
                false -> resources.getString(R.string.ALERT_PAYMENT_CANCEL_TRANSACTION_MSG)
            },
            resources.getString(R.string.ALERT_BTN_NO),
            resources.getString(R.string.ALERT_BTN_YES))
    }

    private fun showClearSignatureDialog() {
        // Shown with a null callback and id 1006, so dismissing it has no effect in this class
        // beyond the base handling.
        AlertDialogManager.show3(this,
            null,
            AlertDialogType.AlertDialogTypeSingleAction,
            1006,
            getString(R.string.SIGNATURE_CLEAR_TITLE),
            getString(R.string.SIGNATURE_CLEAR_LAST_WARNING),
            getString(R.string.ALERT_BTN_OK),
            null)
    }

    private fun readIntentExtras() {
        // A maxRetries of 0 counts as unset and is set to 3 in the shared UserSession, so later
        // readers see 3 as well.
        if (UserSession.getInstance().maxRetries == 0) {
            UserSession.getInstance().maxRetries = 3
        }

        remainingAttempts = UserSession.getInstance().maxRetries

        val intent = this.intent
        val extras = intent?.extras
        // A missing intent, missing extras or missing key all leave recurringSignature false.
        recurringSignature = extras?.getBoolean("Signature_Is_Recurring_Signature") ?: false
    }

    override fun onServiceResult(serviceType: ServiceType, responseObject: Any) {
        when (serviceType) {
            // Cancellation clears applicationResult and countryCode (the value confirmPayment
            // sends as transactionRequestID), then returns 5023 with error code "0" and the
            // cancelled title and message.
            ServiceType.ServiceTypeCancelPayment -> {
                // Clear the session
                SessionState.getInstance().applicationResult = null
                SessionState.getInstance().countryCode= null

                // Return back to caller
                val intent = Intent()
                intent.putExtra("Transaction_Status_Title", resources.getString(R.string.PAYMENT_TRANSACTION_IS_CANCELLED_TITLE))
                intent.putExtra("Transaction_Status_Error_Message", resources.getString(R.string.PAYMENT_TRANSACTION_IS_SUCCESSFULLY_CANCELLED_MSG))
                intent.putExtra("Transaction_Status_Error_Code", "0")
                setResult(5023, intent)
                finish()
                // The loading dialog shown by cancelPayment is dismissed only after finish() has
                // been called.
                LoadingViewDialog.dismiss()
            }

            ServiceType.ServiceTypeConfirmPayment -> {
                // Store the transaction id in the session
                val confirmPaymentResponse = responseObject as ConfirmPaymentVO
                // Saves the returned transaction ID in userName; it becomes null when
                // transactionDetail is absent.
                SessionState.getInstance().userName = confirmPaymentResponse.transactionDetail?.transactionID

                // After confirming the payment, finalise it
                finalisePayment()
            }

            // Both calls end the flow, so they share the success handling below.
            ServiceType.ServiceTypeFinalisePayment,
            ServiceType.ServiceTypeUploadSignature
            -> {
                // Only when getPrinterInfo() reports the Lighthouse handler type is the device
                // moved to the succeeded workflow state.
                if (BaseDeviceManager.getInstance().getPrinterInfo() === ReaderHandlerType.ReaderHandlerTypeLighthouse) {
                    BaseDeviceManager.getInstance().setConfig(ReaderWorkFlowState.ReaderWorkFlowStateSucceed)
                }

                LoadingViewDialog.dismiss()

                // Logging elapsed time
                val appInitializer = AppInitializer
                if (appInitializer.configuration2.isPerformanceTestEnabled) {
                    val elapsedTime = CoreUtil.getInstance().elapsedMillis
                    appInitializer.logger2.info("%s: %s", "PerformanceTest", "Payment Final Service Elapsed Time (ms) : $elapsedTime")
                }

                // Returns 5042 only for an open, restricted session that is not a recurring
                // payment and is not running as FassBayar; otherwise the feature flag chooses
                // between 5015 and 5014.
                if (UserSession.getInstance().isOpenSession && UserSession.getInstance().isRestricted && !recurringPayment && (appInitializer.configuration2.applicationIdentifier != ApplicationIdentifier.FassBayar.value)) {
                    finishWithResult(5042, null)
                } else {
                    if (AppFeature.SendReceiptAfterAcknowledgement.isSupported) {
                        finishWithResult(5015, null)
                    } else {
                        finishWithResult(5014, null)
                    }
                }
            }

            else -> {}
        }
    }

    override fun onServiceError(serviceType: ServiceType, error: ReaderException) {
        // Errors split by type: business and application errors carry a numeric code in
        // primaryInfo, and any other type returns 5023 with no message or code.
        if (error.errorType == ErrorType.SSErrorTypeBusiness) {
            val errDetails = error.message
            val errCode = error.primaryInfo!!
            // Business code 20000 still returns 5014, the same code as a plain success, but with
            // the acknowledgement message and code attached under their own keys.
            if (errCode.toInt() == 20000) {
                val intent = Intent()
                intent.putExtra("Acknoeledgement_Error_Message", errDetails)
                intent.putExtra("Acknowledgement_Error_Code", errCode)

                finishWithResult(5014, intent)
            } else {
                // Return back to caller
                val intent = Intent()
                intent.putExtra("Transaction_Status_Title", resources.getString(R.string.PAYMENT_TRANS_STAT_UNSUCCESS_NAME))
                intent.putExtra("Transaction_Status_Error_Message", errDetails)
                intent.putExtra("Transaction_Status_Error_Code", errCode)

                finishWithResult(5023, intent)
            }
        } else if (error.errorType == ErrorType.SSErrorTypeApplication) {
            val errDetails = error.message
            val errCode = error.primaryInfo!!

            // These three application codes keep the activity open and show a dialog whose request
            // id (1003, 1009, 1004) is handled in onButtonClick; the activity passes itself as the
            // callback.
            if (errCode.toInt() == ErrorCodes.codeRedirect) {
                AlertDialogManager.show3(this,
                    this,
                    AlertDialogType.AlertDialogTypeSingleAction,
                    1003,
                    resources.getString(R.string.app_name),
                    resources.getString(R.string.SERVICE_ERROR_SESSION_TIMEOUT),
                    resources.getString(R.string.ALERT_BTN_OK),
                    null)
            } else if (errCode.toInt() == 9013) {
                AlertDialogManager.show3(this,
                    this,
                    AlertDialogType.AlertDialogTypeSingleAction,
                    1009,
                    resources.getString(R.string.app_name),
                    errDetails + " " + resources.getString(R.string.SERVICE_ERROR_SESSION_TIMEOUT),
                    resources.getString(R.string.ALERT_BTN_OK),
                    null)
            } else if (errCode.toInt() == ErrorCodes.codeServerError) {
                AlertDialogManager.show3(this,
                    this,
                    AlertDialogType.AlertDialogTypeSingleAction,
                    1004,
                    resources.getString(R.string.app_name),
                    errDetails,
                    resources.getString(R.string.ALERT_BTN_OK),
                    null)
            } else {
                // Any other application code returns 5023 with the server's message and code.
                val intent = Intent()
                intent.putExtra("Transaction_Status_Title", resources.getString(R.string.PAYMENT_TRANS_STAT_UNSUCCESS_NAME))
                intent.putExtra("Transaction_Status_Error_Message", errDetails)
                intent.putExtra("Transaction_Status_Error_Code", errCode)

                finishWithResult(5023, intent)
            }
        } else {
            val intent = Intent()
            intent.putExtra("Transaction_Status_Title", resources.getString(R.string.PAYMENT_TRANS_STAT_UNSUCCESS_NAME))
            intent.putExtra("Transaction_Status_Error_Message", null as String?)
            intent.putExtra("Transaction_Status_Error_Code", null as String?)

            finishWithResult(5023, intent)
        }
        // Runs after every branch, including the ones that have already called finish().
        LoadingViewDialog.dismiss()
    }

    private fun cancelPayment() {
        // The outcome arrives through onServiceResult (ServiceTypeCancelPayment) or
        // onServiceError.
        LoadingViewDialog.show(this, R.style.Animation_Fade_In)

        PaymentController.getInstance().cancelPayment(this, this)
    }

    private fun confirmPayment() {
        LoadingViewDialog.show(this, R.style.Animation_Fade_In)

        // Builds the request entirely from SessionState and the app's location provider; the two
        // signature images are the values onConfirm has just stored.
        val confirmPaymentRequest = ConfirmPaymentVO()
        confirmPaymentRequest.transactionRequestID = SessionState.getInstance().countryCode
        confirmPaymentRequest.itemDesc = SessionState.getInstance().address
        confirmPaymentRequest.itemImage = SessionState.getInstance().firstName
        confirmPaymentRequest.signatureImage = SessionState.getInstance().lastName
        confirmPaymentRequest.recurringSignatureImage = SessionState.getInstance().bankCode
        confirmPaymentRequest.latitude = SSMPOSApp.getLocationProvider().latitude
        confirmPaymentRequest.longitude = SSMPOSApp.getLocationProvider().longitude
        confirmPaymentRequest.altitude = SSMPOSApp.getLocationProvider().altitude

        // Add auth token for third party integration
        val thirdParty = ThirdPartyIntegrationManager
        // When isDisabled() returns true, the third-party auth token is attached and marked
        // mandatory; the token is null when there is no thirdPartyRequest.
        if (thirdParty.isDisabled()) {
            val thirdPartyRequest = SessionState.getInstance().thirdPartyRequest
            confirmPaymentRequest.authToken = thirdPartyRequest?.authToken
            confirmPaymentRequest.isAuthTokenMandatory = true
        }
        // Uses the app's active context rather than this activity; the callbacks still come to
        // this activity.
        PaymentController.getInstance().confirmPayment(SSMPOSApp.getActiveContext(), confirmPaymentRequest, this)
    }

    private fun finalisePayment() {
        // Called only after a successful ConfirmPayment, and it shows no loading dialog of its
        // own.
        PaymentController.getInstance().finalisePayment(SSMPOSApp.getActiveContext(), this)
    }

    private fun uploadSignature() {
        LoadingViewDialog.show(this, R.style.Animation_Fade_In)

        val uploadSignatureRequest = UploadSignatureVO()
        // The transaction ID comes from applicationResult and the payment mode from
        // paymentSession.reference; either is null if its session object is missing.
        uploadSignatureRequest.transactionID = SessionState.getInstance().applicationResult?.transactionID
        uploadSignatureRequest.paymentModeId = SessionState.getInstance().paymentSession?.reference
        uploadSignatureRequest.signatureImage = SessionState.getInstance().lastName
        uploadSignatureRequest.recurringSignatureImage = SessionState.getInstance().bankCode
        PaymentController.getInstance().uploadSignature(SSMPOSApp.getActiveContext(), uploadSignatureRequest, this)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        // Reapplies the orientation rules and shows the stored capture fragment again after a
        // configuration change.
        updateOrientation()
        showFragment(signatureFragment)
    }

    private fun finishWithResult(resultCode: Int, data: Intent?) {
        // Maps result codes to actions; any code not listed here does nothing.
        when (resultCode) {
            // Results returned to the caller
            5014,
            5015,
            5023,
            5042,
            5034
            -> {
                // Every code listed above hands its result and the optional extras to the caller
                // and closes the activity.
                setResult(resultCode, data)
                finish()
            }

            // Show the signature confirmation screen
            5035 -> {
                // 5035 never reaches the caller; it swaps in the confirmation screen with the
                // current signatureData.
                val fragment = PaymentSignatureConfirmFragment.newInstance(signatureData)
                showFragment(fragment)
            }
        }
    }

    private fun updateOrientation() {
        val isTablet = resources.getBoolean(R.bool.is_tablet)
        // Check if the current device is a tablet, and update the orientation accordingly
        if (isTablet) {
            // On tablets, a portrait_only resource forces portrait; otherwise the screen is locked
            // to its current orientation.
            requestedOrientation = if (resources.getBoolean(R.bool.portrait_only)) {
                // Portrait only
                ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            } else {
                // Lock the current orientation
                ActivityInfo.SCREEN_ORIENTATION_LOCKED
            }
        } else {
            // On phones, portrait is switched to landscape, and an orientation that is already
            // landscape is left untouched.
            if (resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            }
        }
    }

    // Listener callbacks that need no action here.
    override fun onCancelled() {
    }

    override fun onAborted() {
    }

    override fun onSelectionCleared() {
    }

    override fun onConfirmCancel() {
        // With no attempts left, rejecting the signature offers only cancellation. With attempts
        // left, onRetry uses one up (and may show the last warning), the screen goes back to
        // capture, and the fragment shows the new count; with 3 attempts, the fourth rejection
        // opens the cancel dialog.
        if (remainingAttempts <= 0) {
            showCancelDialog()
        } else {
            onRetry()

            super.navigateBack()

            signatureFragment?.setRemainingAttempts(remainingAttempts)
        }
    }

    override fun onProcessing() {
    }

    override fun onSignatureCaptured(signature: String?) {
        // Keep the captured signature and show it for confirmation
        signatureData = signature
        finishWithResult(5035, null)
    }

    override fun handleGoingToBackground() {
        // The backgrounded flag makes the base handling run once per transition into the
        // background.
        if (!backgrounded) {
            super.handleGoingToBackground()
            backgrounded = true
        }
    }

    override fun handleReturnFromBackground() {
        // The matching guard for returning: the base handling runs only if the activity was marked
        // as backgrounded.
        if (backgrounded) {
            super.handleReturnFromBackground()
            backgrounded = false
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // readIntentExtras must run before the fragment is created, because the fragment receives
        // remainingAttempts.
        super.onCreate(savedInstanceState)

        // modify statusBar/titleBar button status
        setAppBarLeftButton(MPOSAppBaseActivity.AppBarLeftButton.NONE)

        // Populate the opening variables
        readIntentExtras()

        // Show the payment signature fragment
        signatureFragment = PaymentSignatureFragment.newInstance(intent, remainingAttempts)
        showFragment(signatureFragment)

        // Apply the initial orientation
        updateOrientation()
    }

    override fun onResume() {
        super.onResume()

        // Calls the return handler only if the activity was marked as backgrounded when it
        // resumes.
        if (backgrounded) {
            handleReturnFromBackground()
        }
    }

    override fun onPause() {
        // backgrounded is cleared and, unless finishing is set, set again by
        // handleGoingToBackground. finishing is cleared afterwards, so it skips the background
        // handling for this one pause only.
        super.onPause()
        backgrounded = false

        if (!finishing) {
            handleGoingToBackground()
        }
        finishing = false
    }
}
