/*
 * Handles this app's side of a third-party app integration. An incoming request is parsed and
 * stored in SessionState. It is then checked (caller, preconditions, supported action, amount),
 * mapped onto a card or QR payment selection, and routed to a screen or a backend call. Each
 * outcome ends in a ThirdPartyIntegrationResponseVO returned to the calling app. Nearly all logic
 * sits in the companion object Flow, whose methods talk through the shared SessionState,
 * PaymentState and UserSession singletons rather than through parameters, so processRequest must
 * store the request before any other step reads it. The single manager instance only serves as the
 * engine's launch delegate and as the alert-dialog callback.
 */
package app.navigation

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.os.CountDownTimer

import app.attestation.PaymentState
import app.auth2.AuthService
import app.auth2.JsCoreManager
import app.auth2.PaymentController
import app.auth2.QrPaymentManager
import app.auth2.SessionState
import app.codec.TextUtil
import app.config2.UserSession
import cardreader.BaseDeviceManager
import util.DisplayUtils
import app.loadingview.LoadingViewDialog
import app.navigation.ViewControlManager.RootModuleType
import app.setup.AppInitializer
import app.setup.PaymentSelection
import app.setup.SignedInServices
import app.ui.dialog.AlertDialogCallback
import app.ui.dialog.AlertDialogManager
import app.ui.dialog.AlertDialogType
import app.util.CardConnection
import navigation.AppNavigator
import util.MainThreadRunner

import com.baiduri.tap2pay.R

import my.com.elnefen.SSMobileMPOSCore.common.SSMobileCoreEnumType.MoreOptionType
import my.com.elnefen.SSMobileMPOSCore.common.SSMobileCoreEnumType.PaymentMethodType
import my.com.elnefen.SSMobileMPOSCore.common.SSMobileCoreEnumType.PaymentModeType
import my.com.elnefen.SSMobileMPOSCore.common.SSMobileCoreEnumType.QRMode
import my.com.elnefen.SSMobileMPOSCore.common.SSMobileCoreEnumType.QRType
import my.com.elnefen.SSMobileMPOSCore.common.SSMobileCoreEnumType.QrInquiryType
import my.com.elnefen.SSMobileThirdPartyEngine.ThirdPartyIntegrationDelegate
import my.com.elnefen.SSMobileThirdPartyEngine.ThirdPartyIntegrationHandler
import my.com.elnefen.SSMobileThirdPartyEngine.model.vo.ThirdPartyDescriptionVO
import my.com.elnefen.SSMobileThirdPartyEngine.model.vo.ThirdPartyEppPackageVO
import my.com.elnefen.SSMobileThirdPartyEngine.model.vo.ThirdPartyEppTierVO
import my.com.elnefen.SSMobileThirdPartyEngine.model.vo.ThirdPartyIntegrationRequestVO
import my.com.elnefen.SSMobileThirdPartyEngine.model.vo.ThirdPartyIntegrationResponseVO
import my.com.elnefen.SSMobileThirdPartyEngine.model.vo.ThirdPartyRecurringPaymentVO
import my.com.elnefen.SSMobileThirdPartyEngine.shared.ThirdPartyEnum
import my.com.elnefen.mpos.SSMPOSApp
import my.com.elnefen.mpos.SSMPOSMainActivity
import my.com.elnefen.mpos.common.Enums.AppFeature
import my.com.elnefen.mpos.model.vo.GetSSOTokenVO
import my.com.elnefen.mpos.model.vo.InstantRebateVO
import my.com.elnefen.mpos.model.vo.LoginVO
import my.com.elnefen.mpos.model.vo.PaymentMethodVO
import my.com.elnefen.mpos.model.vo.PaymentModeVO
import my.com.elnefen.mpos.model.vo.QRInquiryVO
import my.com.elnefen.mpos.model.vo.QRStartVO
import my.com.elnefen.mpos.model.vo.QRTypeVO
import my.com.elnefen.mpos.model.vo.RecurringPaymentVO
import my.com.elnefen.mpos.model.vo.RegistrationVO
import my.com.elnefen.mpos.model.vo.TransactionStatusVO
import my.com.elnefen.mpos.ui.base.AppBaseActivity
import my.com.elnefen.mpos.ui.login.FingerPrintPermissionActivity
import my.com.elnefen.mpos.ui.login.LoginActivity
import my.com.elnefen.mpos.ui.login.PermissionAccessActivity
import my.com.elnefen.mpos.ui.payment.PaymentMainActivity

import org.junit.Assert

import payment.CardType
import payment.ReaderHandlerType

/**
 * Implements both AlertDialogCallback and ThirdPartyIntegrationDelegate so one object can own the
 * launch-failure alert and receive the launch callbacks from ThirdPartyIntegrationHandler, which
 * returnToThirdParty registers as its delegate before each response. Construct it only through
 * getOrCreateManager.
 */
