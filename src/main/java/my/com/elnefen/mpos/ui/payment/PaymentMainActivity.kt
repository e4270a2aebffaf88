package my.com.elnefen.mpos.ui.payment

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import app.attestation.CoreUtil
import app.auth2.CouponRequestManager
import app.auth2.PaymentController
import app.auth2.ServiceCallbacks
import app.auth2.ServiceErrorHandler
import app.auth2.SessionState
import app.branelia.ui.PaymentSurveyFragment
import app.branelia.ui.ScanCouponCodeFragment
import app.codec.TextUtil
import app.config2.UserSession
import app.application.ApplicationEntry
import app.loadingview.LoadingViewDialog
import app.navigation.ThirdPartyIntegrationManager
import app.navigation.ViewControlManager
import app.payment.PaymentConfirmationFragment
import app.payment.PaymentEntryFragment
import app.payment.RecurringEntryFragment
import app.payment.SelectTipAmountFragment
import app.payment.SingleSelectionFragment
import app.payment.TermsAndConditionsFragment
import app.payment.ThirdPartyPaymentFragment
import app.pelrefen.PelreFenFragment
import app.pin.AuthenticationFragment
import app.setup.AppInitializer
import app.ui.dialog.AlertDialogManager
import app.ui.dialog.AlertDialogType
import cardreader.BaseDeviceManager
import com.baiduri.tap2pay.R
import error.ReaderException
import kotlin.jvm.internal.Ref
import model.EncodeRequest
import payment.ReaderHandlerType
import payment.ReaderIOType
import my.com.elnefen.SSMobileMPOSCore.common.SSMobileCoreEnumType.PaymentModeType
import my.com.elnefen.SSMobileMPOSCore.common.SSMobileCoreEnumType.ServiceType
import my.com.elnefen.mpos.SSMPOSApp
import my.com.elnefen.mpos.common.Enums
import my.com.elnefen.mpos.model.vo.ConfirmPaymentVO
import my.com.elnefen.mpos.model.vo.ApplicationResultVO
import my.com.elnefen.mpos.model.vo.ApplicationTerminalVO
import my.com.elnefen.mpos.model.vo.BraneliaCouponVO
import my.com.elnefen.mpos.model.vo.CouponReleaseServiceVO
import my.com.elnefen.mpos.model.vo.CouponReleaseVO
import my.com.elnefen.mpos.model.vo.EppTierVO
import my.com.elnefen.mpos.model.vo.InstantRebateVO
import my.com.elnefen.mpos.model.vo.MCCSAccountVO
import my.com.elnefen.mpos.model.vo.PaymentVO
import my.com.elnefen.mpos.ui.acknowledgement.PaymentAcknowledgementActivity
import my.com.elnefen.mpos.ui.base.MPOSAppBaseActivity
import my.com.elnefen.mpos.ui.sendReceipt.SendReceiptActivity
import my.com.elnefen.mpos.ui.settings.SupportActivity
import my.com.elnefen.mpos.ui.signature.PaymentSignatureActivity

/**
 * Host of a card payment (route 5016): amount entry (or the third-party request's amount), the
 * confirmation, the recurring payment's terms, the reader's instruction screen while the card is
 * read, the processing screen, the card's application/account selections and the coupon
 * screens. The location is fetched before the card is read (LocationResultListener); a ready
 * reader goes on to the payment, any other state to the reader's instruction screen first.
 * An approved sale is confirmed: on the signature screen when its application result asks for a
 * signature, else here; then the send receipt (5014) or acknowledgement (5015) screen follows, a
 * refused one the status screen (5023). The screens after the sale give their result code back
 * through this screen: a screen that started it for a result (the history detail, with 5019) gets
 * that code, with its data (5019, 5020…), and this screen closes.
 */