class ThirdPartyIntegrationManager : AlertDialogCallback,
    ThirdPartyIntegrationDelegate {

    /**
     * Constructing a second object while the companion's instance field is set fails this
     * assertion with an AssertionError. getOrCreateManager constructs only when the field is null,
     * so going through it always keeps exactly one object.
     */
    init {
        Assert.assertTrue("Duplication of singleton instance", instance == null)
    }

    /**
     * Completion callback; registerListener stores a single one in the companion's listener field.
     */
    interface Listener {
        fun onCompleted()
    }

    /**
     * Holds the whole request flow. Its fields are process-wide state shared by every call: the
     * lazily created manager, an optional listener, the current timeout timer and an
     * awaiting-result flag. Request data itself is not kept here but in
     * SessionState.getInstance().thirdPartyRequest, which nearly every method below reads.
     */
    companion object Flow {

        /**
         * Set only by getOrCreateManager. It is read by the init assertion and passed to
         * ThirdPartyIntegrationHandler.setDelegate in returnToThirdParty.
         */
        private var instance: ThirdPartyIntegrationManager? = null
        internal var listener: Listener? = null
        /**
         * At most one timer is held: startTimer cancels the previous one before creating another,
         * and cancelTimer nulls the field so a second cancel does nothing.
         */
        private var timer: CountDownTimer? = null
        var isAwaitingResult: Boolean = false

        /**
         * Replaces any listener registered earlier; only the latest one is held.
         */
        fun registerListener(listener: Listener) {
            this.listener = listener
        }

        /**
         * Returns true only when ThirdPartyIntegrationHandler parses a request out of the
         * activity. The parsed request is then stored in both SessionState and PaymentState, where
         * all later steps read it. When parsing yields null, nothing is stored or cleared here and
         * the result is false, so SessionState keeps whatever request it held before.
         */
        fun processRequest(activity: Activity): Boolean {
            val request = ThirdPartyIntegrationHandler.processRequestThirdPartyIntegration(activity)
            return request?.let {
                SSMPOSApp.clearLottieCache()
                SessionState.getInstance().thirdPartyRequest = it
                PaymentState.getInstance().setThirdPartyRequest(it)
                true
            } ?: false
        }

        /**
         * Checks the caller's bundle id first and its signature second, each against a list of
         * entries separated by '|'. A request value passes when it equals any entry ignoring case.
         * The first failing check sends status 9813 with the not-permitted message to the caller
         * and returns false, so the signature is never checked after a bundle-id failure.
         */
        fun validateCaller(requestVO: ThirdPartyIntegrationRequestVO): Boolean {
            // Allowed bundle ids, separated by "|"; empty accepts any caller
            val allowedBundleIds = ""
            var isMatchBundleId = allowedBundleIds.isEmpty()

            if (allowedBundleIds.isNotEmpty()) {
                // Example: a list "a.b|c.d" splits into "a.b" and "c.d", and a request bundle id
                // "C.D" matches the second because the comparison ignores case. The loop keeps
                // scanning after a match, which only repeats the same true assignment.
                for (bundleId in allowedBundleIds.split("|")) {
                    if (requestVO.thirdPartyBundleID.equals(bundleId, true)) {
                        isMatchBundleId = true
                    }
                }
            }

            if (!isMatchBundleId) {
                sendStatus("9813",
                    SSMPOSApp.getActiveContext().resources.getString(R.string.ALERT_THIRD_PARTY_APP_INTEGRATION_NOT_PERMITTED_MSG)
                )
                return false
            }

            // Allowed signatures, separated by "|"; empty accepts any caller
            val allowedSignatures = ""
            var isMatchSignature = allowedSignatures.isEmpty()

            if (allowedSignatures.isNotEmpty()) {
                // Same matching as for bundle ids: any single '|'-separated entry equal to
                // thirdPartySignature, ignoring case, lets the request through.
                for (signature in allowedSignatures.split("|")) {
                    if (requestVO.thirdPartySignature.equals(signature, true)) {
                        isMatchSignature = true
                    }
                }
            }

            if (!isMatchSignature) {
                sendStatus("9813",
                    SSMPOSApp.getActiveContext().resources.getString(R.string.ALERT_THIRD_PARTY_APP_INTEGRATION_NOT_PERMITTED_MSG)
                )
                return false
            }

            return true
        }

        /**
         * QR refunds skip every check below. For other actions the item description is rebuilt
         * first, so the value read next belongs to the current request. A device-bound session
         * with no description fails. In offline mode the JsCoreManager download is started. After
         * that, an unbound session with no description passes, and any other description must pass
         * the CardConnection check. Online sessions that get past the first test pass.
         */
        fun checkPreconditions(): Boolean {
            if (SessionState.getInstance().thirdPartyRequest?.actionType == ThirdPartyEnum.ActionType.ActionTypeQRRefund) {
                return true
            }
            // Must run before reading itemDescription, because it overwrites
            // SessionState.itemDescription, writing an empty string when the request carries
            // neither description items nor a description map.
            callBuildItemDescription()
            val itemDescription = SessionState.getInstance().itemDescription
            val isDeviceBind = UserSession.getInstance().isDeviceBound()

            if (isDeviceBind &&
                (itemDescription.isNullOrEmpty())
            ) {
                return false
            }

            if (UserSession.getInstance().isOfflineMode()) {
                JsCoreManager.instance.download(SSMPOSApp.getActiveContext())

                if (!isDeviceBind && itemDescription.isNullOrEmpty()) {
                    return true
                }

                // Example: "Chef's set" is checked as "Chef`s set". The replaced text is used only
                // for the check; SessionState keeps the original description.
                val target = itemDescription?.replace("'", "`")

                // Check for dangerous keys
                if (!CardConnection.getInstance().check(target).isValid) return false
            }

            return true
        }

        /**
         * Normalises and then validates the request amount. With the compact amount format on, the
         * raw amount is divided by a power of ten derived from decimalPlaces, formatted by
         * TextUtil, stripped of commas and written back into the request. Every action except QR
         * refund then needs a non-empty amount above zero; with no stored request those actions
         * count as invalid.
         */
        fun isAmountValid(): Boolean {
            val sessionState = SessionState.getInstance()
            val request = sessionState.thirdPartyRequest

            // Third Party integration supply the amount based on decimal separator ,
            if (AppInitializer.configuration2.isCompactAmountFormat) {
                // Builds the divider. 1 shl (2 - decimalPlaces) gives 1, 2 or 4 for decimalPlaces
                // "2", "1" or "0". Its binary text, "1", "10" or "100", is then read back as a
                // decimal number, giving a divider of 1, 10 or 100.
                val binaryString = Integer.toBinaryString(1.shl(
                        2 - Integer.parseInt(AppInitializer.configuration2.decimalPlaces))
                )
                val divider = Integer.parseInt(binaryString)
                // Divide by currency exponent
                if (request != null) {
                    val amount = request.amount
                    // Example: with decimalPlaces "0" the divider is 100, so an amount of "1250"
                    // becomes 12.5 before formatting. A null amount is treated as "0".
                    val formatted = TextUtil.formatDoubleWithFlag(
                            (amount ?: "0").toDouble() / divider, false
                    )
                    request.amount = formatted.replace(",", "")
                }
                // Reassigns the same request object, which was already changed in place above.
                sessionState.thirdPartyRequest = request
            }

            if (request?.actionType != ThirdPartyEnum.ActionType.ActionTypeQRRefund) {
                // Example: "0" and "-5" fail, and "12.5" passes. The non-null assertions run only
                // after isNullOrEmpty has ruled out a missing request or amount, because the ||
                // short-circuits.
                if (request?.amount.isNullOrEmpty() || !(request!!.amount!!.toDouble() > 0.0)) {
                    return false
                }
            }
            return true
        }

        /**
         * Decides by integration type. A normal integration accepts five action types (undefined,
         * payment, QR payment, recurring and installment). An SSO integration accepts sixteen. Any
         * other integration type returns false. The log line runs before the decision, so every
         * checked request is logged.
         */
        fun isActionSupported(vo: ThirdPartyIntegrationRequestVO): Boolean {
            AppInitializer.logger2.info("Check ActionType : " + vo.actionType.name + ", IntegrationType: " + vo.integrationType.name)

            if (vo.integrationType == ThirdPartyEnum.IntegrationType.IntegrationTypeNormal) {
                return vo.actionType == ThirdPartyEnum.ActionType.ActionTypeUndefined || vo.actionType == ThirdPartyEnum.ActionType.ActionTypePayment ||
                        vo.actionType == ThirdPartyEnum.ActionType.ActionTypeQRPayment || vo.actionType == ThirdPartyEnum.ActionType.ActionTypeRecurringPayment ||
                        vo.actionType == ThirdPartyEnum.ActionType.ActionTypeInstallmentPayment
            } else if (vo.integrationType == ThirdPartyEnum.IntegrationType.IntegrationTypeSSO) {
                return vo.actionType == ThirdPartyEnum.ActionType.ActionTypeRegistration || vo.actionType == ThirdPartyEnum.ActionType.ActionTypePayment ||
                        vo.actionType == ThirdPartyEnum.ActionType.ActionTypePaymentOption || vo.actionType == ThirdPartyEnum.ActionType.ActionTypeRefund ||
                        vo.actionType == ThirdPartyEnum.ActionType.ActionTypeGetToken || vo.actionType == ThirdPartyEnum.ActionType.ActionTypeGetTransactionStatus ||
                        vo.actionType == ThirdPartyEnum.ActionType.ActionTypeSalesHistory || vo.actionType == ThirdPartyEnum.ActionType.ActionTypeQRPayment ||
                        vo.actionType == ThirdPartyEnum.ActionType.ActionTypeQRPaymentOption || vo.actionType == ThirdPartyEnum.ActionType.ActionTypeQRRefund ||
                        vo.actionType == ThirdPartyEnum.ActionType.ActionTypeQRCheckStatus || vo.actionType == ThirdPartyEnum.ActionType.ActionTypeVoidPayment ||
                        vo.actionType == ThirdPartyEnum.ActionType.ActionTypeRecurringPayment || vo.actionType == ThirdPartyEnum.ActionType.ActionTypeInstallmentPayment ||
                        vo.actionType == ThirdPartyEnum.ActionType.ActionTypeQuickChip ||
                        vo.actionType == ThirdPartyEnum.ActionType.ActionTypeQuickChipCompletion
            }

            return false
        }

        /**
         * Lists ten action types treated as payments; ActionTypeUndefined is not among them. In
         * resumeAfterLaunch, void payment and quick-chip completion are caught by an earlier
         * branch, so only the other eight reach the payment branch there.
         */
        fun isPaymentAction(actionType: ThirdPartyEnum.ActionType): Boolean {
            return (actionType == ThirdPartyEnum.ActionType.ActionTypePaymentOption ||
                    actionType == ThirdPartyEnum.ActionType.ActionTypePayment ||
                    actionType == ThirdPartyEnum.ActionType.ActionTypeRecurringPayment ||
                    actionType == ThirdPartyEnum.ActionType.ActionTypeInstallmentPayment ||
                    actionType == ThirdPartyEnum.ActionType.ActionTypeRefund ||
                    actionType == ThirdPartyEnum.ActionType.ActionTypeQRPayment ||
                    actionType == ThirdPartyEnum.ActionType.ActionTypeQRPaymentOption ||
                    actionType == ThirdPartyEnum.ActionType.ActionTypeQuickChip ||
                    actionType == ThirdPartyEnum.ActionType.ActionTypeQuickChipCompletion ||
                    actionType == ThirdPartyEnum.ActionType.ActionTypeVoidPayment)
        }

        /**
         * True whenever SessionState holds a request, as stored by processRequest.
         */
        fun hasRequest(): Boolean {
            return SessionState.getInstance().thirdPartyRequest != null
        }

        /**
         * Continues the stored request once the session is up. It dismisses the loading view,
         * marks the session active and the user logged in, then branches on the action type.
         * Branch order matters: registration comes first; then sales history and credit
         * settlement; then transaction status, void and quick-chip completion; then the
         * isPaymentAction types; then QR check status and refund; then get-token. With no stored
         * request, only the first three steps run.
         */
        fun resumeAfterLaunch() {
            LoadingViewDialog.dismiss()
            SSMPOSApp.updateSessionActive(true)
            UserSession.getInstance().setLoggedIn(true)
            val request = SessionState.getInstance().thirdPartyRequest

            request?.let {
                if (it.actionType == ThirdPartyEnum.ActionType.ActionTypeRegistration) {
                    var delay: Long = 0
                    // Registration success is posted after a delay of 1000, with the navigation
                    // stack cleared first, when the card reader manager is paused and its
                    // printerInfo is the Zenvira handler type. Otherwise the delay is 0, and the
                    // status is still posted rather than sent inline.
                    if (BaseDeviceManager.getInstance()
                            .isPaused && BaseDeviceManager.getInstance().printerInfo == ReaderHandlerType.ReaderHandlerTypeZenvira
                    ) {
                        AppNavigator.clearStack()
                        delay = 1000
                    }
                    MainThreadRunner.postDelayed({
                        sendStatus(
                            "10",
                            SSMPOSApp.getActiveContext().resources.getString(
                                R.string.ALERT_THIRD_PARTY_APP_STATUS_MESSAGE_SUCCESS
                            )
                        )
                    }, delay)
                } else if (it.actionType == ThirdPartyEnum.ActionType.ActionTypeSalesHistory ||
                        it.actionType == ThirdPartyEnum.ActionType.ActionTypeCreditSettlement
                ) {
                    // Opens the main activity with route code 5003 and sets the landing root
                    // module, the same steps launchActivityForCode(5003) performs.
                    val intent = Intent(
                        SSMPOSApp.getActiveContext(),
                        SSMPOSMainActivity::class.java
                    )
                    intent.putExtra("Route_To_Activity_Code", 5003)
                    SSMPOSApp.getActiveContext().startActivity(intent)
                    ViewControlManager.rootModuleType =
                        RootModuleType.SSMPOSRootModuleTypeLanding

                } else if (it.actionType == ThirdPartyEnum.ActionType.ActionTypeGetTransactionStatus ||
                        it.actionType == ThirdPartyEnum.ActionType.ActionTypeVoidPayment ||
                        it.actionType == ThirdPartyEnum.ActionType.ActionTypeQuickChipCompletion
                ) {
                    // These actions need no payment selection. The status query is sent with the
                    // request's referenceNo, and TransactionStatusCallback takes over from there.
                    requestTransactionStatus()

                } else if (isPaymentAction(it.actionType)) {
                    // Payment actions must first get a selection from preparePayment and then pass
                    // isAmountValid before anything opens. A failed selection sends 9987 with the
                    // payment-type-not-found message. A failed amount sends 9803 with the
                    // invalid-amount message.
                    val isSelectionOK = preparePayment(it.actionType)
                    if (isSelectionOK) {
                        if (isAmountValid()) {
                            // QR payments do not open a screen here. A loading view is posted to
                            // the main thread and a background location lookup is started with a
                            // QrLaunchListener. callQrPayment later reads its coordinates from the
                            // location provider.
                            if (it.actionType == ThirdPartyEnum.ActionType.ActionTypeQRPayment) {
                                MainThreadRunner.post {
                                    LoadingViewDialog.show(
                                        SSMPOSApp.getActiveContext(),
                                        R.style.Animation_Fade_In
                                    )
                                }
                                SSMPOSApp.getLocationInBackground(
                                    true, QrLaunchListener()
                                )
                            } else {
                                // Card payments open the main activity with route code 5003 and
                                // the landing root module.
                                val intent = Intent(
                                    SSMPOSApp.getActiveContext(),
                                    SSMPOSMainActivity::class.java
                                )
                                intent.putExtra("Route_To_Activity_Code", 5003)
                                SSMPOSApp.getActiveContext().startActivity(intent)
                                ViewControlManager.rootModuleType =
                                    RootModuleType.SSMPOSRootModuleTypeLanding
                            }
                        } else {
                            sendStatus(
                                "9803",
                                SSMPOSApp.getActiveContext().resources.getString(
                                    R.string.ALERT_THIRD_PARTY_INVALID_AMOUNT
                                )
                            )
                        }
                    } else {
                        sendStatus(
                            "9987",
                            SSMPOSApp.getActiveContext().resources.getString(
                                R.string.ALERT_THIRD_PARTY_PAYMENT_TYPE_NOT_FOUND_MSG
                            )
                        )
                    }
                } else if (it.actionType == ThirdPartyEnum.ActionType.ActionTypeQRCheckStatus ||
                        it.actionType == ThirdPartyEnum.ActionType.ActionTypeQRRefund
                ) {
                    // For QR check status and refund, preparePayment also sends the QR inquiry
                    // itself, so only a failed selection is reported back from here.
                    val isSelectionOK = preparePayment(it.actionType)
                    if (!isSelectionOK) {
                        sendStatus(
                            "9987",
                            SSMPOSApp.getActiveContext().resources.getString(
                                R.string.ALERT_THIRD_PARTY_PAYMENT_TYPE_NOT_FOUND_MSG
                            )
                        )
                    }
                } else if (it.actionType == ThirdPartyEnum.ActionType.ActionTypeGetToken) {
                    // Get-token requests report status 10 with the success message as soon as the
                    // session resumes.
                    sendStatus(
                        "10",
                        SSMPOSApp.getActiveContext().resources.getString(
                            R.string.ALERT_THIRD_PARTY_APP_STATUS_MESSAGE_SUCCESS
                        )
                    )
                } else if (it.actionType == ThirdPartyEnum.ActionType.ActionTypeRegistration) {
                    sendStatus(
                        "10",
                        SSMPOSApp.getActiveContext().getString(R.string.ALERT_THIRD_PARTY_APP_STATUS_MESSAGE_SUCCESS)
                    )
                }
            }
        }

        /**
         * Turns an action type into a payment selection stored in SessionState.paymentSession and
         * PaymentState. It returns false when the merchant's method list offers no matching mode.
         * Card actions (nine types) and QR actions (four types) take separate paths. Any other
         * type returns false without storing anything. Most successful paths store the chosen id
         * as both selection.reference and PaymentState.requestId: the first matching mode id for
         * cards, or the request's QR value for QR.
         */
        fun preparePayment(actionType: ThirdPartyEnum.ActionType): Boolean {
            val sessionState = SessionState.getInstance()
            // Read once; several steps below look only at the first entry of this list or of lists
            // derived from it.
            val paymentMethodList: ArrayList<PaymentMethodVO> = SSMPOSApp.getPaymentMethodList()
            var paymentMode = ""
            val selection = PaymentSelection()

            if (actionType == ThirdPartyEnum.ActionType.ActionTypePaymentOption ||
                actionType == ThirdPartyEnum.ActionType.ActionTypePayment ||
                actionType == ThirdPartyEnum.ActionType.ActionTypeRecurringPayment ||
                actionType == ThirdPartyEnum.ActionType.ActionTypeInstallmentPayment ||
                actionType == ThirdPartyEnum.ActionType.ActionTypeRefund ||
                actionType == ThirdPartyEnum.ActionType.ActionTypeQuickChip ||
                actionType == ThirdPartyEnum.ActionType.ActionTypeQuickChipCompletion ||
                actionType == ThirdPartyEnum.ActionType.ActionTypeUndefined ||
                actionType == ThirdPartyEnum.ActionType.ActionTypeVoidPayment) {
                // Verify card support
                if (paymentMethodList.size > 0) {
                    if ((paymentMethodList[0].paymentModeList?.size ?: 0) > 0) {
                        val paymentModeId = paymentMethodList[0].paymentModeList!![0].paymentModeId
                        if (paymentModeId != null) {
                            paymentMode = paymentModeId
                        }
                    }
                }

                // Get payment card method list
                val paymentMethodCards = ArrayList<PaymentMethodVO>()
                // A method counts as a card method when the id of its first payment mode maps to
                // card payment; a method with no modes is tested with an empty id. Only the first
                // card method found is used by every branch below.
                for (p in paymentMethodList) {
                    if (PaymentMethodType.fromPaymentModeId(p.paymentModeList?.firstOrNull()?.paymentModeId ?: "") == PaymentMethodType.PaymentMethodTypeCardPayment) {
                        paymentMethodCards.add(p)
                    }
                }

                // Without any card method, no card action can be served, whatever the action type.
                if (paymentMethodCards.isEmpty()) {
                    return false
                }
                selection.paymentMethodType = PaymentMethodType.PaymentMethodTypeCardPayment


                // Verify payment mode support
                if (actionType == ThirdPartyEnum.ActionType.ActionTypePaymentOption) {
                    // For the option screen, a masked-card session is limited to one-time payment
                    // modes and gets a preselected reference. An unmasked session is offered every
                    // mode of the first card method, with no reference or requestId set.
                    if (UserSession.getInstance().isCardMasked()) {
                        val paymentModeArrayList = ArrayList<PaymentModeVO>()
                        if (paymentMethodCards[0].paymentModeList != null) {
                            for (p in paymentMethodCards[0].paymentModeList!!) {
                                if (PaymentModeType.fromModeId(p.paymentModeId) == PaymentModeType.PaymentModeTypeCardOneTimePayment) {
                                    paymentModeArrayList.add(p)
                                }
                            }
                        }

                        if (paymentModeArrayList.isEmpty()) {
                            return false
                        }

                        // Only support single payment type mode
                        sessionState.paymentModes = paymentModeArrayList
                        selection.reference = paymentModeArrayList[0].paymentModeId
                        selection.paymentModeType = PaymentModeType.PaymentModeTypeCardOneTimePayment
                        sessionState.paymentSession = selection

                        PaymentState.getInstance().requestId = selection.reference
                        PaymentState.getInstance().paymentMethod = selection.paymentMethodType
                    } else {
                        sessionState.paymentSession = selection
                        sessionState.paymentModes = paymentMethodCards[0].paymentModeList
                        PaymentState.getInstance().paymentMethod = selection.paymentMethodType
                    }

                    return true
                } else if (actionType == ThirdPartyEnum.ActionType.ActionTypeRecurringPayment && !UserSession.getInstance().isCardMasked()) {
                    val paymentModeArrayList = ArrayList<PaymentModeVO>()
                    if (paymentMethodCards[0].paymentModeList != null) {
                        for (p in paymentMethodCards[0].paymentModeList!!) {
                            if (PaymentModeType.fromModeId(p.paymentModeId) == PaymentModeType.PaymentModeTypeCardRecurringPayment) {
                                paymentModeArrayList.add(p)
                            }
                        }
                    }

                    if (paymentModeArrayList.isEmpty()) {
                        return false
                    }
                    selection.reference = paymentModeArrayList.get(0).paymentModeId
                    selection.paymentModeType = PaymentModeType.PaymentModeTypeCardRecurringPayment
                    sessionState.paymentSession = selection

                    // Push which payment method selected card
                    PaymentState.getInstance().requestId = selection.reference
                    PaymentState.getInstance().paymentMethod = selection.paymentMethodType
                    // The request's frequencyValue is an index into the
                    // PAYMENT_RECURRING_ENTRY_FREQUENCY_ARRAY resource; an index outside the array
                    // leaves frequency unset. buildResponse turns the stored text back into an
                    // index with indexOf on the same array.
                    val frequencyArray = SSMPOSApp.getActiveContext().resources.getStringArray(
                        R.array.PAYMENT_RECURRING_ENTRY_FREQUENCY_ARRAY
                    )
                    val frequencyList = frequencyArray.asList()
                    val recurringPayment = RecurringPaymentVO()
                    recurringPayment.duration = sessionState.thirdPartyRequest?.thirdPartyRecurringPaymentVO?.duration
                    sessionState.thirdPartyRequest?.thirdPartyRecurringPaymentVO?.frequencyValue?.let {
                        frequencyList.getOrNull(it)?.let { f -> recurringPayment.frequency = f }
                    }
                    recurringPayment.referenceId = sessionState.thirdPartyRequest?.thirdPartyRecurringPaymentVO?.referenceId
                    val userTag =
                        UserSession.getInstance().getUserTags()
                    // The first user tag becomes the recurring MID; a null tag list leaves it
                    // null.
                    recurringPayment.recurringMid = userTag?.get(0)
                    sessionState.recurringPayment = recurringPayment

                    return true
                } else if (actionType == ThirdPartyEnum.ActionType.ActionTypeInstallmentPayment && !UserSession.getInstance().isCardMasked()) {
                    // Each remaining card branch repeats one rule: filter the first card method's
                    // modes by a single PaymentModeType, fail when none match, and keep the first
                    // match. A change to that rule has to be made in every copy.
                    val paymentModeArrayList = ArrayList<PaymentModeVO>()
                    if (paymentMethodCards[0].paymentModeList != null) {
                        for (p in paymentMethodCards[0].paymentModeList!!) {
                            if (PaymentModeType.fromModeId(p.paymentModeId) == PaymentModeType.PaymentModeTypeCardInstallmentPayment) {
                                paymentModeArrayList.add(p)
                            }
                        }
                    }

                    if (paymentModeArrayList.isEmpty()) {
                        return false
                    }
                    selection.reference = paymentModeArrayList.get(0).paymentModeId
                    selection.paymentModeType = PaymentModeType.PaymentModeTypeCardInstallmentPayment
                    sessionState.paymentSession = selection

                    // Push which payment method selected card
                    PaymentState.getInstance().requestId = selection.reference
                    PaymentState.getInstance().paymentMethod = selection.paymentMethodType
                    // Installment also rebuilds SessionState.itemDescription from the request,
                    // which the other card branches leave untouched.
                    callBuildItemDescription()

                    return true
                } else if (actionType == ThirdPartyEnum.ActionType.ActionTypePayment ||
                        actionType == ThirdPartyEnum.ActionType.ActionTypeUndefined
                ) {
                    // Reached for plain payments and for undefined action types; both use the
                    // first one-time payment mode.
                    val paymentModeArrayList = ArrayList<PaymentModeVO>()
                    if (paymentMethodCards[0].paymentModeList != null) {
                        for (p in paymentMethodCards[0].paymentModeList!!) {
                            if (PaymentModeType.fromModeId(p.paymentModeId) == PaymentModeType.PaymentModeTypeCardOneTimePayment) {
                                paymentModeArrayList.add(p)
                            }
                        }
                    }

                    if (paymentModeArrayList.isEmpty()) {
                        return false
                    }
                    selection.reference = paymentModeArrayList.get(0).paymentModeId
                    selection.paymentModeType = PaymentModeType.PaymentModeTypeCardOneTimePayment
                    sessionState.paymentSession = selection

                    // Push which payment method selected card
                    PaymentState.getInstance().requestId = selection.reference
                    PaymentState.getInstance().paymentMethod = selection.paymentMethodType

                    return true
                } else if (actionType == ThirdPartyEnum.ActionType.ActionTypeRefund) {
                    // Refunds need a card refund mode, chosen by the same first-match rule.
                    val paymentModeArrayList = ArrayList<PaymentModeVO>()
                    if (paymentMethodCards[0].paymentModeList != null) {
                        for (p in paymentMethodCards[0].paymentModeList!!) {
                            if (PaymentModeType.fromModeId(p.paymentModeId) == PaymentModeType.PaymentModeTypeCardRefundPayment) {
                                paymentModeArrayList.add(p)
                            }
                        }
                    }

                    if (paymentModeArrayList.isEmpty()) {
                        return false
                    }
                    selection.reference = paymentModeArrayList.get(0).paymentModeId
                    selection.paymentModeType = PaymentModeType.PaymentModeTypeCardRefundPayment
                    sessionState.paymentSession = selection

                    // Push which payment method selected card
                    PaymentState.getInstance().requestId = selection.reference
                    PaymentState.getInstance().paymentMethod = selection.paymentMethodType

                    return true
                } else if (actionType == ThirdPartyEnum.ActionType.ActionTypeQuickChip ||
                        actionType == ThirdPartyEnum.ActionType.ActionTypeQuickChipCompletion
                ) {
                    // Quick chip and quick-chip completion share the card quick-chip mode.
                    val paymentModeArrayList = ArrayList<PaymentModeVO>()
                    if (paymentMethodCards[0].paymentModeList != null) {
                        for (p in paymentMethodCards[0].paymentModeList!!) {
                            if (PaymentModeType.fromModeId(p.paymentModeId) == PaymentModeType.PaymentModeTypeCardQuickChip) {
                                paymentModeArrayList.add(p)
                            }
                        }
                    }

                    if (paymentModeArrayList.isEmpty()) {
                        return false
                    }
                    selection.reference = paymentModeArrayList.get(0).paymentModeId
                    selection.paymentModeType = PaymentModeType.PaymentModeTypeCardQuickChip
                    sessionState.paymentSession = selection

                    // Push which payment method selected card
                    PaymentState.getInstance().requestId = selection.reference
                    PaymentState.getInstance().paymentMethod = selection.paymentMethodType

                    return true
                } else if (actionType == ThirdPartyEnum.ActionType.ActionTypeVoidPayment) {
                    // Void payments use the card void mode.
                    val paymentModeArrayList = ArrayList<PaymentModeVO>()
                    if (paymentMethodCards[0].paymentModeList != null) {
                        for (p in paymentMethodCards[0].paymentModeList!!) {
                            if (PaymentModeType.fromModeId(p.paymentModeId) == PaymentModeType.PaymentModeTypeCardVoidPayment) {
                                paymentModeArrayList.add(p)
                            }
                        }
                    }

                    if (paymentModeArrayList.isEmpty()) {
                        return false
                    }
                    selection.reference = paymentModeArrayList.get(0).paymentModeId
                    selection.paymentModeType = PaymentModeType.PaymentModeTypeCardVoidPayment
                    sessionState.paymentSession = selection

                    // Push which payment method selected card
                    PaymentState.getInstance().requestId = selection.reference
                    PaymentState.getInstance().paymentMethod = selection.paymentMethodType

                    return true
                }

            } else if (actionType == ThirdPartyEnum.ActionType.ActionTypeQRCheckStatus ||
                    actionType == ThirdPartyEnum.ActionType.ActionTypeQRRefund ||
                    actionType == ThirdPartyEnum.ActionType.ActionTypeQRPayment ||
                    actionType == ThirdPartyEnum.ActionType.ActionTypeQRPaymentOption
            ) {
                // Get QR payment method list
                val paymentMethodQRPaymentList = ArrayList<PaymentMethodVO>()
                // QR methods are found by comparing paymentMethodValue with the QR payment type
                // name, case-sensitively, rather than by the mode-id mapping used for cards.
                for (p in paymentMethodList) {
                    if (p.paymentMethodValue.equals(PaymentMethodType.PaymentMethodTypeQRPayment.typeName, ignoreCase = false)) {
                        paymentMethodQRPaymentList.add(p)
                    }
                }

                if (paymentMethodQRPaymentList.isEmpty()) {
                    return false
                }

                // Matching integration card and payment type
                val type = sessionState.thirdPartyRequest?.getQRType()
                // The value of the request's QR type becomes selection.reference. For QR payment
                // it is also the key matched against each QR type's paymentModeId.
                val paymentCardId: String? = type?.getValue()

                selection.paymentMethodType = PaymentMethodType.PaymentMethodTypeQRPayment
                selection.reference = paymentCardId

                // The payment mode type comes from the first QR type of the first mode of the
                // first QR method, whichever QR type the request names.
                val paymentModeId =
                    paymentMethodQRPaymentList[0].paymentModeList?.get(0)?.qrTypeList?.get(0)?.paymentModeId
                selection.paymentModeType = PaymentModeType.fromModeId(paymentModeId)

                // User want to allow selection of payment modes, skip rest of process
                if (actionType == ThirdPartyEnum.ActionType.ActionTypeQRPaymentOption) {
                    // Stores the full mode list and the first mode's QR types for the option
                    // screen; PaymentState is not updated on this path.
                    sessionState.paymentSession = selection
                    sessionState.paymentModes = paymentMethodQRPaymentList[0].paymentModeList
                    sessionState.qrTypes = paymentMethodQRPaymentList.get(0).paymentModeList?.get(0)?.qrTypeList
                    return true
                } else if (actionType == ThirdPartyEnum.ActionType.ActionTypeQRCheckStatus ||
                        actionType == ThirdPartyEnum.ActionType.ActionTypeQRRefund
                ) {
                    // requestQrInquiry reads moreOptionType back from paymentSession to choose the
                    // refund or general inquiry type, so paymentSession must be stored before the
                    // inquiry is sent.
                    selection.moreOptionType = MoreOptionType.fromActionType(actionType)
                    sessionState.paymentSession = selection

                    // Push which payment method selected card
                    PaymentState.getInstance().requestId = selection.reference
                    PaymentState.getInstance().paymentMethod = selection.paymentMethodType

                    requestQrInquiry(sessionState.thirdPartyRequest?.referenceNo)
                    return true
                } else if (actionType == ThirdPartyEnum.ActionType.ActionTypeQRPayment) {
                    // Get payment method list mode
                    val qrTypeList = paymentMethodQRPaymentList[0].paymentModeList?.get(0)?.qrTypeList
                    var paymentModeQRTypes: ArrayList<QRTypeVO>? = null
                    if (qrTypeList != null) {
                        paymentModeQRTypes = ArrayList()
                        // Keeps only QR types whose paymentModeId equals the request's QR value
                        // exactly. A null QR type list, or no match, makes the method return
                        // false.
                        for (p in qrTypeList) {
                            if (p.paymentModeId.equals(paymentCardId, ignoreCase = false)) {
                                paymentModeQRTypes.add(p)
                            }
                        }
                    }

                    if (paymentModeQRTypes.isNullOrEmpty()) {
                        return false
                    }

                    // Matching integration card and payment type
                    selection.qrType = QRType.fromPaymentModeId(paymentCardId)
                    // The QR mode comes from the first mode listed for the first matching QR type.
                    val qrModeId = paymentModeQRTypes[0].qrModeList?.get(0)?.qrModeId
                    selection.qrMode = QRMode.fromId(qrModeId)
                    sessionState.paymentSession = selection

                    // Push which payment method selected card
                    PaymentState.getInstance().requestId = selection.reference
                    PaymentState.getInstance().paymentMethod = selection.paymentMethodType
                    return true
                }

            }
            // Reached for action types in neither group, and for card types with no matching
            // branch, such as recurring with a masked card.
            return false
        }

        /**
         * Maps the stored action type to a launch code and opens it through launchActivityForCode.
         * Action types not listed, and a missing request, do nothing.
         */
        fun routeByActionType() {
            val request = SessionState.getInstance().thirdPartyRequest
            val actionType = request?.actionType

            when (actionType) {
                ThirdPartyEnum.ActionType.ActionTypeUndefined, ThirdPartyEnum.ActionType.ActionTypePayment,
                ThirdPartyEnum.ActionType.ActionTypeRecurringPayment, ThirdPartyEnum.ActionType.ActionTypeRefund,
                ThirdPartyEnum.ActionType.ActionTypeQuickChip, ThirdPartyEnum.ActionType.ActionTypeQuickChipCompletion -> {
                    launchActivityForCode(5016)
                }
                ThirdPartyEnum.ActionType.ActionTypeSalesHistory,
                ThirdPartyEnum.ActionType.ActionTypeCreditSettlement -> {
                    launchActivityForCode(5003)
                }
                ThirdPartyEnum.ActionType.ActionTypePaymentOption -> {
                    launchActivityForCode(5038)
                }
                ThirdPartyEnum.ActionType.ActionTypeQRPaymentOption -> {
                    launchActivityForCode(5038)
                }
                else -> {
                }
            }
        }

        /**
         * Replaces any running timer. A TimeoutTimer is created only for a positive request
         * timeout, so a missing or zero timeout leaves no timer running.
         */
        fun startTimer() {
            cancelTimer()

            val sessionState = SessionState.getInstance()
            if ((sessionState.thirdPartyRequest?.timeout ?: 0L) > 0L) {
                timer = TimeoutTimer(sessionState.thirdPartyRequest?.timeout!!)
                timer?.start()
            }
        }

        /**
         * With no timer held this does nothing. returnToThirdParty calls it before answering the
         * caller.
         */
        fun cancelTimer() {
            if (timer != null) {
                timer?.cancel()
                timer = null
            }
        }

        /**
         * Builds SessionState.itemDescription from the request. A non-empty description array
         * wins, and its entries are joined with '|'. Otherwise, a non-empty description map
         * supplies the value stored under key "dscp". With neither, the stored description is an
         * empty string.
         */
        fun callBuildItemDescription() {
            val sessionState = SessionState.getInstance()
            val descriptionItems = ArrayList<ThirdPartyDescriptionVO>()
            if (sessionState.thirdPartyRequest?.itemDescriptionArray != null && sessionState.thirdPartyRequest!!.itemDescriptionArray!!.isNotEmpty()) {
                descriptionItems.addAll(sessionState.thirdPartyRequest?.itemDescriptionArray!!)
            }

            // Build display list
            val itemDescription = descriptionItems.isNotEmpty()
            var value = ""

            if (itemDescription) {
                var i = 0

                for (descriptionItem in descriptionItems) {
                    val text = descriptionItem.description
                    // ++i counts the entry being added, so every entry except the last gets a
                    // trailing '|'. Example: ["A", "B", "C"] appends "A|", then "B|", then "C",
                    // giving "A|B|C".
                    value += if (descriptionItems.size > ++i) {
                        String.format("%s%s", text.toString(), "|")
                    } else {
                        text.toString()
                    }
                }
            } else {
                // Check integration have description item hash map items support
                val descriptionHashItems: LinkedHashMap<String, String>? =
                    sessionState.thirdPartyRequest?.itemDescriptionHashMap

                if (descriptionHashItems != null && descriptionHashItems.isNotEmpty()) {
                    value = descriptionHashItems.get(
                        "dscp"
                    ).toString()
                }

            }
            sessionState.itemDescription = value
        }

        /**
         * Any error code already set on the request is reported straight back and ends the flow:
         * 9806 with the invalid-web-hash message, or 9805 with the action-not-supported message.
         * Other error codes are ignored. Otherwise the timeout timer starts, and a supported
         * action goes to handleAction for SSO integrations or to routeRequest for the rest. An
         * unsupported action, or no stored request at all, sends 9805.
         */
        fun checkRequest() {
            val request = SessionState.getInstance().thirdPartyRequest

            var error = ""
            var success = true

            if (request != null) {
                val errorCode = request.errorCode

                if (errorCode != null) {
                    if (errorCode == "9806") {
                        error = errorCode
                        success = false
                        sendStatus(
                            error,
                            SSMPOSApp.getActiveContext().getString(
                                R.string.ALERT_THIRD_PARTY_APP_INVALID_WEB_HASH
                            )
                        )
                    } else if (errorCode == "9805") {
                        error = errorCode
                        success = false
                        sendStatus(
                            error,
                            SSMPOSApp.getActiveContext().getString(
                                R.string.ALERT_THIRD_PARTY_ACTION_TYPE_NOT_SUPPORTED_MSG
                            )
                        )
                    }
                }
            }

            if (success && request != null) {

                // The timer starts before support is checked, so an unsupported request also has a
                // timer running when its 9805 status goes out. returnToThirdParty cancels it when
                // the answer is delivered.
                startTimer()

                if (isActionSupported(request)) {
                    if (request.integrationType == ThirdPartyEnum.IntegrationType.IntegrationTypeSSO) {
                        getOrCreateManager().handleAction(request)
                    } else {
                        getOrCreateManager().routeRequest()
                    }
                } else {
                    error = "9805"
                    sendStatus(
                        error,
                        SSMPOSApp.getActiveContext().getString(
                            R.string.ALERT_THIRD_PARTY_ACTION_TYPE_NOT_SUPPORTED_MSG
                        )
                    )
                }
            } else if (success) {
                error = "9805"
                sendStatus(
                    error,
                    SSMPOSApp.getActiveContext().getString(
                        R.string.ALERT_THIRD_PARTY_ACTION_TYPE_NOT_SUPPORTED_MSG
                    )
                )
            }
        }

        /**
         * False when no request is stored.
         */
        fun isVoidPayment(): Boolean {
            val request = SessionState.getInstance().thirdPartyRequest
            return request != null && request.actionType == ThirdPartyEnum.ActionType.ActionTypeVoidPayment
        }

        fun isDisabled(): Boolean {
            return false
        }

        // Send response to caller
        fun sendStatus(err: String?, msg: String?) {
            val sessionState = SessionState.getInstance()
            val request = sessionState.thirdPartyRequest
            if (request != null) {
                val response = ThirdPartyIntegrationResponseVO()
                response.statusCode = err
                response.statusMessage = msg
                response.actionType = sessionState.thirdPartyRequest!!.actionType
                response.thirdPartyUrl = sessionState.thirdPartyRequest!!.returnUrl
                response.thirdPartyAppIntentName = sessionState.thirdPartyRequest!!.returnIntentName
                finishWithResponse(response)
            }
        }

        // Build and return the result to caller
        fun buildResponse() {
            val sessionState = SessionState.getInstance()
            val request = sessionState.thirdPartyRequest
            if (request != null) {
                val result = sessionState.applicationResult
                val cardType = CardType.fromCode(result?.cardType ?: -1)
                val frequencyArray = SSMPOSApp.getActiveContext().resources.getStringArray(
                    R.array.PAYMENT_RECURRING_ENTRY_FREQUENCY_ARRAY
                )
                val frequencyList =
                    frequencyArray.asList()
                val response = ThirdPartyIntegrationResponseVO()
                val recurringPaymentVO = ThirdPartyRecurringPaymentVO()
                val eppPackageVO = ThirdPartyEppPackageVO()

                response.statusCode = result?.status?.code?.toString()
                response.statusMessage = result?.status?.message
                response.approvalCode = result?.authCode
                response.transactionID = result?.transactionID
                response.traceNo = result?.traceNo
                response.cardNo = result?.pan
                response.applicationLabel = result?.applicationLabel
                // An unknown card type is sent as "N/A". The same test picks receiptNo instead of
                // paymentDetailId as the transaction detail id further down.
                response.cardType = if (cardType == CardType.CardTypeUnknown) "N/A" else cardType.label
                response.cardHolderName = result?.cardHolderName
                response.thirdPartyUrl = sessionState.thirdPartyRequest?.returnUrl
                response.thirdPartyAppIntentName = sessionState.thirdPartyRequest?.returnIntentName
                response.actionType = sessionState.thirdPartyRequest?.actionType
                response.transactionID = result?.transactionID
                response.transactionRequestID = sessionState.transactionRequestId
                response.transactionDetailID =
                    if (cardType == CardType.CardTypeUnknown) sessionState.receiptNo else sessionState.paymentDetailId
                response.qrType = sessionState.thirdPartyRequest?.getQRType()
                response.qrID = sessionState.thirdPartyRequest?.qrID
                response.qrOriID = sessionState.transactionDetail?.qrOriId
                response.rppID = sessionState.transactionDetail?.rppId
                response.rppOriID = sessionState.transactionDetail?.rppOriId
                response.refundReferenceNo = sessionState.thirdPartyRequest?.refundReferenceNo

                if (sessionState.recurringPayment != null) {
                    recurringPaymentVO.duration =
                        sessionState.recurringPayment?.duration
                    // Reverses the mapping made in preparePayment: the frequency text is looked up
                    // in the same resource array and its index passed to fromId. Text that is not
                    // in the array gives index -1.
                    recurringPaymentVO.frequency =
                        ThirdPartyEnum.RecurringPaymentFrequency.fromId(
                            frequencyList.indexOf(sessionState.recurringPayment?.frequency)
                        )
                    recurringPaymentVO.referenceId =
                        sessionState.recurringPayment?.referenceId
                    response.thirdPartyRecurringPaymentVO = recurringPaymentVO
                }

                if (sessionState.eppPackage != null) {
                    eppPackageVO.eppPackageID =
                        sessionState.eppPackage?.eppPackageID
                    eppPackageVO.eppPackageName =
                        sessionState.eppPackage?.eppPackageName
                    eppPackageVO.finalPaymentAmount =
                        sessionState.eppPackage?.finalPaymentAmount
                    // Tiers are copied field by field into engine tier objects. With no tiers, the
                    // package is sent without a tier list.
                    if (sessionState.eppPackage?.eppTierList != null && (sessionState.eppPackage?.eppTierList?.size ?: 0) > 0) {
                        val eppTierList = ArrayList<ThirdPartyEppTierVO>()
                        for (tier in sessionState.eppPackage?.eppTierList!!) {
                            val eppTierVO = ThirdPartyEppTierVO()
                            eppTierVO.cuf = tier.CUF
                            eppTierVO.installAmount = tier.installAmount
                            eppTierVO.term = tier.term
                            eppTierVO.interest = tier.interest
                            eppTierVO.firstAmount = tier.firstAmount
                            eppTierVO.planCode = tier.planCode
                            eppTierList.add(eppTierVO)
                        }
                        eppPackageVO.eppTierList = eppTierList
                    }
                    response.thirdPartyEppPackageVO = eppPackageVO
                }
                UserSession.getInstance().setReceiptTemplate(sessionState.transactionRequestId)
                UserSession.getInstance().setSessionRef(sessionState.paymentDetailId)

                sessionState.applicationResult = null

                finishWithResponse(response)
            }
        }

        /**
         * Every response passes through here. It stamps uuid, referenceNo and actionType from the
         * stored request and clears the payment selection. It then posts returnToThirdParty to the
         * main thread and immediately calls finishAffinity, which finishes the active activity and
         * those below it with the same affinity. The answer is therefore delivered only after this
         * call returns. The active context must be an AppBaseActivity for the cast to succeed.
         */
        fun finishWithResponse(response: ThirdPartyIntegrationResponseVO?) {
            val sessionState = SessionState.getInstance()
            response?.uuid = sessionState.thirdPartyRequest?.uuid
            response?.referenceNo = sessionState.thirdPartyRequest?.referenceNo
            response?.actionType = sessionState.thirdPartyRequest?.actionType

            // Reset payment
            sessionState.paymentSession = null

            SSMPOSApp.clearLottieCache()
            MainThreadRunner.post {
                returnToThirdParty(response)
            }
            (SSMPOSApp.getActiveContext() as AppBaseActivity).finishAffinity()
        }

        private fun returnToThirdParty(response: ThirdPartyIntegrationResponseVO?) {
            cancelTimer()
            SSMPOSApp.clearLottieCache()

            // SignedInServices.answer gets the response first. Only when it returns false is the
            // app moved to the background and the response delivered through
            // ThirdPartyIntegrationHandler. The delegate is set beforehand so the launch callbacks
            // below reach the singleton. A null response does nothing beyond the timer and cache
            // steps.
            if (response != null && !SignedInServices.answer(response)) {
                AppInitializer.logger2.info("Third Party URL : " + response.thirdPartyUrl)
                AppInitializer.logger2.info("Third Party Return Intent : " + response.thirdPartyAppIntentName)

                (SSMPOSApp.getActiveContext() as AppBaseActivity).moveTaskToBack(true)
                (SSMPOSApp.getActiveContext() as AppBaseActivity).onBroadcastGoingToBackground()

                ThirdPartyIntegrationHandler.setDelegate(instance)
                ThirdPartyIntegrationHandler.responseThirdPartyIntegration(
                    SSMPOSApp.getActiveContext(),
                    response
                )
            }
        }

        /**
         * Starts the screen for one of four codes. 5003 opens the main activity with that code as
         * its route extra and sets the landing root module. 5016 opens PaymentMainActivity. 5028
         * opens the permission access screen, and 5029 the fingerprint permission screen. Any
         * other code starts nothing.
         */
        fun launchActivityForCode(index: Int) {
            when (index) {
                5003 -> {
                    val intent = Intent(SSMPOSApp.getActiveContext(), SSMPOSMainActivity::class.java)
                    intent.putExtra("Route_To_Activity_Code", index)
                    SSMPOSApp.getActiveContext().startActivity(intent)
                    ViewControlManager.rootModuleType =
                        RootModuleType.SSMPOSRootModuleTypeLanding
                }
                5016 -> {
                    val intent = Intent(SSMPOSApp.getActiveContext(), PaymentMainActivity::class.java)
                    SSMPOSApp.getActiveContext().startActivity(intent)
                }
                5028 -> {
                    val intent2 =
                        Intent(SSMPOSApp.getActiveContext(), PermissionAccessActivity::class.java)
                    SSMPOSApp.getActiveContext().startActivity(intent2)
                }
                5029 -> {
                    val intent3 =
                        Intent(SSMPOSApp.getActiveContext(), FingerPrintPermissionActivity::class.java)
                    SSMPOSApp.getActiveContext().startActivity(intent3)
                }
            }
        }

        /**
         * Sends a QR inquiry for the given reference number, with the configured currency code and
         * the current time in milliseconds as text.
         */
        fun requestQrInquiry(referenceNo: String?) {
            val qrString: String? = null

            val qrInquiryVO = QRInquiryVO()
            qrInquiryVO.referenceNo = referenceNo
            qrInquiryVO.currencyCode = AppInitializer.configuration2.currencyCode
            qrInquiryVO.datetime = System.currentTimeMillis().toString()
            val qrResult: String? = null

            val paymentSession = SessionState.getInstance().paymentSession

            // The inquiry type is refund only when the stored paymentSession carries the QRRefund
            // more-option type, which preparePayment sets just before calling this; any other
            // session, or none, gives the general type.
            if (paymentSession?.moreOptionType == MoreOptionType.QRRefund) {
                qrInquiryVO.inquiryType = QrInquiryType.QrInquiryTypeRefund.id
            } else {
                qrInquiryVO.inquiryType = QrInquiryType.QrInquiryTypeOthers.id
            }

            QrPaymentManager.getInstance()
                .sendQRInquiry(
                    SSMPOSApp.getActiveContext(),
                    qrInquiryVO,
                    QrInquiryCallback(qrString, qrResult)
                )
        }

        /**
         * Requests a pinless SSO token for the request's user and developer ids while a loading
         * view is shown. A stored request is required, because developerId is read through a
         * non-null assertion.
         */
        fun callGetSsoToken() {
            LoadingViewDialog.show(SSMPOSApp.getActiveContext(), R.style.Animation_Fade_In)
            val sessionState = SessionState.getInstance()
            val request = GetSSOTokenVO()
            request.userID = sessionState.thirdPartyRequest?.thirdPartyUserID
            request.developerID = sessionState.thirdPartyRequest!!.developerId
            AuthService.getInstance()
                    .getPinlessSsoToken(SSMPOSApp.getActiveContext(), request, ThirdPartyIntegrationCallback())
        }

        /**
         * Logs in with the app's SSO token when it has one. The user id defaults to the request's
         * user id. It is replaced by the part before the first '|' of a stored SSO entry keyed by
         * developerId|userId; for example, an entry "u1|x" gives "u1".
         */
        fun callLogin() {
            val sessionState = SessionState.getInstance()
            val requestVO = LoginVO()
            requestVO.userID = sessionState.thirdPartyRequest?.thirdPartyUserID
            requestVO.ssoToken = SSMPOSApp.getSsoToken()
            val key =
                UserSession.getInstance()
                    .getSsoEntry(
                        sessionState.thirdPartyRequest?.developerId + "|" + sessionState.thirdPartyRequest?.thirdPartyUserID
                    )
            if (key != null) {
                requestVO.userID = key.substringBefore("|")
            }

            requestVO.isConfirmLogin = true

            // Without a token, a stored request falls back to the pinless token request when
            // enabled. Otherwise it switches to the get-token flow, which also rewrites the
            // request's action type so resumeAfterLaunch later treats it as get-token.
            if (requestVO.ssoToken != null) {
                LoadingViewDialog.show(SSMPOSApp.getActiveContext(), R.style.Animation_Fade_In)
                AuthService.getInstance()
                    .loginWithSsoToken(
                        SSMPOSApp.getActiveContext(),
                        requestVO,
                        TokenRequestCallback()
                    )
            } else if (sessionState.thirdPartyRequest != null) {
                if (AppInitializer.configuration2.isPinlessEnabled) {
                    requestSsoToken()
                } else {
                    // provide token login
                    sessionState.thirdPartyRequest!!.actionType =
                        ThirdPartyEnum.ActionType.ActionTypeGetToken

                    if (AppFeature.GetSSOTokenScreen.isSupported()) {
                        val intent = Intent(
                            SSMPOSApp.getActiveContext(),
                            SSMPOSMainActivity::class.java
                        )
                        // Route code 5008 on the main activity is used only when the get-token
                        // screen feature is supported; otherwise the token is fetched directly.
                        intent.flags = DisplayUtils.getActivityFlags()
                        intent.putExtra(
                            "Route_To_Activity_Code",
                            5008
                        )
                        SSMPOSApp.getActiveContext().startActivity(intent)
                    } else {
                        callGetSsoToken()
                    }
                }
            }
        }

        /**
         * Starts a QR payment from the prepared selection. The mode id is paymentSession.reference
         * set by preparePayment. Amount and description come from the request and itemDescription,
         * and coordinates are read from the location provider at call time.
         */
        fun callQrPayment() {
            LoadingViewDialog.show(SSMPOSApp.getActiveContext(), R.style.Animation_Fade_In)
            val sessionState = SessionState.getInstance()

            // Request qr start
            val start = QRStartVO()
            start.paymentModeId = sessionState.paymentSession?.reference
            start.amount = sessionState.thirdPartyRequest?.amount
            start.itemDesc = sessionState.itemDescription
            start.datetime = System.currentTimeMillis().toString()
            start.latitude = SSMPOSApp.getLocationProvider().latitude
            start.longitude = SSMPOSApp.getLocationProvider().longitude
            start.altitude = SSMPOSApp.getLocationProvider().altitude
            // integration reference no
            start.referenceNo = sessionState.thirdPartyRequest?.referenceNo

            if (UserSession.getInstance().isOpenSession()) {
                val coupon = sessionState.braneliaCoupon
                val code = coupon?.couponCode

                // In an open session, a restricted user without a coupon code gets the
                // payment-validation flag set; every other case leaves it at its default.
                if ((code.isNullOrEmpty()) && UserSession.getInstance()
                        .isRestricted()
                ) {
                    start.isRequirePaymentValidation = true
                }
            }

            QrPaymentManager.getInstance()
                    .sendQRStart(SSMPOSApp.getActiveContext(), start, QrStartCallback())
        }

        /**
         * Registers the request's user and developer ids while the loading view shows the
         * registering message; RegistrationCallback handles the reply.
         */
        private fun requestRegistration() {
            val sessionState = SessionState.getInstance()
            val registration = RegistrationVO()
            registration.userID = sessionState.thirdPartyRequest?.thirdPartyUserID
            registration.developerID = sessionState.thirdPartyRequest?.developerId

            val message = SSMPOSApp.getActiveContext().resources.getString(R.string.LOADING_VIEW_MSG_REGISTERING)
            LoadingViewDialog.showWithMessage(SSMPOSApp.getActiveContext(), R.style.Animation_Fade_In, message)
            AuthService.getInstance()
                .register(
                    SSMPOSApp.getActiveContext(), registration,
                    RegistrationCallback()
                )
        }

        /**
         * Queries status by the request's referenceNo alone and shows no loading view.
         */
        fun requestTransactionStatus() {
            val txnStatus = TransactionStatusVO()
            txnStatus.referenceNo = SessionState.getInstance().thirdPartyRequest?.referenceNo
            PaymentController.getInstance()
                .queryTransactionStatus(
                    SSMPOSApp.getActiveContext(),
                    txnStatus,
                    TransactionStatusCallback()
                )
        }

        /**
         * Resends a QR start for the current selection with instant-rebate fields set: the
         * continue flag, the earlier transaction request id and the net amount from the rebate.
         * transactionRequestId must not be null, because it is unwrapped with a non-null
         * assertion.
         */
        fun callInstantRebate(
            rebateContinue: Boolean,
            transactionRequestId: Int?,
            instantRebate: InstantRebateVO
        ) {
            LoadingViewDialog.show(SSMPOSApp.getActiveContext(), R.style.Animation_Fade_In)
            val sessionState = SessionState.getInstance()

            val start = QRStartVO()
            start.paymentModeId = sessionState.paymentSession?.reference
            start.amount = sessionState.thirdPartyRequest?.amount

            start.itemDesc = sessionState.itemDescription
            start.datetime = System.currentTimeMillis().toString()
            start.latitude = SSMPOSApp.getLocationProvider().latitude
            start.longitude = SSMPOSApp.getLocationProvider().longitude
            start.altitude = SSMPOSApp.getLocationProvider().altitude

            start.isRebateContinue = rebateContinue
            start.transactionRequestID = transactionRequestId!!
            start.amountNet = instantRebate.amountNet
            start.isCustomerScanInstantRebate = true

            // integration reference no
            start.referenceNo = sessionState.thirdPartyRequest?.referenceNo

            QrPaymentManager.getInstance().sendQRStart(
                    SSMPOSApp.getActiveContext(),
                    start,
                    InstantRebateCallback()
            )
        }

        /**
         * Unlike callGetSsoToken, this calls getSsoToken with a SessionResetCallback, and with no
         * stored request it sends null ids instead of failing.
         */
        fun requestSsoToken() {
            val sessionState = SessionState.getInstance()
            val requestVO = GetSSOTokenVO()
            requestVO.userID = sessionState.thirdPartyRequest?.thirdPartyUserID
            requestVO.developerID = sessionState.thirdPartyRequest?.developerId
            LoadingViewDialog.show(SSMPOSApp.getActiveContext(), R.style.Animation_Fade_In)
            AuthService.getInstance()
                .getSsoToken(
                    SSMPOSApp.getActiveContext(),
                    requestVO,
                    SessionResetCallback()
                )
        }

        /**
         * Creates the single instance on first use and returns that same instance on every later
         * call.
         */
        fun getOrCreateManager(): ThirdPartyIntegrationManager {
            if (instance == null) {
                instance = ThirdPartyIntegrationManager()
            }
            return instance as ThirdPartyIntegrationManager
        }
    }

    override fun onButtonClick(which: Int, requestCode: Int) {

    }

    /**
     * Used for non-SSO requests. A logged-in user with an SSO user id gets selection, then amount
     * validation, then route 5003, with 9987 or 9803 sent on failure. Anyone else is sent to the
     * main activity with route code 5001 and the login root module. A stored request is required
     * when logged in, because its action type is unwrapped with a non-null assertion.
     */
    private fun routeRequest() {

        val request =
            SessionState.getInstance().thirdPartyRequest
        if (UserSession.getInstance().isLoggedIn() &&
            UserSession.getInstance().ssoUserId != null
        ) {
            val isSelectionOK: Boolean = preparePayment(request?.actionType!!)
            if (isSelectionOK) {
                if (isAmountValid()) {
                    val intent = Intent(
                        SSMPOSApp.getActiveContext(),
                        SSMPOSMainActivity::class.java
                    )
                    intent.putExtra("Route_To_Activity_Code", 5003)
                    SSMPOSApp.getActiveContext().startActivity(intent)
                    ViewControlManager.rootModuleType =
                        RootModuleType.SSMPOSRootModuleTypeLanding
                } else {
                    sendStatus(
                        "9803",
                        SSMPOSApp.getActiveContext().resources.getString(
                            R.string.ALERT_THIRD_PARTY_INVALID_AMOUNT
                        )
                    )
                }
            } else {
                sendStatus(
                    "9987",
                    SSMPOSApp.getActiveContext().resources.getString(
                        R.string.ALERT_THIRD_PARTY_PAYMENT_TYPE_NOT_FOUND_MSG
                    )
                )
            }
        } else {
            val intent = Intent(SSMPOSApp.getActiveContext(), SSMPOSMainActivity::class.java)
            intent.flags = DisplayUtils.getActivityFlags()
            intent.putExtra(
                "Route_To_Activity_Code",
                5001
            )
            SSMPOSApp.getActiveContext().startActivity(intent)
            ViewControlManager.rootModuleType =
                RootModuleType.SSMPOSRootModuleTypeLogin
        }
    }

    /**
     * Handles SSO requests. Get-token uses the pinless token request when enabled, otherwise route
     * 5008 if the token screen is supported, else a direct token call. Other actions register when
     * the action is registration, or when registration is supported and the user is new. Because
     * && binds tighter than ||, a registration action always registers.
     */
    private fun handleAction(request: ThirdPartyIntegrationRequestVO) {
        if (request.actionType == ThirdPartyEnum.ActionType.ActionTypeGetToken) {
            if (AppInitializer.configuration2.isPinlessEnabled) {
                requestSsoToken()
            } else {
                if (AppFeature.GetSSOTokenScreen.isSupported()) {
                    val intent = Intent(
                        SSMPOSApp.getActiveContext(),
                        SSMPOSMainActivity::class.java
                    )
                    intent.flags = DisplayUtils.getActivityFlags()
                    intent.putExtra(
                        "Route_To_Activity_Code",
                        5008
                    )
                    SSMPOSApp.getActiveContext().startActivity(intent)
                } else {
                    callGetSsoToken()
                }
            }
        } else {
            if (request.actionType == ThirdPartyEnum.ActionType.ActionTypeRegistration ||
                AppFeature.Registration.isSupported() && UserSession.getInstance().isNewUser()
            ) {
                requestRegistration()
            } else if (AppFeature.Registration.isSupported() && !UserSession.getInstance().isNewUser()) {
                // A supported returning user with a null or empty SSO user id fetches a token
                // instead of logging in.
                if (UserSession.getInstance().ssoUserId == null) {
                    requestSsoToken()
                    return
                }
                if (UserSession.getInstance().ssoUserId.isEmpty()) {
                    requestSsoToken()
                    return
                }
                callLogin()
            } else {
                callLogin()
            }
        }
    }

    // This delegate for handling response
    override fun thirdPartyIntegrationReceiverAppDidLaunchFailed(exception: Exception) {
        val errTitle: String
        val errMessage: String

        // Compares the exact class name, ignoring case, so only an ActivityNotFoundException
        // itself, not a subclass, gets the app-not-found title and message. Every other exception
        // shows the app name with the fail-to-launch message.
        if (exception.javaClass.name.equals(ActivityNotFoundException::class.java.name, true)) {
            errTitle = SSMPOSApp.getActiveContext().getString(
                R.string.ALERT_THIRD_PARTY_APP_NOT_FOUND_TITLE
            )
            errMessage = SSMPOSApp.getActiveContext().getString(
                R.string.ALERT_THIRD_PARTY_APP_NOT_FOUND_MSG
            )
        } else {
            errTitle = SSMPOSApp.getActiveContext().getString(R.string.app_name)
            errMessage = SSMPOSApp.getActiveContext().getString(
                R.string.ALERT_THIRD_PARTY_APP_FAIL_TO_LAUNCH_MSG
            )
        }

        // The manager is passed as the dialog callback, and its onButtonClick is empty, so
        // pressing the button starts no further step from here.
        AlertDialogManager.show3(
            SSMPOSApp.getActiveContext(),
            getOrCreateManager(),
            AlertDialogType.AlertDialogTypeNoAction,
            0,
            errTitle,
            errMessage,
            SSMPOSApp.getActiveContext().getString(R.string.ALERT_BTN_OK),
            null
        )

    }

    /**
     * Called as the caller app is about to launch. Besides logging, it sets the supported flag. If
     * the session is active, it marks the session inactive before routing to code 5001.
     */
    override fun thirdPartyIntegrationReceiverAppWillLaunch() {
        AppInitializer.logger2.info("Success Launch Third Party App")
        SSMPOSApp.updateValbenoSupported(true)
        if (SSMPOSApp.isSessionActive()) {
            SSMPOSApp.updateSessionActive(false)
            // Route back to login unless the login screen is already showing
            if (LoginActivity::class.java.name !=
                SSMPOSApp.getActiveContext().javaClass.name
            ) {
                val intent = Intent(
                    SSMPOSApp.getActiveContext(),
                    SSMPOSMainActivity::class.java
                )
                intent.flags = DisplayUtils.getActivityFlags()
                intent.putExtra(
                    "Route_To_Activity_Code",
                    5001
                )
                SSMPOSApp.getActiveContext().startActivity(intent)
            }
        }
    }
}