class PaymentMainActivity : MPOSAppBaseActivity(), PaymentEntryFragment.PaymentEntryListener,
    PaymentConfirmationFragment.Listener, ThirdPartyPaymentFragment.ThirdPartyFragmentListener,
    ScanCouponCodeFragment.ScanListener, PelreFenFragment.PelreFenFragmentListener,
    SingleSelectionFragment.SelectionListener, SelectTipAmountFragment.AmountSelectionListener, ServiceCallbacks {

    enum class FragmentType {
        FragmentPaymentDataEntry, FragmentPaymentThirdParty, FragmentPaymentConfirmation,
        FragmentRecurringPaymentTNC, FragmentRecurringPaymentTNCSign, FragmentReaderInstruction,
        FragmentAuthentication, FragmentSelection, FragmentScanCouponCode, FragmentCouponSurvey
    }

    private var fragmentType: FragmentType? = null
    private var paymentDataEntryFragment: PaymentEntryFragment? = null
    private var thirdPartyFragment: ThirdPartyPaymentFragment? = null
    private var confirmationFragment: PaymentConfirmationFragment? = null
    private var authenticationFragment: AuthenticationFragment? = null

    /**
     * The amount in minor units, for example "1250" for 12.50.
     */
    private var amount = "0"
    private var itemDesc: String? = null
    private var instantRebate: InstantRebateVO? = null
    private var discountApplied: Boolean? = null

    /**
     * The code of the screen that started this one for a result; 0 when started without one.
     */
    private var fromActivityCode = 0

    /**
     * The sale's answer is in (a result screen follows): the reader's reset after it asks nothing.
     */
    private var saleEnded = false

    /**
     * Which selection the selection screen in front answers, with the items it offers.
     */
    private var selectionType: SingleSelectionFragment.SelectionType? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setAppBarLeftButton(AppBarLeftButton.BACK)
        fromActivityCode = intent.extras?.getInt("From_Activity_Code") ?: 0
        authenticationFragment = AuthenticationFragment.create(
            this,
            AuthenticationFragment.AuthenticationFragmentType.AuthenticationFragmentTypePayment,
            resources.getString(R.string.AUTHENTICATION_INFO_LOADING), ""
        )
        // A refund or void prepared by the history screens carries its amount in the session and
        // goes straight to the confirmation.
        val preparedAmount = SessionState.getInstance().transactionDetail?.amountAuthorized
        val modeType = SessionState.getInstance().paymentSession?.paymentModeType
        if (!preparedAmount.isNullOrEmpty() && (modeType == PaymentModeType.PaymentModeTypeCardRefundPayment
                    || modeType == PaymentModeType.PaymentModeTypeCardVoidPayment)
        ) {
            amount = preparedAmount
            showFragment(FragmentType.FragmentPaymentConfirmation, false)
        } else {
            showFragment(FragmentType.FragmentPaymentDataEntry, false)
        }
    }

    override fun onResume() {
        super.onResume()
        ViewControlManager.rootModuleType = ViewControlManager.RootModuleType.SSMPOSRootModuleTypeLanding
    }

    /**
     * fragmentType is set first so back handling follows the requested screen; the third-party
     * branch then sets the screen actually shown.
     */
    fun showFragment(fragmentType: FragmentType, animate: Boolean, backwards: Boolean = false) {
        this.fragmentType = fragmentType
        when (fragmentType) {
            FragmentType.FragmentPaymentDataEntry -> {
                setAppBarLeftButton(AppBarLeftButton.BACK)
                // With a third-party request the amount comes from the request.
                if (SessionState.getInstance().thirdPartyRequest != null) {
                    showFragment(FragmentType.FragmentPaymentThirdParty, animate, backwards)
                } else {
                    // One entry screen (the screens are shown again by their tag), back to the sale's amount.
                    paymentDataEntryFragment = paymentDataEntryFragment?.withEntryType(PaymentEntryFragment.PaymentEntryType.StandardPaymentEntry)
                        ?: PaymentEntryFragment.create()
                    showFragmentWithAnimation(paymentDataEntryFragment, animate, backwards)
                    // A recurring payment's terms are entered first; keeping them goes back to the amount.
                    if (SessionState.getInstance().paymentSession?.paymentModeType == PaymentModeType.PaymentModeTypeCardRecurringPayment
                        && SessionState.getInstance().recurringPayment == null
                    ) {
                        showFragmentWithAnimation(RecurringEntryFragment(), animate)
                    }
                }
            }
            FragmentType.FragmentPaymentThirdParty -> {
                setAppBarLeftButton(AppBarLeftButton.BACK)
                thirdPartyFragment = ThirdPartyPaymentFragment()
                showFragmentWithAnimation(thirdPartyFragment, animate, backwards)
            }
            FragmentType.FragmentPaymentConfirmation -> {
                setAppBarLeftButton(AppBarLeftButton.BACK)
                // One confirmation (the screens are shown again by their tag), given the sale's amount.
                confirmationFragment = confirmationFragment?.setRebateInfo(displayAmount(), instantRebate, discountApplied)
                    ?: PaymentConfirmationFragment.create(displayAmount(), instantRebate, discountApplied)
                showFragmentWithAnimation(confirmationFragment, animate, backwards)
            }
            FragmentType.FragmentRecurringPaymentTNC -> {
                setAppBarLeftButton(AppBarLeftButton.BACK)
                showFragmentWithAnimation(TermsAndConditionsFragment(), animate, backwards)
            }
            // The terms are signed: the recurring payment goes on to the card.
            FragmentType.FragmentRecurringPaymentTNCSign -> requestLocationAndPay()
            FragmentType.FragmentReaderInstruction -> {
                setAppBarLeftButton(AppBarLeftButton.CANCEL)
                val instructionType = if (SSMPOSApp.isTapToPayEnabled())
                    PelreFenFragment.PelreFenFragmentType.PelreFenFragmentTypeTapCard
                else PelreFenFragment.PelreFenFragmentType.PelreFenFragmentTypeInsertReader
                showFragmentWithAnimation(PelreFenFragment.newInstance(instructionType, null), animate, backwards)
            }
            FragmentType.FragmentAuthentication -> {
                setAppBarLeftButton(AppBarLeftButton.HIDE)
                showFragmentWithAnimation(authenticationFragment, animate, backwards)
            }
            // The selection screen is made by the callback that has its items.
            FragmentType.FragmentSelection -> setAppBarLeftButton(AppBarLeftButton.HIDE)
            FragmentType.FragmentScanCouponCode -> {
                setAppBarLeftButton(AppBarLeftButton.BACK)
                showFragmentWithAnimation(ScanCouponCodeFragment.create(), animate, backwards)
            }
            FragmentType.FragmentCouponSurvey -> {
                setAppBarLeftButton(AppBarLeftButton.HIDE)
                showFragmentWithAnimation(PaymentSurveyFragment.newInstance(), animate, backwards)
            }
        }
    }

    private fun displayAmount(): String =
        TextUtil.formatDoubleWithFlag(amount.toDouble() / 100, !AppInitializer.configuration2.isCompactAmountFormat)

    //region amount entry and confirmation
    /**
     * The description is typed on its own screen, which starts from the current text (or the
     * hint) and answers with result 5024.
     */
    override fun onDescriptionChanged(description: String?) {
        val intent = Intent(this, SalesDescriptionActivity::class.java)
        val value = if (description.isNullOrBlank()) getString(R.string.PAYMENT_SALES_DESCRIPTION_HINT) else description
        intent.putExtra("Payment_Sales_Description", value)
        startActivityForResult(intent, 5024)
    }

    override fun onAmountConfirmed(amount: String?) {
        paymentDataEntryFragment?.saveAmountsToSession()
        // The tip entry confirms the tip: the sale's amount stays the one kept with it.
        this.amount = SessionState.getInstance().mobileNumber ?: amount ?: "0"
        showFragment(FragmentType.FragmentPaymentConfirmation, true)
    }

    override fun onThirdPartyPaymentStart(amount: String?) {
        this.amount = amount ?: "0"
        thirdPartyFragment?.saveAmount()
        showFragment(FragmentType.FragmentPaymentConfirmation, true)
    }

    override fun onTipAmountClicked() {
        showFragmentWithAnimation(SelectTipAmountFragment.create(amount, this), true, false)
    }

    /**
     * A preset tip (which the tip screen keeps in the session) goes straight back to the
     * confirmation; a manual one is typed in the tip entry.
     */
    override fun onAmountSelected(amount: String?, type: SelectTipAmountFragment.AmountSelectionType) {
        if (type == SelectTipAmountFragment.AmountSelectionType.ManualAmountSelectionType) {
            paymentDataEntryFragment = paymentDataEntryFragment?.withEntryType(PaymentEntryFragment.PaymentEntryType.TipsAmountPaymentEntry)
                ?: PaymentEntryFragment.create(PaymentEntryFragment.PaymentEntryType.TipsAmountPaymentEntry)
            showFragmentWithAnimation(paymentDataEntryFragment, true, false)
        } else {
            showFragment(FragmentType.FragmentPaymentConfirmation, true, true)
        }
    }

    /**
     * The surcharge is shown on the confirmation itself; this host has no screen of rates to open.
     */
    override fun onSurchargeRateClicked() {
    }

    override fun onPaymentConfirmed(discountApplied: Boolean?) {
        this.discountApplied = discountApplied
        onConfirmPayment()
    }

    /**
     * A recurring payment shows its terms first; every other payment fetches the location.
     */
    override fun onConfirmPayment() {
        if (SessionState.getInstance().paymentSession?.paymentModeType == PaymentModeType.PaymentModeTypeCardRecurringPayment
            && fragmentType != FragmentType.FragmentRecurringPaymentTNC
        ) {
            showFragment(FragmentType.FragmentRecurringPaymentTNC, true)
        } else {
            requestLocationAndPay()
        }
    }

    private fun requestLocationAndPay() {
        LoadingViewDialog.show(this, R.style.Animation_Fade_In)
        // The on-board kernel's payment is prepared before the phone's reader asks for the card.
        if (isTapOnPhone()) {
            PaymentController.getInstance().prepareEmvKernel(this, this)
        }
        SSMPOSApp.getLocationInBackground(true, LocationResultListener(Ref.BooleanRef(), this))
    }
    //endregion

    //region the card
    /**
     * The phone takes the tap, or a card reader is connected (the engine's isPaused, as the other
     * payment screens read it, for a reader other than the phone's NFC one, which always reports
     * connected; isReady tells whether an audio jack reader is supported).
     */
    fun isReaderReady(): Boolean = SSMPOSApp.isTapToPayEnabled() || isTapOnPhone()
            || BaseDeviceManager.getInstance()?.let { it.isPaused && it.deviceInfo != ReaderIOType.ReaderIOTypeNFC } == true

    /**
     * The phone's own NFC reader (the tap-to-pay SDK's) takes the card.
     */
    private fun isTapOnPhone(): Boolean = UserSession.instance.isFastTapSupported
            && BaseDeviceManager.getInstance().printerInfo == ReaderHandlerType.ReaderHandlerTypeNFCReader

    /**
     * The payment waiting for the card tapped on the phone.
     */
    private var tapPayment: PaymentVO? = null

    fun updateProcessing(processing: Boolean) {
        SessionState.getInstance().isProcessing = processing
    }

    /**
     * The card is read and the payment sent: the processing screen stays until the controller
     * asks for a selection or the PIN, or answers.
     */
    fun startAuthentication() {
        saleEnded = false
        showFragment(FragmentType.FragmentAuthentication, true)
        val paymentVO = PaymentVO()
        paymentVO.amount = amount
        paymentVO.amountPurchase = amount
        paymentVO.amountTip = SessionState.getInstance().email
        paymentVO.amountCashOut = SessionState.getInstance().settleDate
        paymentVO.itemDesc = itemDesc ?: SessionState.getInstance().address
        paymentVO.latitude = SSMPOSApp.getLocationProvider().latitude
        paymentVO.longitude = SSMPOSApp.getLocationProvider().longitude
        paymentVO.altitude = SSMPOSApp.getLocationProvider().altitude
        paymentVO.referenceNo = SessionState.getInstance().thirdPartyRequest?.referenceNo
        paymentVO.recurringPaymentVO = SessionState.getInstance().recurringPayment
        paymentVO.eppPackage = SessionState.getInstance().eppPackage
        // In an open session a restricted user's sale without a coupon asks the host to validate it, as the QR sale does.
        paymentVO.requirePaymentValidation = UserSession.getInstance().isRestricted && SessionState.getInstance().braneliaCoupon?.couponCode.isNullOrEmpty()
        val modeType = SessionState.getInstance().paymentSession?.paymentModeType
        if (modeType == PaymentModeType.PaymentModeTypeCardRefundPayment || modeType == PaymentModeType.PaymentModeTypeCardVoidPayment) {
            paymentVO.isRefund = modeType == PaymentModeType.PaymentModeTypeCardRefundPayment
            paymentVO.originalTransactionID = SessionState.getInstance().transactionDetail?.transactionID // the sale refunded or voided
        }
        if (isTapOnPhone()) {
            // The phone's reader waits for the card; the card's data comes back through onTapTriggered.
            tapPayment = paymentVO
            val reader = BaseDeviceManager.getInstance()
            // The SDK refuses a new tap while the last one still runs (a tap the host refused): that one is ended first.
            if (!reader.checkService(this, amount) && !(reader.checkPermission(this) && reader.checkService(this, amount))) {
                tapPayment = null
                startFallbackFlow()
            }
        } else if (SSMPOSApp.isTapToPayEnabled()) {
            PaymentController.getInstance().triggerContactlessPayment(this, paymentVO, this)
        } else {
            PaymentController.getInstance().startPayment(this, paymentVO, this)
        }
    }

    /**
     * The card tapped on the phone was read: its data goes to the host, whose answer the reader finishes with.
     */
    override fun onTapTriggered() {
        tapPayment?.let { PaymentController.getInstance().triggerContactlessPayment(this, it, this) }
        tapPayment = null
    }

    /**
     * The reader is not ready: its instruction screen asks for it (or the card) first.
     */
    fun startFallbackFlow() {
        updateProcessing(true)
        showFragment(FragmentType.FragmentReaderInstruction, true)
    }

    override fun onReaderReset() {
        if (!saleEnded) startFallbackFlow()
    }

    override fun onHelpRequested() {
        startActivityForResult(Intent(this, SupportActivity::class.java), 5027)
    }

    override fun onReaderConnected() {
        super.onReaderConnected()
        // The reader came up while its instruction screen was in front: the payment goes on.
        if (fragmentType == FragmentType.FragmentReaderInstruction) {
            startAuthentication()
        }
    }

    override fun onCardReadStarted() {
        showFragment(FragmentType.FragmentAuthentication, true)
    }

    override fun onProcessing() {
        updateProcessing(true)
    }

    override fun onCardsLoaded(applications: List<ApplicationEntry>) {
        showSelection(ArrayList<Any>(applications), SingleSelectionFragment.SelectionType.SingleSelectionTypeCardApplication)
    }

    override fun onTerminalsLoaded(applicationTerminals: List<ApplicationTerminalVO>) {
        showSelection(ArrayList<Any>(applicationTerminals), SingleSelectionFragment.SelectionType.SingleSelectionTypeMID)
    }

    override fun onAccountsReceived(accountVOList: List<MCCSAccountVO>) {
        showSelection(ArrayList<Any>(accountVOList), SingleSelectionFragment.SelectionType.SingleSelectionTypeAccount)
    }

    private fun showSelection(items: ArrayList<Any>, type: SingleSelectionFragment.SelectionType) {
        selectionType = type
        showFragment(FragmentType.FragmentSelection, true)
        showFragmentWithAnimation(SingleSelectionFragment.newInstance(items, type, this), true, false)
    }

    override fun onSingleSelected(item: Any?) {
        showFragment(FragmentType.FragmentAuthentication, true)
        when (selectionType) {
            SingleSelectionFragment.SelectionType.SingleSelectionTypeCardApplication ->
                PaymentController.getInstance().selectAid((item as ApplicationEntry).aidIcc)
            SingleSelectionFragment.SelectionType.SingleSelectionTypeMID ->
                PaymentController.getInstance().selectApplication(item as ApplicationTerminalVO)
            SingleSelectionFragment.SelectionType.SingleSelectionTypeAccount ->
                PaymentController.getInstance().selectAccount(item as MCCSAccountVO)
            null -> {}
        }
        selectionType = null
    }

    override fun onPairSelected(first: Any, second: Any) {
        showFragment(FragmentType.FragmentAuthentication, true)
        PaymentController.getInstance().selectApplicationAndTier(first as ApplicationTerminalVO, second as EppTierVO)
        selectionType = null
    }

    override fun onSelectionCleared() {
        selectionType = null
        showFragment(FragmentType.FragmentAuthentication, true)
    }

    /**
     * The PIN is taken by the reader or the PIN pad: its instruction screen stays until the
     * controller answers.
     */
    override fun onPinRequired(encodeRequest: EncodeRequest) {
        setAppBarLeftButton(AppBarLeftButton.HIDE)
        fragmentType = FragmentType.FragmentReaderInstruction
        showFragmentWithAnimation(
            PelreFenFragment.newInstance(PelreFenFragment.PelreFenFragmentType.PelreFenFragmentTypeEnterPIN, null),
            true, false
        )
    }

    override fun onPinVerificationRequired(encodeRequest: EncodeRequest) {
        onPinRequired(encodeRequest)
    }

    override fun onInstantRebate(vo: Any) {
        instantRebate = vo as InstantRebateVO
        discountApplied = true
        showFragment(FragmentType.FragmentPaymentConfirmation, true)
    }

    override fun onRewardPointTransaction(vo: Any) {
        showFragment(FragmentType.FragmentAuthentication, true)
    }

    override fun onAborted() {
        updateProcessing(false)
        if (!saleEnded) handleBackNavigation()
    }

    override fun onCancelled() {
        updateProcessing(false)
        releaseCoupon()
        if (ThirdPartyIntegrationManager.hasRequest()) {
            ThirdPartyIntegrationManager.sendStatus("0", resources.getString(R.string.ALERT_THIRD_PARTY_APP_STATUS_MESSAGE_CANCELLED))
        } else {
            showFragment(FragmentType.FragmentPaymentDataEntry, true, true)
        }
    }

    override fun onServiceResult(serviceType: ServiceType, responseObject: Any) {
        updateProcessing(false)
        saleEnded = true
        // The sale confirmed here (no signature asked) is finalised, then its receipt follows.
        if (serviceType == ServiceType.ServiceTypeConfirmPayment) {
            PaymentController.getInstance().finalisePayment(this, this)
            return
        } else if (serviceType == ServiceType.ServiceTypeFinalisePayment) {
            LoadingViewDialog.dismiss()
            startNextActivity(if (Enums.AppFeature.SendReceiptAfterAcknowledgement.isSupported) 5015 else 5014)
            return
        } else if (serviceType == ServiceType.ServiceTypeCancelPayment) { // cancelled, as the signature screen's cancel ends (5023, code 0)
            showStatus("0", getString(R.string.PAYMENT_TRANSACTION_IS_SUCCESSFULLY_CANCELLED_MSG), getString(R.string.PAYMENT_TRANSACTION_IS_CANCELLED_TITLE))
            return
        }
        if (responseObject is ApplicationResultVO) {
            SessionState.getInstance().applicationResult = responseObject
        } else if (responseObject is PaymentVO) {
            // A card payment answers with the payment, which carries its application result.
            SessionState.getInstance().applicationResult = responseObject.applicationResultVO
        }
        // A payment the host or the card declined ends on the status screen with its code (0: none given).
        val status = SessionState.getInstance().applicationResult?.status
        if (status != null && status.code != 0 && status.code != 100) {
            showStatus(status.code.toString(), status.message)
            return
        }
        // A payment with a coupon asks the customer's survey before the receipt.
        if (!SessionState.getInstance().braneliaCoupon?.couponCode.isNullOrEmpty()) {
            showFragment(FragmentType.FragmentCouponSurvey, true)
        } else {
            showReceiptScreen()
        }
    }

    override fun onServiceError(serviceType: ServiceType, error: ReaderException) {
        updateProcessing(false)
        saleEnded = true
        LoadingViewDialog.dismiss()
        showStatus(error.primaryInfo, error.message)
    }

    private fun showStatus(code: String?, message: String?, title: String = resources.getString(R.string.PAYMENT_TRANS_STAT_UNSUCCESS_NAME)) {
        releaseCoupon()
        val intent = Intent(this, TransactionStatusActivity::class.java)
        intent.putExtra("Transaction_Status_Activity_Type", TransactionStatusActivity.ActivityType.TransactionStatusActivityTypeError)
        intent.putExtra("Transaction_Status_Title", title)
        intent.putExtra("Transaction_Status_Error_Code", code)
        intent.putExtra("Transaction_Status_Error_Message", message)
        intent.putExtra("From_Activity_Code", fromActivityCode)
        startActivityForResult(intent, 5023)
    }

    /**
     * The approved payment just answered is confirmed under its request ID (SessionState.countryCode, which the
     * signature screen sends): by the signature screen when its application result asks for a signature, else here.
     */
    fun showReceiptScreen() {
        val result = SessionState.getInstance().applicationResult
        SessionState.getInstance().countryCode = result?.transactionRequestID
        if (result?.isSignRequired == true) {
            startSignature(false)
            return
        }
        LoadingViewDialog.show(this, R.style.Animation_Fade_In)
        val confirm = ConfirmPaymentVO()
        confirm.transactionRequestID = SessionState.getInstance().countryCode
        confirm.itemDesc = itemDesc ?: SessionState.getInstance().address
        confirm.itemImage = SessionState.getInstance().firstName
        confirm.recurringSignatureImage = SessionState.getInstance().bankCode // a recurring payment's signed terms
        confirm.isRefund = SessionState.getInstance().paymentSession?.paymentModeType == PaymentModeType.PaymentModeTypeCardRefundPayment
        confirm.latitude = SSMPOSApp.getLocationProvider().latitude
        confirm.longitude = SSMPOSApp.getLocationProvider().longitude
        confirm.altitude = SSMPOSApp.getLocationProvider().altitude
        PaymentController.getInstance().confirmPayment(this, confirm, this)
    }

    /**
     * The signature screen (request 5042) for the sale's signature, or a recurring payment's signature of its terms.
     */
    private fun startSignature(recurring: Boolean) {
        val result = SessionState.getInstance().applicationResult
        val intent = Intent(this, PaymentSignatureActivity::class.java)
        intent.putExtra("Signature_Amount", CoreUtil.formatAmount(result?.amountAuthorized))
        intent.putExtra("Signature_Application_Label", result?.applicationLabel)
        intent.putExtra("Signature_Pan", result?.pan)
        intent.putExtra("Signature_Name", result?.cardHolderName)
        intent.putExtra("Signature_Is_Recurring_Signature", recurring)
        startActivityForResult(intent, 5042)
    }

    /**
     * The screen after a confirmed sale: send receipt (5014) or acknowledgement (5015), with the sale's amount.
     */
    private fun startNextActivity(requestCode: Int) {
        val result = SessionState.getInstance().applicationResult
        val intent = Intent(this, if (requestCode == 5014) SendReceiptActivity::class.java else PaymentAcknowledgementActivity::class.java)
        intent.putExtra("Send_Receipt_Activity_Type", SendReceiptActivity.SendReceiptType.SendReceiptActivityTypePayment)
        intent.putExtra("Send_Receipt_Transaction_Id", result?.transactionID)
        intent.putExtra("Acknowledgement_Amount", CoreUtil.formatAmount(result?.amountAuthorized))
        intent.putExtra("Acknowledgement_Approval_Code", result?.authCode)
        intent.putExtra("Acknowledgement_Payment_Mode_Id", SessionState.getInstance().paymentSession?.reference)
        startActivityForResult(intent, requestCode)
    }
    //endregion

    //region coupon
    override fun onCouponCodeScanned(couponCode: String) {
        if (couponCode.isEmpty()) {
            return
        }
        val coupon = BraneliaCouponVO()
        coupon.couponCode = couponCode
        SessionState.getInstance().braneliaCoupon = coupon
        showFragment(FragmentType.FragmentPaymentConfirmation, true, true)
    }

    /**
     * Gives back the coupon held for this payment. Fire-and-forget: the answer is not waited for.
     */
    fun releaseCoupon() {
        val coupon = SessionState.getInstance().braneliaCoupon
        if (coupon?.couponCode.isNullOrEmpty()) {
            return
        }
        val couponReleaseRequestVO = CouponReleaseServiceVO()
        val couponReleaseVO = CouponReleaseVO()
        couponReleaseVO.couponCode = coupon?.couponCode
        couponReleaseVO.terminalAccountId = UserSession.instance.userId
        couponReleaseVO.partnerCode = UserSession.instance.reportKey
        couponReleaseVO.transactionId = coupon?.couponTransactionId
        couponReleaseRequestVO.couponReleaseVO = couponReleaseVO
        CouponRequestManager.getInstance().requestCouponRelease(SSMPOSApp.getActiveContext(),
            couponReleaseRequestVO, object : ServiceErrorHandler.ServiceListener {
                override fun onServiceError(serviceType: ServiceType, error: ReaderException) {}

                override fun onServiceResult(serviceType: ServiceType, responseObject: Any) {}
            })
        SessionState.getInstance().braneliaCoupon = null
    }
    //endregion

    //region back
    override fun navigateBack() {
        handleBackNavigation()
    }

    // The app bar's Cancel (and the system back while it shows): the reader's step asks first.
    override fun handleCancel() {
        handleBackNavigation()
    }

    /**
     * Back follows the screen in front: amount entry closes the payment, a third-party request is
     * answered as cancelled, a running card read asks before it is cancelled, any other screen
     * goes back to the amount.
     */
    fun handleBackNavigation() {
        when (fragmentType) {
            FragmentType.FragmentPaymentDataEntry -> {
                releaseCoupon()
                SessionState.resetFields()
                finish()
            }
            FragmentType.FragmentPaymentThirdParty -> {
                if (fromActivityCode != 0) finish()
                else ThirdPartyIntegrationManager.sendStatus("0",
                    resources.getString(R.string.ALERT_THIRD_PARTY_APP_STATUS_MESSAGE_CANCELLED))
            }
            FragmentType.FragmentScanCouponCode, FragmentType.FragmentRecurringPaymentTNC ->
                showFragment(FragmentType.FragmentPaymentConfirmation, true, true)
            FragmentType.FragmentReaderInstruction, FragmentType.FragmentAuthentication, FragmentType.FragmentSelection ->
                AlertDialogManager.show3(
                    this, this, AlertDialogType.AlertDialogTypeTwoButtonsTwoActions, 1031,
                    resources.getString(R.string.app_name),
                    getString(R.string.ALERT_PAYMENT_CANCEL_TRANSACTION_MSG),
                    getString(R.string.ALERT_BTN_NO),
                    getString(R.string.ALERT_BTN_YES)
                )
            else -> {
                if (fromActivityCode != 0 && SessionState.getInstance().transactionDetail?.amountAuthorized != null) {
                    // A refund or void from the history returns there.
                    finish()
                } else {
                    showFragment(FragmentType.FragmentPaymentDataEntry, true, true)
                }
            }
        }
    }

    /**
     * Dialog 1031 asks whether the running payment is cancelled; its negative button is Yes.
     */
    override fun onButtonClick(which: Int, requestCode: Int) {
        super.onButtonClick(which, requestCode)
        if (requestCode == 1031 && which == DialogInterface.BUTTON_NEGATIVE) {
            PaymentController.getInstance().cancelPayment(this, this)
        }
    }
    //endregion

    /**
     * The result screen's code is passed on to the screen that started this one for a result;
     * otherwise 5003 opens the payment tab and 5017 the history tab.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            // The signature screen: its sale confirmed (5014, 5015), cancelled or refused (5023), confirmed in a
            // restricted open session (5042, no receipt), or a recurring payment's terms still to sign (5034).
            5042 -> when (resultCode) {
                5014, 5015 -> startNextActivity(resultCode)
                5023 -> startActivityForResult(Intent(this, TransactionStatusActivity::class.java).putExtras(data ?: Intent())
                    .putExtra("Transaction_Status_Activity_Type", TransactionStatusActivity.ActivityType.TransactionStatusActivityTypeError)
                    .putExtra("From_Activity_Code", fromActivityCode), 5023)
                5042 -> onActivityResult(5023, 5003, null)
                5034 -> startSignature(true)
            }
            5014, 5015, 5023 -> {
                SessionState.resetFields()
                itemDesc = null // the sale's description goes with it
                if (fromActivityCode != 0) {
                    setResult(resultCode, data)
                    finish()
                } else when (resultCode) {
                    5003 -> ViewControlManager.openPaymentTab()
                    5017 -> ViewControlManager.openTab(ViewControlManager.TabType.SSMPOSTabTypeTransactionHistory)
                    5009 -> showFragment(FragmentType.FragmentPaymentDataEntry, true, false) // Try again: the amount again, as the QR hosts do
                    else -> finish()
                }
            }
            // A blank description puts the hint back in the field and sends none.
            5024 -> if (resultCode == 5024 && data != null) {
                val description = data.getStringExtra("Payment_Sales_Description")
                if (!description.isNullOrBlank()) {
                    paymentDataEntryFragment?.setDescription(description)
                    itemDesc = description
                } else {
                    paymentDataEntryFragment?.setDescription(getString(R.string.PAYMENT_SALES_DESCRIPTION_HINT))
                    itemDesc = null
                }
            }
        }
    }

}
