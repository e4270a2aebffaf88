package my.com.elnefen.mpos.ui.sendReceipt

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.icu.text.DateFormat
import android.icu.text.SimpleDateFormat
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.print.PrintManager
import android.text.Editable
import android.text.SpannableString
import android.text.TextUtils
import android.text.style.UnderlineSpan
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.VideoView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat

import app.ui.dialog.AlertDialogManager
import app.ui.dialog.AlertDialogType

import payment.CardType
import payment.ReaderHandlerType

import com.baiduri.tap2pay.R
import com.google.android.gms.common.util.CollectionUtils
import com.google.android.material.button.MaterialButton
import com.pelvinex.CheckmarkMode
import com.pelvinex.CheckmarkTextOption
import com.pelvinex.SensoryBrandingView

import mpos.model.AppConfig

import app.refund.qrscan.ConfirmationDialogFragment

import error.ErrorType
import error.ReaderException

import app.pelrefen.setOnSafeClickListener

import util.DisplayUtils
import barcode.BarcodeFactory

import java.util.Locale

import my.com.elnefen.SSMobileMPOSCore.common.SSMobileCoreEnumType.PaymentMethodType
import my.com.elnefen.SSMobileMPOSCore.common.SSMobileCoreEnumType.PaymentModeType
import my.com.elnefen.SSMobileMPOSCore.common.SSMobileCoreEnumType.QRType
import my.com.elnefen.SSMobileMPOSCore.common.SSMobileCoreEnumType.QrInquiryType
import my.com.elnefen.SSMobileMPOSCore.common.SSMobileCoreEnumType.ServiceType
import my.com.elnefen.SSMobileUIComponent.widget.editText.CustomClearableEditText
import my.com.elnefen.SSMobileUIComponent.widget.editText.CustomClearableTextInputLayout
import my.com.elnefen.mpos.SSMPOSApp
import my.com.elnefen.mpos.common.Enums.AppFeature
import my.com.elnefen.mpos.common.Enums.ApplicationIdentifier
import my.com.elnefen.mpos.common.Enums.ServiceProviderType
import my.com.elnefen.mpos.model.vo.CouponUpdateServiceVO
import my.com.elnefen.mpos.model.vo.CouponUpdateVO
import my.com.elnefen.mpos.model.vo.QRInquiryVO
import my.com.elnefen.mpos.model.vo.QRStartVO
import my.com.elnefen.mpos.model.vo.SalesHistoryDetailVO
import my.com.elnefen.mpos.model.vo.SendReceiptVO
import my.com.elnefen.mpos.model.vo.SettlementReceiptDetailVO
import my.com.elnefen.mpos.model.vo.TransactionDetailVO
import my.com.elnefen.mpos.ui.acknowledgement.PaymentAcknowledgementActivity
import my.com.elnefen.mpos.ui.acknowledgement.SimpleAcknowledgementActivity
import my.com.elnefen.mpos.ui.acknowledgement.SuccessfulScreenActivity
import my.com.elnefen.mpos.ui.base.MPOSAppBaseActivity
import my.com.elnefen.mpos.ui.landing.TabBaseManagerActivity
import my.com.elnefen.mpos.ui.payment.TransactionStatusActivity

import app.navigation.ViewControlManager
import app.navigation.ThirdPartyIntegrationManager

import app.receipt.popup.ReceiptSentPopupDialog

import model.BookInfo

import app.config2.UserSession

import app.loadingview.LoadingViewDialog

import cardreader.BaseDeviceManager
import cardreader.BluetoothController

import app.printer.ReceiptPrinter
import app.printer.PaymentMode

import app.auth2.ServiceErrorHandler
import app.auth2.CouponRequestManager
import app.auth2.QrPaymentManager
import app.auth2.SendReceiptManager
import app.auth2.TransactionService
import app.auth2.SessionState

import app.setup.AppInitializer

import util.MainThreadRunner

import app.attestation.CoreUtil

import app.codec.TextUtil

import com.baiduri.tap2pay.R.id as ViewIds

/**
 * The activity is its own key, touch, focus and text-change listener, so setUpListeners can
 * register this on both edit texts. The printer callbacks onPrinterConnected,
 * onPrinterPrintReceiptDone and onPrinterPrintReceiptFailed are overrides of the base activity and
 * close the print flow started in printReceipt.
 */
class SendReceiptActivity : MPOSAppBaseActivity(),
    View.OnKeyListener,
    View.OnTouchListener,
    CustomClearableEditText.FocusChangeCallback,
    CustomClearableEditText.TextChangeCallback {

    /**
     * Arrives as the serializable extra "Send_Receipt_Activity_Type". It sets the button texts,
     * the screen goToAcknowledgement opens, and whether sendReceipt sends an existing
     * transactionID or a transactionRequestID. printReceipt rewrites Resend and Void to Reprint
     * before printing, so every check that runs after a print sees Reprint.
     */
    enum class SendReceiptType {
        SendReceiptActivityTypePayment,
        SendReceiptActivityTypeVoid,
        SendReceiptActivityTypeResend,
        SendReceiptActivityTypeReprint,
        SendReceiptActivityTypeAcknowledgement,
        SendReceiptActivityTypeDeclined;
    }

    // Private Variables
    private var rootLayout: ConstraintLayout? = null
    private var qrLayout: LinearLayout? = null
    private var titleView: TextView? = null
    private var phoneLayout: CustomClearableTextInputLayout? = null
    private var emailLayout: CustomClearableTextInputLayout? = null
    private var submitButton: MaterialButton? = null
    private var cancelButton: Button? = null
    private var qrReceiptButton: Button? = null
    private var printButton: Button? = null
    /**
     * Request code of the caller, 0 when the extra is missing. It is compared with 5015, 5016,
     * 5017, 5019 and 5020 to choose exits, and it is forwarded unchanged to
     * SimpleAcknowledgementActivity for Resend, Reprint and Declined.
     */
    private var fromActivityCode = 0
    private var activityType: SendReceiptType? = null
    private var acknowledgementAmount: String? = null
    private var transactionId: String? = null
    private var qrPushNotification: Boolean? = null
    private var qrInquiry: Boolean? = null
    /**
     * When true, finish() swallows exactly one call and resets the flag, so the call after it
     * closes the screen normally.
     */
    private var skipFinish = false
    private var qrStart: QRStartVO? = null
    private var qrId: String? = null
    private var rppId: String? = null
    private var qrAmount: String? = null
    private var qrPaymentModeId: String? = null
    private var acknowledgementPaymentModeId: String? = null
    private var qrInquiryTransactionId: String? = null
    private var receiptNumber: String? = null
    private var receiptUrl: String? = null
    private var brandingView: SensoryBrandingView? = null
    private var videoView: VideoView? = null
    private var animationLayout: ConstraintLayout? = null
    private var sendReceiptVo: SendReceiptVO? = null
    private var brandingContainer: LinearLayout? = null
    private var errorCode: String? = null
    private var errorMessage: String? = null
    /**
     * True whenever the receipt is not being sent: cancel, skip in the confirmation, or the end of
     * a print. updateBraneliaCoupon then leaves phone and email out of the coupon request, and its
     * callbacks go to acknowledgement instead of sendReceipt.
     */
    private var isReceiptSkipped: Boolean? = false
    private var couponLink: String? = null
    private var smsAppId: String? = null
    private var smsAppPassword: String? = null
    /**
     * Set only by a successful coupon update. The next sendReceipt consumes it once, copying
     * couponLink and the SMS credentials into the request and clearing the flag, so a later send
     * does not carry them again.
     */
    private var couponUpdatePending: Boolean? = false
    /**
     * Read once when the activity is constructed. getReceiptLogo, getPaymentMode and minWidth
     * branch on it, while setUpViews and setUpReceiptData read
     * AppInitializer.configuration2.applicationIdentifier instead.
     */
    private var appId = AppConfig.getInstance().applicationIdentifier
    private var printManager: PrintManager? = null
    /**
     * Null until a print is requested. onPrintClicked sets it to false, so the first copy ends in
     * the confirmation dialog. The dialog's print button sets it to true, which masks the PAN and
     * makes onPrinterPrintReceiptDone finish with the coupon or acknowledgement step instead of
     * asking again.
     */
    private var skipConfirmation: Boolean? = null
    /**
     * Built by setUpReceiptData on the first print and reused afterwards. Later prints only change
     * the copy label, drop the code image and re-mask the PAN, and do not fetch the transaction
     * again.
     */
    private var receiptData: BookInfo? = null
    /**
     * Column width that wrapText uses for the shop address and the disclaimer. It is 32 for the
     * Fasspay and FassBayar identifiers and 40 for every other app.
     */
    private var minWidth =
        if (appId != ApplicationIdentifier.Fasspay.getValue() && appId != ApplicationIdentifier.FassBayar.getValue()) 40 else 32
    /**
     * Starts as an empty list and is never reassigned here. It is passed with !! to
     * ReceiptPrinter.buildSettlementReceipt on both printer paths.
     */
    private var settlementDetails: List<SettlementReceiptDetailVO>? = CollectionUtils.listOf()
    private var confirmationFragment: ConfirmationDialogFragment? = null
    private var receiptSentFragment: ReceiptSentPopupDialog? = null
    private var serviceProviderType: String? = null
    private var paymentMode: String? = null
    /**
     * Sent to QRReceiptActivity as "QR_Receipt_Is_First_Time" and overwritten from the same extra
     * when that activity returns 5045.
     */
    private var firstTimeQr = true
    /**
     * Backs findCachedView. Only non-null results are stored, so a view id that is not found is
     * looked up again on every call.
     */
    private val viewCache = mutableMapOf<Int, View>()

    override fun onCreate(savedInstanceState: Bundle?) {
        // Assigned before super.onCreate, so the value is already set while the base class runs
        // its own creation.
        transitionEnabled = !AppFeature.RevampValbenoAnimation.isSupported()
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_send_receipt)

        // This order is needed. The views must be bound before setUpViews and setUpButtons use the
        // fields, and the intent must be read before setUpViews, because activityType, receiptUrl
        // and fromActivityCode decide visibility and the automatic QR navigation.
        bindViews()
        getIntentData()
        setUpViews()
        setUpButtons()
    }

    /**
     * Memoized findViewById. The first lookup for an id stores the view, and later calls return
     * the same instance.
     */
    override fun findCachedView(id: Int): View? {
        var view = viewCache[id]
        if (view == null) {
            view = findViewById(id)
            if (view != null) {
                viewCache[id] = view
            }
        }
        return view
    }

    private fun getIntentData() {
        // The nullable cast leaves activityType null when the extra is missing. setUpViews then
        // takes its else branch, and goToAcknowledgement matches no type.
        activityType = intent.extras?.get("Send_Receipt_Activity_Type") as SendReceiptType?
        transactionId = intent.extras?.getString("Send_Receipt_Transaction_Id")
        receiptNumber = intent.extras?.getString("Send_Receipt_Receipt_No")
        receiptUrl = intent.extras?.getString("QR_Receipt_Receipt_Url")
        fromActivityCode = intent.extras?.getInt("From_Activity_Code") ?: 0
        acknowledgementAmount = intent.extras?.getString("Acknowledgement_Amount")
        qrId = intent.extras?.getString("Acknowledgement_QR_Id")
        rppId = intent.extras?.getString("Acknowledgement_RPP_Id")
        // Bundle.getBoolean returns false for a missing key, and the safe call gives null when
        // there are no extras at all. The code compares with == true, so both cases count as not
        // set.
        qrPushNotification = intent.extras?.getBoolean("QR_PUSH_NOTIFICATION")
        qrInquiry = intent.extras?.getBoolean("QR_INQUIRY")
        // Exactly one group is filled. A push notification stores qrStart, a QR inquiry stores the
        // amount, payment mode and transaction id under the QR fields, and any other case stores
        // acknowledgementPaymentModeId. printReceipt later prefers qrPaymentModeId over
        // acknowledgementPaymentModeId when choosing the payment mode.
        if (qrPushNotification == true) {
            // Non-null cast. The push-notification flow needs "QR_START_VO" in the extras whenever
            // QR_PUSH_NOTIFICATION is true.
            qrStart = intent.extras?.get("QR_START_VO") as QRStartVO
        } else if (qrInquiry == true) {
            qrAmount = intent.extras?.getString("Acknowledgement_Amount")
            qrPaymentModeId = intent.extras?.getString("Acknowledgement_Payment_Mode_Id")
            qrInquiryTransactionId = intent.extras?.getString("Send_Receipt_Transaction_Id")
        } else {
            acknowledgementPaymentModeId = intent.extras?.getString("Acknowledgement_Payment_Mode_Id")
        }
        errorCode = intent.extras?.getString("Acknowledgement_Error_Code")
        // goToAcknowledgement forwards this value under the same key spelling, so the two key
        // strings must stay identical.
        errorMessage = intent.extras?.getString("Acknoeledgement_Error_Message")
    }

    // UI
    private fun bindViews() {
        // The casts are nullable, so a layout without one of these ids leaves that field null, and
        // every later ?. call on it does nothing.
        rootLayout = findCachedView(ViewIds.send_receipt_layout_form) as ConstraintLayout?
        qrLayout = findCachedView(ViewIds.send_receipt_layout_qr) as LinearLayout?
        titleView = findCachedView(ViewIds.send_receipt_tv_title) as TextView?
        phoneLayout = findCachedView(ViewIds.send_receipt_til_mobile) as CustomClearableTextInputLayout?
        emailLayout = findCachedView(ViewIds.send_receipt_til_email) as CustomClearableTextInputLayout?
        submitButton = findCachedView(ViewIds.send_receipt_btn_send) as MaterialButton?
        cancelButton = findCachedView(ViewIds.send_receipt_btn_cancel) as Button?
        qrReceiptButton = findCachedView(ViewIds.send_receipt_btn_qr) as Button?
        printButton = findCachedView(ViewIds.send_receipt_btn_print) as MaterialButton?
        animationLayout = findCachedView(ViewIds.send_receipt_layout_branding) as ConstraintLayout?
        brandingView = findCachedView(ViewIds.send_receipt_sensory_branding) as SensoryBrandingView?
        videoView = findCachedView(ViewIds.send_receipt_video_branding) as VideoView?
        brandingContainer = findCachedView(ViewIds.send_receipt_layout_video) as LinearLayout?
    }

    /**
     * The print button's visibility is decided before the activity-type block because the submit
     * button text picks the short label when the print button is visible.
     */
    private fun setUpViews() {
        if (AppFeature.FrontNFC.isSupported()) {
            setUpFrontNfc()
        }

        setUpListeners()
        phoneLayout?.customEditText?.setCustomClearableEditTextUI(ContextCompat.getDrawable(this, R.drawable.icn_cancel))
        emailLayout?.customEditText?.setCustomClearableEditTextUI(
            ContextCompat.getDrawable(this, R.drawable.icn_cancel)
        )

        printManager = getSystemService(PRINT_SERVICE) as PrintManager

        // Set Title
        titleView?.text = getString(R.string.SEND_RECEIPT_TITLE)

        // Setup EditText
        val businessRuleConfigData = AppInitializer.configuration2
        // Three cases. An empty prefix with length 0 hides the phone field. An empty prefix with a
        // non-zero length shows it and calls setPrefix with false. Any non-empty prefix, whatever
        // the length, shows it and calls setPrefix with true.
        if (businessRuleConfigData.phonePrefix.isEmpty() && businessRuleConfigData.phoneNumberLength == 0) {
            phoneLayout?.visibility = View.GONE
        } else if (businessRuleConfigData.phonePrefix.isEmpty() && businessRuleConfigData.phoneNumberLength != 0) {
            phoneLayout?.visibility = View.VISIBLE
            phoneLayout?.customEditText?.setPrefix(businessRuleConfigData.phonePrefix, false, businessRuleConfigData.phoneNumberLength)
        } else {
            phoneLayout?.visibility = View.VISIBLE
            phoneLayout?.customEditText?.setPrefix(businessRuleConfigData.phonePrefix, true, businessRuleConfigData.phoneNumberLength)
        }

        // Print button rules: card and Branelia payments, and card Resend or Void, always show it.
        // QR is handled the same way, except that Fasspay and FassBayar also need MMPQRReceipt or
        // the session's QR print flag. Cases matching neither rule keep the layout's visibility.
        if (AppFeature.Printer.isSupported()) {
            if ((activityType == SendReceiptType.SendReceiptActivityTypePayment &&
                        (SessionState.getInstance().paymentSession?.paymentMethodType == PaymentMethodType.PaymentMethodTypeCardPayment ||
                                SessionState.getInstance().paymentSession?.paymentMethodType == PaymentMethodType.PaymentMethodTypeBraneliaPayment)) ||
                ((activityType == SendReceiptType.SendReceiptActivityTypeResend ||
                        activityType == SendReceiptType.SendReceiptActivityTypeVoid) &&
                        PaymentMethodType.fromPaymentModeId(SessionState.getInstance().transactionDetail?.paymentModeId) ==
                        PaymentMethodType.PaymentMethodTypeCardPayment)
            ) {
                printButton?.visibility = View.VISIBLE
            } else if ((activityType == SendReceiptType.SendReceiptActivityTypePayment &&
                        SessionState.getInstance().paymentSession?.paymentMethodType == PaymentMethodType.PaymentMethodTypeQRPayment) ||
                ((activityType == SendReceiptType.SendReceiptActivityTypeResend ||
                        activityType == SendReceiptType.SendReceiptActivityTypeVoid) &&
                        PaymentMethodType.fromPaymentModeId(SessionState.getInstance().transactionDetail?.paymentModeId) ==
                        PaymentMethodType.PaymentMethodTypeQRPayment)
            ) {
                if (businessRuleConfigData.applicationIdentifier != ApplicationIdentifier.Fasspay.getValue() &&
                    businessRuleConfigData.applicationIdentifier != ApplicationIdentifier.FassBayar.getValue()
                ) {
                    printButton?.visibility = View.VISIBLE
                } else {
                    printButton?.visibility =
                        if (!AppFeature.MMPQRReceipt.isSupported() && !UserSession.getInstance().isPrintingEnabled) View.GONE else View.VISIBLE
                }
            }
        } else {
            // When the Printer feature is off, the button is hidden whatever the payment type or
            // activityType.
            printButton?.visibility = View.GONE
        }

        // Setup according to activity type
        when (activityType) {
            // Payment hides the app bar's left button, unlike the other types, which show BACK.
            SendReceiptType.SendReceiptActivityTypePayment -> {
                setAppBarLeftButton(MPOSAppBaseActivity.AppBarLeftButton.HIDE)
                // Reads the visibility set above. A visible print button shares the row, so the
                // shorter send label is used.
                submitButton?.text =
                    if (printButton?.visibility == View.VISIBLE) getString(R.string.SEND_RECEIPT_BTN_SEND_SHORT) else getString(R.string.SEND_RECEIPT_BTN_SEND)
                printButton?.text = getString(R.string.SEND_RECEIPT_BTN_PRINT)

                // Card-scheme branding plays only for NFC and Zenvira readers, and not after a QR
                // scan. An unrecognised card type skips the branding and goes to acknowledgement
                // when the e-receipt form would not be used.
                if (BaseDeviceManager.instance.printerInfo == ReaderHandlerType.ReaderHandlerTypeNFCReader || BaseDeviceManager.instance.printerInfo == ReaderHandlerType.ReaderHandlerTypeZenvira) {
                    // Animate branding
                    if (!AppFeature.HideAnimateBranding.isSupported()) {
                        if (fromActivityCode != 5015) {
                            // not from qr scan
                            val cardType = SessionState.getInstance().applicationResult?.cardType ?: -1
                            // A missing applicationResult gives cardType -1, which matches no
                            // branch below and takes the else branch, the same as any unknown
                            // scheme.
                            when {
                                cardType == CardType.CardTypeVisa.code -> {
                                    showVisaBranding()
                                }
                                cardType == CardType.CardTypeMaster.code -> {
                                    showMasterBranding()
                                }
                                cardType == CardType.CardTypeJcb.code -> {
                                    showJcbBranding()
                                }
                                cardType == CardType.CardTypeAmex.code -> {
                                    showAmexBranding()
                                }
                                cardType == CardType.CardTypeDiscover.code || cardType == CardType.CardTypeDiners.code -> {
                                    showDiscoverBranding()
                                }
                                else -> {
                                    // This is the same condition under which hideBranding goes to
                                    // acknowledgement, so an unrecognised card leaves the screen
                                    // the same way a finished branding would.
                                    if (!UserSession.getInstance().isFeatureEnabled || AppFeature.SendReceiptAfterAcknowledgement.isSupported()) {
                                        goToAcknowledgement(true)
                                    }
                                }
                            }
                        }
                    }
                }

                // QR Receipt
                if (AppFeature.QRReceipt.isSupported()) {
                    // QRReceiptActivity opens at once for request code 5045. When it returns with
                    // the first-time flag, onActivityResult calls onFirstTimeQrReceipt, which
                    // shows the form.
                    if (fromActivityCode == 5015) {
                        // Go to QR receipt page
                        navigateTo(5045, null)
                    }
                }

                if (AppFeature.CvmReceipt.isSupported()) {
                    // The cancel (skip) button is hidden when the session's cvmType is "01" or
                    // "02", so for those results the receipt cannot be skipped from this screen.
                    if (SessionState.getInstance().applicationResult?.cvmType == "01" || SessionState.getInstance()
                            .applicationResult?.cvmType == "02"
                    )
                        cancelButton?.visibility = View.GONE
                }
            }
            SendReceiptType.SendReceiptActivityTypeResend -> {
                setAppBarLeftButton(MPOSAppBaseActivity.AppBarLeftButton.BACK)
                submitButton?.text =
                    if (printButton?.visibility == View.VISIBLE) getString(R.string.SALES_DETAIL_BTN_RESEND_SHORT) else getString(R.string.SALES_DETAIL_BTN_RESEND)
                // With SendReceiptPopUp, Resend shows the cancel button, and the UnderlineSpan
                // covers the whole text from index 0 to its length.
                if (AppFeature.SendReceiptPopUp.isSupported()) {
                    cancelButton?.visibility = View.VISIBLE
                    //Underline cancel receipt when send receipt resend
                    val spanString = SpannableString(getString(R.string.SEND_RECEIPT_BTN_CANCEL_RECEIPT_UNDERLINED))
                    spanString.setSpan(UnderlineSpan(), 0, spanString.length, 0)
                    cancelButton?.text = spanString
                } else {
                    cancelButton?.visibility = View.GONE
                }
                printButton?.text = getString(R.string.SEND_RECEIPT_BTN_REPRINT)
                titleView?.text = getString(R.string.SALES_DETAIL_BTN_RESEND)

                // Unlike the Payment branch, Resend opens the QR receipt page whenever QRReceipt
                // is supported, with no fromActivityCode check.
                if (AppFeature.QRReceipt.isSupported()) {
                    // Go to QR receipt page
                    navigateTo(5045, null)
                }
            }
            else -> {
                // Covers Void, Reprint, Acknowledgement, Declined and a null activityType. All of
                // them hide cancel and use the plain print label.
                setAppBarLeftButton(MPOSAppBaseActivity.AppBarLeftButton.BACK)
                submitButton?.text =
                    if (printButton?.visibility == View.VISIBLE) getString(R.string.SEND_RECEIPT_BTN_SEND_SHORT) else getString(R.string.SEND_RECEIPT_BTN_SEND)
                cancelButton?.visibility = View.GONE
                printButton?.text = getString(R.string.SEND_RECEIPT_BTN_PRINT)
                if (AppFeature.QRReceipt.isSupported()) {
                    // Go to QR receipt page
                    navigateTo(5045, null)
                }
            }
        }

        // Retain Customer EmailAddress
        if (SessionState.getInstance().thirdPartyRequest != null) {
            // The prefix is cleared before the third-party mobile number is written, so the number
            // appears exactly as the caller sent it.
            phoneLayout?.customEditText?.clearPrefix()
            emailLayout?.customEditText?.setText(SessionState.getInstance().thirdPartyRequest?.customerEmail)
            phoneLayout?.customEditText?.setText(SessionState.getInstance().thirdPartyRequest?.customerMobileNo)

        }

        // Runs after the activity-type block, so this config flag overrides any cancel visibility
        // set there.
        if (businessRuleConfigData.hideReceiptButtonSkip) {
            cancelButton?.visibility = View.GONE
        }

        // The QR receipt button stays visible only if the layout already shows it and a receipt
        // URL exists, from the session result or from the intent. Otherwise it is hidden.
        if (qrReceiptButton?.visibility == View.VISIBLE &&
            (!SessionState.getInstance().applicationResult?.receiptUrl.isNullOrEmpty() || !receiptUrl.isNullOrEmpty())
        ) {
            qrReceiptButton?.visibility = View.VISIBLE
        } else {
            qrReceiptButton?.visibility = View.GONE
        }

        // The QR area follows the QRReceipt feature alone, whatever the activity type.
        qrLayout?.visibility = if (AppFeature.QRReceipt.isSupported()) View.VISIBLE else View.GONE

    }

    /**
     * Passing true lets validateInput show field errors once focus leaves a field. While typing,
     * onAfterTextChanged passes false, which clears errors instead.
     */
    override fun onFocusChange(editText: View?, hasFocus: Boolean) {
        // Update UI
        submitButton?.isEnabled = validateInput(true)
    }

    override fun onTextEdited(str: String?) {
    }

    /**
     * Re-evaluated on every edit, so the send button enables as soon as the input becomes valid.
     */
    override fun onAfterTextChanged(editText: View?, s: Editable?) {
        // Update UI
        submitButton?.isEnabled = validateInput(false)
    }

    override fun onBeforeTextChanged(editText: View?, str: CharSequence?) {
    }

    /**
     * A printer connecting restarts printReceipt from the beginning. skipConfirmation keeps
     * whatever value it had, which decides whether the confirmation follows.
     */
    override fun onPrinterConnected() {
        printReceipt()
    }

    /**
     * Front-NFC devices take the card on the screen side; this tree has no separate send-receipt
     * layout for them, so the form is the same as on other devices.
     */
    private fun setUpFrontNfc() {
    }

    /**
     * Back from the QR receipt page that opened on its own at the first visit: the form is shown,
     * and a later QR receipt is no longer a first visit.
     */
    private fun onFirstTimeQrReceipt() {
        firstTimeQr = false
        rootLayout?.visibility = View.VISIBLE
    }

    private fun setUpListeners() {
        (rootLayout as View).setOnTouchListener(this)
        phoneLayout?.customEditText?.setOnKeyListener(this)
        emailLayout?.customEditText?.setOnKeyListener(this)
        phoneLayout?.customEditText?.setCustomClearableEditTextOnTextChangeListener(this)
        emailLayout?.customEditText?.setCustomClearableEditTextOnTextChangeListener(this)
        phoneLayout?.customEditText?.setCustomClearableEditTextOnFocusChangeListener(this)
        emailLayout?.customEditText?.setCustomClearableEditTextOnFocusChangeListener(this)
    }

    private fun setUpButtons() {
        // Set up buttons
        submitButton?.setOnSafeClickListener { onSendClicked() }
        cancelButton?.setOnClickListener { onCancelClicked() }
        qrReceiptButton?.setOnClickListener { onQrReceiptClicked() }
        printButton?.setOnSafeClickListener { onPrintClicked() }
    }

    /**
     * Returns true, so the touch is consumed. performClick is still called so click handling and
     * accessibility events fire for the view.
     */
    override fun onTouch(view: View?, motionEvent: MotionEvent?): Boolean {
        // View Adjustment
        clearEditTextFocus()
        view?.performClick()
        return true
    }

    /**
     * Only the release of Enter hides the keyboard and clears focus. Returning false lets every
     * key, Enter included, still reach the edit text.
     */
    override fun onKey(v: View?, keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_ENTER) {
            if (event?.action == KeyEvent.ACTION_UP) {
                clearEditTextFocus()
            }
        }
        return false
    }

    /**
     * backgrounded is reset before the check so the guard in handleGoingToBackground lets it run.
     * It runs only when finishing is false, and finishing is cleared afterwards for the next
     * pause.
     */
    override fun onPause() {
        super.onPause()
        backgrounded = false
        if (!finishing) {
            handleGoingToBackground()
        }
        finishing = false
    }

    override fun onResume() {
        super.onResume()
        if (backgrounded) {
            handleReturnFromBackground()
        }
    }

    /**
     * The guard makes this run once per trip to the background even if it is called more than
     * once.
     */
    override fun handleGoingToBackground() {
        if (!backgrounded) {
            super.handleGoingToBackground()
            backgrounded = true
        }
    }

    /**
     * Outside a third-party request, coming back from the background wipes SessionState and closes
     * the screen, so a half-filled form does not survive backgrounding.
     */
    override fun handleReturnFromBackground() {
        if (backgrounded) {
            super.handleReturnFromBackground()
            if (SessionState.getInstance().thirdPartyRequest == null) {
                SessionState.resetFields()
                closeActivity()
            }
            backgrounded = false
        }
    }

    private fun clearEditTextFocus() {
        DisplayUtils.hideKeyboard(this)
        phoneLayout?.customEditText?.clearFocus()
        emailLayout?.customEditText?.clearFocus()
    }

    /**
     * Called after both success and failure of the send request, so the fields are empty
     * afterwards even when the server rejects the receipt.
     */
    private fun clearInput() {
        phoneLayout?.customEditText?.setText("")
        emailLayout?.customEditText?.setText("")
        sendReceiptVo?.email = null
        sendReceiptVo?.mobileNo = null
        sendReceiptVo = null
    }

    private fun closeActivity() {
        // When opened with code 5016, the caller receives result 5009 before the screen closes.
        // Otherwise it closes with no result set.
        if (fromActivityCode == 5016) {
            setResult(5009)
            finish()
        } else {
            finish()
        }
    }

    private fun onPrintClicked() {
        // false marks this as the first, merchant-copy print, so onPrinterPrintReceiptDone will
        // offer the customer copy.
        skipConfirmation = false
        printReceipt()
    }

    /**
     * Handles four request codes, 5005, 5015, 5023 and 5045, and ignores any other. For 5023 the
     * caller's Intent only carries extras: they are copied into a new intent, and nothing starts
     * if data has no extras.
     */
    private fun navigateTo(requestCode: Int, data: Intent?) {
        var intent: Intent
        if (requestCode == 5005) {
            intent = Intent(this, SuccessfulScreenActivity::class.java)
            intent.putExtra(
                "Successful_Screen_Type",
                SuccessfulScreenActivity.SuccessfulScreenType.SendReceipt
            )
            startActivityForResult(intent, requestCode)
        } else if (requestCode == 5015) {
            intent = Intent(this, PaymentAcknowledgementActivity::class.java)
            // The amount comes from the session's amountAuthorized and the QR id from qrStart, not
            // from the values read out of this screen's intent.
            intent.putExtra(
                "Acknowledgement_Amount",
                CoreUtil.formatAmount(SessionState.getInstance().applicationResult?.amountAuthorized)
            )
            intent.putExtra("Acknowledgement_QR_Id", qrStart?.qrId)
            intent.putExtra(
                "Acknowledgement_Payment_Mode_Id",
                SessionState.getInstance().paymentSession?.paymentModeType?.modeId
            )
            startActivityForResult(intent, 5015)
        } else if (requestCode == 5023) {
            intent = Intent(this, TransactionStatusActivity::class.java)
            data?.extras?.let {
                intent.putExtras(it)
                startActivityForResult(intent, 5023)
            }

        } else if (requestCode == 5045) {
            intent = Intent(this, QRReceiptActivity::class.java)
            intent.putExtra("Send_Receipt_Activity_Type", activityType)
            intent.putExtra(
                "QR_Receipt_Receipt_Url", if (receiptUrl.isNullOrEmpty()) {
                    SessionState.getInstance().applicationResult?.receiptUrl
                } else {
                    receiptUrl
                }
            )
            intent.putExtra("QR_Receipt_Is_First_Time", firstTimeQr)
            startActivityForResult(intent, 5045)
        }
    }

    /**
     * Sends directly only when there is no coupon code and either the input is invalid or Branelia
     * is off; sendReceipt then revalidates and shows the field errors. Valid input with Branelia
     * on, or any case with a coupon code, goes through updateBraneliaCoupon first, which calls
     * sendReceipt afterwards.
     */
    private fun onSendClicked() {
        isReceiptSkipped = false
        if (!validateInput(false) || !UserSession.getInstance().isRestricted) {
            if (SessionState.getInstance().braneliaCoupon?.couponCode.isNullOrEmpty()) {
                sendReceipt()
                return
            }
        }
        updateBraneliaCoupon()
    }

    private fun onCancelClicked() {
        // Set first so that a coupon update started below leaves phone and email out.
        isReceiptSkipped = true
        // In the push-notification flow, skipping checks the QR status, and the inquiry result
        // decides the next screen. Without a push notification, a pending coupon is reported
        // first, Resend simply closes, and every other type goes to acknowledgement with true.
        if (qrPushNotification == true) {
            LoadingViewDialog.show(this, R.style.Animation_Fade_In)
            inquireQrStatus()
        } else {
            if (SessionState.getInstance().braneliaCoupon?.couponCode != null) {
                updateBraneliaCoupon()
            } else {
                when (activityType) {
                    SendReceiptType.SendReceiptActivityTypeResend -> {
                        finish()
                    }
                    else -> {
                        goToAcknowledgement(true)
                    }
                }
            }
        }
    }

    private fun onQrReceiptClicked() {
        // Go to QR receipt page
        navigateTo(5045, null)
    }

    /**
     * Both the success and the error callback continue the same way, to sendReceipt when sending
     * or to acknowledgement when skipped, so a failed coupon update never blocks the receipt. Only
     * success sets couponUpdatePending, which attaches the coupon link to the next send.
     */
    private fun updateBraneliaCoupon() {
        LoadingViewDialog.show(this, R.style.Animation_Fade_In)
        // Step 1 - Request for Branelia Coupon update
        val couponUpdateServiceVO = CouponUpdateServiceVO()
        val couponUpdateVO = CouponUpdateVO()
        if (isReceiptSkipped == false) {
            // The phone is taken only if the field has text. With a prefix, the part after it goes
            // through adjustLeadingZero. Without one, the full text is used. If the part after the
            // prefix is empty, phone stays null even though the field held the prefix.
            if (phoneLayout?.text != null && phoneLayout?.text!!.length > 0) {
                var phoneNumber: String? = null
                if (!phoneLayout?.customEditText?.textWithoutPrefix.isNullOrEmpty()) {
                    phoneNumber = if (phoneLayout?.customEditText?.hasPrefix() == true) {
                        TextUtil.adjustLeadingZero(phoneLayout?.customEditText?.textWithoutPrefix, false, true)
                    } else {
                        phoneLayout?.customEditText?.text.toString()
                    }
                }
                couponUpdateVO.phone = phoneNumber
            }
            if (emailLayout?.text != null && emailLayout?.text!!.length > 0) {
                couponUpdateVO.email = emailLayout?.text
            }
        }
        couponUpdateVO.terminalAccountId = SessionState.getInstance().loginInfo?.terminalAccountId
        couponUpdateVO.partnerCode = SessionState.getInstance().loginInfo?.partnerCode
        couponUpdateVO.mposTransactionId = SessionState.getInstance().applicationResult?.transactionID
        couponUpdateVO.currencyCode = "458"
        couponUpdateVO.transactionId = SessionState.getInstance().braneliaCoupon?.couponTransactionId
        couponUpdateVO.couponCode = SessionState.getInstance().braneliaCoupon?.couponCodeHex
        couponUpdateVO.appLabel = SessionState.getInstance().applicationResult?.applicationLabel
        couponUpdateVO.answer = SessionState.getInstance().braneliaCoupon?.answer
        couponUpdateVO.approvalCode = SessionState.getInstance().applicationResult?.authCode
        val paymentModeId = SessionState.getInstance().paymentSession?.reference
        // The method type is derived from paymentSession.reference, while setUpViews uses
        // paymentMethodType. Card sends cardType as a string, QR sends the QR type, and other
        // methods send neither.
        when (PaymentMethodType.fromPaymentModeId(paymentModeId)) {
            PaymentMethodType.PaymentMethodTypeCardPayment -> {
                val cardType = SessionState.getInstance().applicationResult?.cardType
                couponUpdateVO.cardType = cardType.toString()
            }
            PaymentMethodType.PaymentMethodTypeQRPayment -> {
                val braneliaQrType =
                    QRType.fromPaymentModeId(SessionState.getInstance().paymentSession?.reference).getBraneliaQrType()
                couponUpdateVO.qrType = braneliaQrType
            }
            PaymentMethodType.PaymentMethodTypeBraneliaPayment -> {
                val cardType = SessionState.getInstance().applicationResult?.cardType
                couponUpdateVO.cardType = cardType.toString()
                // Branelia payments always send the card type; the QR type is added only when this
                // screen was opened for a QR inquiry.
                if (qrInquiry == true) {
                    val braneliaQrType =
                        QRType.fromPaymentModeId(SessionState.getInstance().paymentSession?.reference).getBraneliaQrType()
                    couponUpdateVO.qrType = braneliaQrType
                }
            }
            else -> {}
        }
        // Copied into a mutable list only when present and non-empty. Otherwise the VO keeps its
        // default.
        val paymentOptions = SessionState.getInstance().braneliaCoupon?.paymentOptions
        if (paymentOptions != null && paymentOptions.isNotEmpty()) {
            couponUpdateVO.paymentOptions = paymentOptions.toMutableList()
        }
        // questionCode falls back in order: the coupon's own questionCode, then
        // UserSession.lastTxnRef, then UserSession.cardRef.
        if (SessionState.getInstance().braneliaCoupon?.questionCode != null) {
            couponUpdateVO.questionCode = SessionState.getInstance().braneliaCoupon?.questionCode
        } else if (UserSession.getInstance().lastTxnRef != null) {
            couponUpdateVO.questionCode = UserSession.getInstance().lastTxnRef
        } else {
            couponUpdateVO.questionCode = UserSession.getInstance().cardRef
        }
        // check couponUpdateVO
        if (SessionState.getInstance().braneliaCoupon?.couponCodeHex == null) {
            couponUpdateVO.isIssuance = true
            couponUpdateVO.amount = SessionState.getInstance().amount
        } else {
            couponUpdateVO.isIssuance = false
            couponUpdateVO.amount = SessionState.getInstance().braneliaCoupon?.finalAmount
        }
        couponUpdateServiceVO.couponUpdateVO = couponUpdateVO
        CouponRequestManager.getInstance().requestCouponUpdate(SSMPOSApp.getActiveContext(), couponUpdateServiceVO, object :
            ServiceErrorHandler.ServiceListener {
            override fun onServiceResult(serviceType: ServiceType, responseObject: Any) {
                // Hard cast. The manager hands back a CouponUpdateServiceVO on success.
                val couponUpdateServiceVO = responseObject as CouponUpdateServiceVO
                // Callback method is called on success
                couponLink = couponUpdateServiceVO.couponUpdateVO?.couponLink
                smsAppId = couponUpdateServiceVO.couponUpdateVO?.smsAppId
                smsAppPassword = couponUpdateServiceVO.couponUpdateVO?.smsAppPassword
                couponUpdatePending = true
                if (isReceiptSkipped == false) {
                    sendReceipt()
                } else {
                    goToAcknowledgement(true)
                }
            }

            override fun onServiceError(serviceType: ServiceType, error: ReaderException) {
                // Callback method is called on Error
                error.errorType
                if (isReceiptSkipped == false) {
                    sendReceipt()
                } else {
                    goToAcknowledgement(true)
                }
            }

        })
    }

    /**
     * The QR id from qrStart fills both transactionID and qrId, and datetime is the current epoch
     * time in milliseconds as a decimal string.
     */
    private fun inquireQrStatus() {
        val qrInquiryVO = QRInquiryVO()
        qrInquiryVO.traceNo = qrStart?.traceNo
        qrInquiryVO.transactionID = qrStart?.qrId
        qrInquiryVO.qrId = qrStart?.qrId
        qrInquiryVO.currencyCode = "MYR"
        qrInquiryVO.datetime = System.currentTimeMillis().toString()
        qrInquiryVO.inquiryType = QrInquiryType.QrInquiryTypeOthers.id

        QrPaymentManager.getInstance().sendQRInquiry(this, qrInquiryVO, object : ServiceErrorHandler.ServiceListener {
            override fun onServiceResult(serviceType: ServiceType, responseObject: Any) {
                val qrInquiryVO = responseObject as QRInquiryVO

                // Cleared on both outcomes, so a later send or cancel goes through the normal path
                // instead of asking again.
                qrPushNotification = false
                if (qrInquiryVO.approval != null) {
                    // The inquiry's approval replaces the session's applicationResult before
                    // routing, so later screens read the updated result.
                    SessionState.getInstance().applicationResult = qrInquiryVO.approval
                    val approval = qrInquiryVO.approval
                    if (approval?.status != null) {
                        when (qrInquiryVO.approval?.status?.code) {
                            // Status 100 stores the transaction id and opens
                            // PaymentAcknowledgementActivity through code 5015. Status 303 opens
                            // TransactionStatusActivity as a success through 5023. Any other code,
                            // or a missing status or approval, only dismisses the loader and
                            // leaves the form on screen.
                            100 -> {
                                SessionState.getInstance().transactionID = qrInquiryVO.transactionDetail?.transactionID
                                LoadingViewDialog.dismiss()
                                navigateTo(5015, null)
                            }
                            303 -> {
                                LoadingViewDialog.dismiss()
                                val intent = Intent(
                                    this@SendReceiptActivity,
                                    TransactionStatusActivity::class.java
                                )
                                intent.putExtra("From_Activity_Code", 5037)
                                intent.putExtra(
                                    "Transaction_Status_Activity_Type",
                                    TransactionStatusActivity.ActivityType.TransactionStatusActivityTypeSuccess
                                )
                                intent.putExtra(
                                    "Transaction_Status_Amount",
                                    CoreUtil.formatAmount(SessionState.getInstance().amount)
                                )
                                intent.putExtra(
                                    "Transaction_Status_Payment_Mode_Id",
                                    SessionState.getInstance().paymentSession?.paymentModeType?.modeId
                                )
                                intent.putExtra("Transaction_Status_QR_Id", qrStart?.qrId)
                                intent.putExtra("Transaction_Status_Rpp_Id", qrStart?.rppId)
                                intent.putExtra(
                                    "Transaction_Status_Title",
                                    resources.getString(R.string.PAYMENT_TRANS_STAT_SUCCESS_NAME)
                                )
                                navigateTo(5023, intent)
                            }
                            else -> {
                                LoadingViewDialog.dismiss()
                            }
                        }
                    } else {
                        LoadingViewDialog.dismiss()
                    }
                } else {
                    LoadingViewDialog.dismiss()
                }
            }

            // A failed inquiry also opens TransactionStatusActivity with the success type. The
            // extras match the 303 case except that no RPP id is sent.
            override fun onServiceError(serviceType: ServiceType, error: ReaderException) {
                qrPushNotification = false
                LoadingViewDialog.dismiss()
                val intent = Intent(this@SendReceiptActivity, TransactionStatusActivity::class.java)
                intent.putExtra("From_Activity_Code", 5037)
                intent.putExtra(
                    "Transaction_Status_Activity_Type",
                    TransactionStatusActivity.ActivityType.TransactionStatusActivityTypeSuccess
                )
                intent.putExtra(
                    "Transaction_Status_Amount",
                    CoreUtil.formatAmount(SessionState.getInstance().amount)
                )
                intent.putExtra(
                    "Transaction_Status_Payment_Mode_Id",
                    SessionState.getInstance().paymentSession?.paymentModeType?.modeId
                )
                intent.putExtra("Transaction_Status_QR_Id", qrStart?.qrId)
                intent.putExtra(
                    "Transaction_Status_Title",
                    resources.getString(R.string.PAYMENT_TRANS_STAT_SUCCESS_NAME)
                )
                navigateTo(5023, intent)
            }

        })
    }

    /**
     * validateInput(true) shows field errors. When the input is invalid, the method does nothing
     * more, no loader is shown and no request is made.
     */
    private fun sendReceipt() {
        var isValid = validateInput(true)

        // Make Send Receipt API
        if (isValid) {
            LoadingViewDialog.show(this, R.style.Animation_Fade_In)
            sendReceiptVo = SendReceiptVO()
            // With a configured prefix the phone is built as in updateBraneliaCoupon. Without one,
            // the whole field text goes through adjustLeadingZero, and an empty field sends null.
            if (AppInitializer.configuration2.phonePrefix.isNotEmpty()) {
                var phoneNumber: String? = null
                if (!phoneLayout?.customEditText?.textWithoutPrefix.isNullOrEmpty()) {
                    phoneNumber = if (phoneLayout?.customEditText?.hasPrefix() == true) {
                        TextUtil.adjustLeadingZero(phoneLayout?.customEditText?.textWithoutPrefix, false, true)
                    } else {
                        phoneLayout?.customEditText?.text.toString()
                    }
                }
                sendReceiptVo?.mobileNo = phoneNumber
            } else {
                sendReceiptVo?.mobileNo =
                    if (!phoneLayout?.customEditText?.text.isNullOrEmpty()) {
                        TextUtil.adjustLeadingZero(phoneLayout?.customEditText?.text?.toString(), false, true)
                    } else {
                        null
                    }
            }
            sendReceiptVo?.email =
                if (!emailLayout?.customEditText?.text.isNullOrEmpty()) emailLayout?.customEditText?.text.toString() else null
            // Void and Resend refer to an existing transaction through the intent's id. Every
            // other type sends a transactionRequestID, taken from the intent or, when that is
            // empty, from SessionState.transactionRequestId.
            if (activityType == SendReceiptType.SendReceiptActivityTypeVoid || activityType == SendReceiptType.SendReceiptActivityTypeResend) {
                sendReceiptVo?.isPaymentProcessReceipt = false
                sendReceiptVo?.transactionID = transactionId
            } else {
                sendReceiptVo?.isPaymentProcessReceipt = true
                var id = transactionId
                if (id.isNullOrEmpty()) {
                    id = SessionState.getInstance().transactionRequestId
                }
                sendReceiptVo?.transactionRequestID = id
            }
            // A third-party request attaches its auth token and marks the token as mandatory.
            if (ThirdPartyIntegrationManager.hasRequest()) {
                val thirdPartyIntegrationRequestVO = SessionState.getInstance().thirdPartyRequest
                sendReceiptVo?.authToken = thirdPartyIntegrationRequestVO?.authToken
                sendReceiptVo?.isAuthTokenMandatory = true
            }
            // A pending coupon overrides transactionID with the session result's id, for every
            // activity type, and the flag is cleared so the coupon data is sent only once.
            if (couponUpdatePending == true) {
                sendReceiptVo?.transactionID = SessionState.getInstance().applicationResult?.transactionID
                sendReceiptVo?.couponLink = couponLink
                sendReceiptVo?.smsAppId = smsAppId
                sendReceiptVo?.smsAppPassword = smsAppPassword
                couponUpdatePending = false
            }
            SendReceiptManager.instance.sendReceipt(this, sendReceiptVo!!, object : ServiceErrorHandler.ServiceListener {
                // With a push notification the loader stays up and the QR inquiry decides the next
                // screen. Otherwise the popup, the success screen (code 5005) or acknowledgement
                // follows, in that order of preference depending on which features are on.
                override fun onServiceResult(serviceType: ServiceType, responseObject: Any) {
                    clearInput()
                    if (qrPushNotification == true) {
                        inquireQrStatus()
                    } else {
                        if (AppFeature.SendReceiptPopUp.isSupported()) {
                            showReceiptSent()
                        } else if (AppFeature.SendReceiptSuccessfulScreen.isSupported()) {
                            navigateTo(5005, null)
                        } else {
                            goToAcknowledgement(false)
                            LoadingViewDialog.dismiss()
                        }
                    }
                }

                // Only business errors show an alert with the server message. Any other error just
                // dismisses the loader and leaves the form empty.
                override fun onServiceError(serviceType: ServiceType, error: ReaderException) {
                    clearInput()
                    if (error.errorType == ErrorType.SSErrorTypeBusiness) {
                        AlertDialogManager.show3(
                            SSMPOSApp.getActiveContext(),
                            null,
                            AlertDialogType.AlertDialogTypeNoAction, 0,
                            resources.getString(R.string.app_name),
                            error.message,
                            resources.getString(R.string.ALERT_BTN_OK),
                            null
                        )
                    }
                    LoadingViewDialog.dismiss()
                }
            })
        }
    }

    /**
     * couponUpdate is forwarded as "Acknowledgement_Is_EReceipt_Enabled" on the Payment path. A
     * screen opened with code 5015 switches to the payment tab and returns without starting
     * anything.
     */
    private fun goToAcknowledgement(couponUpdate: Boolean) {
        // Go to Payment Acknowledgement Activity
        if (fromActivityCode == 5015) {
            ViewControlManager.openPaymentTab()
            return
        }

        var intent: Intent? = null
        when (activityType) {
            SendReceiptType.SendReceiptActivityTypePayment -> {
                val applicationResult = SessionState.getInstance().applicationResult
                intent = Intent(this, PaymentAcknowledgementActivity::class.java)
                // == false does not match null. When the screen had no extras at all, qrInquiry is
                // null and the QR inquiry branch below is taken.
                if (qrInquiry == false) {
                    intent.putExtra("Acknowledgement_Amount", acknowledgementAmount)
                    intent.putExtra(
                        "Acknowledgement_Approval_Code",
                        applicationResult?.authCode
                    )
                    intent.putExtra(
                        "Acknowledgement_Is_EReceipt_Enabled",
                        couponUpdate
                    )
                    // The payment mode id from the intent wins. The session's mode id is used only
                    // when the intent had none.
                    if (acknowledgementPaymentModeId == null) {
                        intent.putExtra(
                            "Acknowledgement_Payment_Mode_Id",
                            SessionState.getInstance().paymentSession?.paymentModeType?.modeId
                        )
                    } else {
                        intent.putExtra(
                            "Acknowledgement_Payment_Mode_Id",
                            acknowledgementPaymentModeId
                        )
                    }
                    intent.putExtra("Acknowledgement_QR_Id", qrId)
                    intent.putExtra("Acknowledgement_RPP_Id", rppId)
                    intent.putExtra("Acknowledgement_Error_Code", errorCode)
                    intent.putExtra("Acknoeledgement_Error_Message", errorMessage)
                } else {
                    intent.putExtra("Acknowledgement_Amount", qrAmount)
                    intent.putExtra("Acknowledgement_QR_Id", qrId)
                    intent.putExtra("Acknowledgement_RPP_Id", rppId)
                    intent.putExtra("Acknowledgement_Is_EReceipt_Enabled", couponUpdate)
                    intent.putExtra("Acknowledgement_Payment_Mode_Id", qrPaymentModeId)
                    intent.putExtra("Acknowledgement_QR_RECEIPT_NUMBER", receiptNumber)
                    // Reset after use, so the next call builds the non-QR extras.
                    qrInquiry = false
                }
            }
            SendReceiptType.SendReceiptActivityTypeVoid -> {
                intent = Intent(this, SimpleAcknowledgementActivity::class.java)
                // Void always passes 5020 as From_Activity_Code, while Resend, Reprint and
                // Declined forward this screen's own fromActivityCode.
                intent.putExtra("From_Activity_Code", 5020)
                intent.putExtra(
                    "Simple_Acknowledgement_Activity_Type",
                    SimpleAcknowledgementActivity.SimpleAcknowledgementActivityType.SimpleAcknowledgementActivityTypeVoid
                )
            }
            SendReceiptType.SendReceiptActivityTypeResend -> {
                intent = Intent(this, SimpleAcknowledgementActivity::class.java)
                intent.putExtra("From_Activity_Code", fromActivityCode)
                intent.putExtra("Send_Receipt_Transaction_Id", transactionId)
                intent.putExtra(
                    "Simple_Acknowledgement_Activity_Type",
                    SimpleAcknowledgementActivity.SimpleAcknowledgementActivityType.SimpleAcknowledgementActivityTypeResend
                )
            }
            SendReceiptType.SendReceiptActivityTypeReprint -> {
                intent = Intent(this, SimpleAcknowledgementActivity::class.java)
                intent.putExtra("From_Activity_Code", fromActivityCode)
                intent.putExtra("Send_Receipt_Transaction_Id", transactionId)
                intent.putExtra(
                    "Simple_Acknowledgement_Activity_Type",
                    SimpleAcknowledgementActivity.SimpleAcknowledgementActivityType.SimpleAcknowledgementActivityTypeReprint
                )
            }
            SendReceiptType.SendReceiptActivityTypeAcknowledgement -> {
                intent = Intent(this, PaymentAcknowledgementActivity::class.java)
                // The Acknowledgement type always sends true here, whatever couponUpdate was
                // passed.
                intent.putExtra("Acknowledgement_Is_EReceipt_Enabled", true)
                intent.putExtra(
                    "Acknowledgement_Payment_Mode_Id",
                    SessionState.getInstance().paymentSession?.paymentModeType?.modeId
                )
            }
            SendReceiptType.SendReceiptActivityTypeDeclined -> {
                intent = Intent(this, SimpleAcknowledgementActivity::class.java)
                intent.putExtra("From_Activity_Code", fromActivityCode)
                intent.putExtra("Send_Receipt_Transaction_Id", transactionId)
                intent.putExtra(
                    "Simple_Acknowledgement_Activity_Type",
                    SimpleAcknowledgementActivity.SimpleAcknowledgementActivityType.SimpleAcknowledgementActivityTypeDeclined
                )
            }
            else -> {
            }
        }
        // Each named type assigns an intent. Only the else branch, reached with a null
        // activityType, leaves it unset.
        startActivityForResult(intent!!, 5022)
    }

    /**
     * The dialog cannot be cancelled, so the merchant must either print the customer copy or skip
     * it.
     */
    private fun showConfirmation() {
        // Init confirmation fragment
        confirmationFragment = ConfirmationDialogFragment.newInstance(
            resources.getString(R.string.RECEIPT_TEMPLATE_CONFIRMATION_HEADER_LABEL),
            resources.getString(R.string.RECEIPT_TEMPLATE_PRINT_CUSTOMER_COPY_LABEL),
            resources.getString(R.string.SEND_RECEIPT_BTN_PRINT),
            resources.getString(R.string.SEND_RECEIPT_BTN_SKIP_RECEIPT_UNDERLINED)
        )
        confirmationFragment!!.isCancelable = false
        confirmationFragment!!.setDelegate(object :
            ConfirmationDialogFragment.Listener {
            override fun onSecondary() {
                // Clicked skip
                if (SessionState.getInstance().braneliaCoupon?.couponCode != null) {
                    isReceiptSkipped = true
                    updateBraneliaCoupon()
                } else {
                    goToAcknowledgement(false)
                }
                confirmationFragment?.dismiss()
            }

            override fun onPrimary() {
                // Clicked print
                skipConfirmation = true
                printReceipt()
                confirmationFragment?.dismiss()
            }

        })

        confirmationFragment!!.show(supportFragmentManager, "ConfirmationFragment")
    }

    /**
     * Receipt data comes from one of three sources in order: the cached receiptData, the session's
     * transactionDetail, or a fetchSalesHistoryDetail request. The print button stays disabled
     * until onPrinterPrintReceiptFailed enables it again.
     */
    private fun printReceipt() {
        // Update activity type to Reprint first before print
        if (activityType == SendReceiptType.SendReceiptActivityTypeResend || activityType == SendReceiptType.SendReceiptActivityTypeVoid) {
            activityType = SendReceiptType.SendReceiptActivityTypeReprint
        }

        // Show progress dialog
        LoadingViewDialog.showWithMessage(this, R.style.Animation_Fade_In, getString(R.string.PRINTER_PRINTING_RECEIPT_MESSAGE))
        printButton?.isEnabled = false
        // Precedence for paymentMode: qrPaymentModeId, then acknowledgementPaymentModeId, then the
        // session transactionDetail's paymentModeId.
        if (receiptData != null) {
            if (acknowledgementPaymentModeId != null) {
                paymentMode = acknowledgementPaymentModeId
            } else {
                paymentMode = SessionState.getInstance().transactionDetail
                    ?.paymentModeId
            }
            if (qrPaymentModeId != null) {
                paymentMode = qrPaymentModeId
            }
            // Customer copy
            receiptData?.receiptCopyLabel = resources.getString(R.string.RECEIPT_TEMPLATE_RECEIPT_CUSTOMER_COPY_LABEL)
            // The customer copy is printed without the barcode image that the merchant copy may
            // carry.
            receiptData?.setCodeImage(null)

            //Mask PAN of the customer copy for Card Payment
            val paymentType = SessionState.getInstance().paymentSession
            // === on enum constants compares identity, which is the same as equality for enums.
            // Masking here applies only to card payments, and reads the cached masked PAN.
            if (paymentType?.paymentMethodType === PaymentMethodType.PaymentMethodTypeCardPayment) {
                if (receiptData != null)
                    receiptData?.maskedPAN = (
                        if (skipConfirmation == true) {
                            if (receiptData?.maskedPAN != null) {
                                val number = receiptData?.maskedPAN
                                // Every character except the last four becomes "*". For example,
                                // "411111******1234" has length 16, so the first 12 characters are
                                // replaced, giving "************1234".
                                number?.replaceRange(0, number.length - 4, "*".repeat(number.length - 4))
                            } else {
                                null
                            }
                        } else
                            receiptData?.maskedPAN
                    )
            }
            sendToPrinter()
        } else {

            // Use existing transaction detail if available
            if (SessionState.getInstance().transactionDetail != null &&
                SessionState.getInstance().transactionDetail?.transactionID?.isNotEmpty() == true
            ) {
                paymentMode = SessionState.getInstance().transactionDetail
                    ?.paymentModeId
                setUpReceiptData(SessionState.getInstance().transactionDetail)
                sendToPrinter()
            } else {
                // With MMPQRPrint, the lookup uses the session referenceNumber. Otherwise it uses
                // the session result's transactionID whenever applicationResult exists, even if
                // that id is null, and the intent's transactionId only when there is no result.
                val salesHistory = SalesHistoryDetailVO()
                if (AppFeature.MMPQRPrint.isSupported())
                    salesHistory.transactionID = (SessionState.getInstance().referenceNumber) else
                    salesHistory.transactionID =
                        if (SessionState.getInstance().applicationResult != null) {
                            SessionState.getInstance().applicationResult?.transactionID
                        } else {
                            transactionId
                        }

                // Make Get Transaction Detail API
                TransactionService.getInstance()
                    .fetchSalesHistoryDetail(SSMPOSApp.getActiveContext(), salesHistory, object :
                        ServiceErrorHandler.ServiceListener {
                        override fun onServiceResult(serviceType: ServiceType, responseObject: Any) {
                            // Safe cast, so an unexpected response type gives a null detail, which
                            // is still passed on to setUpReceiptData.
                            val salesHistoryDetailVO = responseObject as? SalesHistoryDetailVO
                            val transactionDetail = salesHistoryDetailVO?.transactionDetail
                            paymentMode = transactionDetail?.paymentModeId
                            setUpReceiptData(transactionDetail)
                            sendToPrinter()
                        }

                        override fun onServiceError(serviceType: ServiceType, error: ReaderException) {
                            // A null error code becomes an empty string for the failure callback.
                            onPrinterPrintReceiptFailed(error.errorCode.orEmpty())
                        }
                    })
            }
        }
    }

    private fun setUpSensoryBranding() {
        brandingView?.setBackdropColor(ContextCompat.getColor(this, R.color.white))
        brandingView?.setSoundEnabled(true)
        brandingView?.setHapticFeedbackEnabled(true)

        brandingView?.setCheckmarkMode(CheckmarkMode.CHECKMARK_WITH_TEXT)
        brandingView?.setCheckmarkText(CheckmarkTextOption.APPROVE)
        // Lowercasing with Locale.ROOT keeps the language code independent of the device locale,
        // for example avoiding the Turkish dotless i.
        brandingView?.setLanguageCode(AppInitializer.configuration2.locale.lowercase(Locale.ROOT))
    }

    /**
     * The status bar turns white while the animation plays, and the form is made invisible rather
     * than gone, so the layout keeps its space. The animation starts 100 ms later on the Handler's
     * looper, and its completion callback calls hideBranding with the Visa code.
     */
    private fun showVisaBranding() {
        // show Visa Branding
        setStatusBarColor2(R.color.colorWhite)
        animationLayout?.visibility = View.VISIBLE
        brandingView?.visibility = View.VISIBLE
        rootLayout?.visibility = View.INVISIBLE

        setUpSensoryBranding()
        Handler().postDelayed({
            brandingView?.animate { hideBranding(CardType.CardTypeVisa.code) }
        }, 100L)
    }

    /**
     * The video is a packaged raw resource addressed by numeric id. setZOrderOnTop draws the video
     * surface above the window, and playback completion calls hideBranding with the Master code.
     */
    private fun showMasterBranding() {
        // show Master Branding
        setStatusBarColor2(R.color.colorWhite)
        animationLayout?.visibility = View.VISIBLE
        brandingContainer?.visibility = View.VISIBLE
        videoView?.visibility = View.VISIBLE
        rootLayout?.visibility = View.INVISIBLE

        //Loading src video to VideoView
        val videoPath = "android.resource://$packageName/2131755101"
        videoView?.setVideoURI(Uri.parse(videoPath))
        videoView?.setZOrderOnTop(true)
        videoView?.setOnCompletionListener { hideBranding(CardType.CardTypeMaster.code) }
        videoView?.start()
    }

    /**
     * Same sequence as the Master video, except that the status bar colour is not changed here.
     */
    private fun showJcbBranding() {
        // show Jcb Branding
        animationLayout?.visibility = View.VISIBLE
        brandingContainer?.visibility = View.VISIBLE
        videoView?.visibility = View.VISIBLE
        rootLayout?.visibility = View.INVISIBLE

        //Loading src video to VideoView
        val videoPath = "android.resource://$packageName/2131755097"
        videoView?.setVideoURI(Uri.parse(videoPath))
        videoView?.setZOrderOnTop(true)
        videoView?.setOnCompletionListener { hideBranding(CardType.CardTypeJcb.code) }
        videoView?.start()
    }

    private fun showAmexBranding() {
        // show Amex Branding
        setStatusBarColor2(R.color.colorWhite)
        animationLayout?.visibility = View.VISIBLE
        brandingContainer?.visibility = View.VISIBLE
        videoView?.visibility = View.VISIBLE
        rootLayout?.visibility = View.INVISIBLE

        //Loading src video to VideoView
        val videoPath = "android.resource://$packageName/2131755008"
        videoView?.setVideoURI(Uri.parse(videoPath))
        videoView?.setZOrderOnTop(true)
        videoView?.setOnCompletionListener { hideBranding(CardType.CardTypeAmex.code) }
        videoView?.start()
    }

    /**
     * Both Discover and Diners cards end up here, and completion always passes the Discover code
     * to hideBranding.
     */
    private fun showDiscoverBranding() {
        // show Discover / Diners Branding
        animationLayout?.visibility = View.VISIBLE
        brandingContainer?.visibility = View.VISIBLE
        videoView?.visibility = View.VISIBLE
        rootLayout?.visibility = View.INVISIBLE

        //Loading src video to VideoView
        val videoPath = "android.resource://$packageName/2131755014"
        videoView?.setVideoURI(Uri.parse(videoPath))
        videoView?.setZOrderOnTop(true)
        videoView?.setOnCompletionListener { hideBranding(CardType.CardTypeDiscover.code) }
        videoView?.start()
    }

    /**
     * The status bar colour is restored first in every case, including the JCB and Discover paths
     * that never changed it.
     */
    private fun hideBranding(cardType: Int) {
        // hide card scheme branding
        setStatusBarColor2(R.color.colorStatusBar)
        val isWalk = UserSession.getInstance().isFeatureEnabled
        // Only with isFeatureEnabled on and SendReceiptAfterAcknowledgement off does the screen
        // stay for the receipt. Otherwise it goes to acknowledgement with true, the same exit
        // setUpViews takes for unknown cards.
        if (isWalk && !AppFeature.SendReceiptAfterAcknowledgement.isSupported()) {
            if (cardType == CardType.CardTypeVisa.code) {
                animationLayout?.visibility = View.GONE
                brandingView?.visibility = View.GONE
            } else if (cardType == CardType.CardTypeMaster.code
                || cardType == CardType.CardTypeJcb.code
                || cardType == CardType.CardTypeAmex.code
                || cardType == CardType.CardTypeDiscover.code
                || cardType == CardType.CardTypeDiners.code
            ) {
                // The video is suspended so playback resources are released before its views are
                // hidden.
                videoView?.suspend()
                animationLayout?.visibility = View.GONE
                brandingContainer?.visibility = View.GONE
                videoView?.visibility = View.GONE
            }
            // QR Receipt
            if (AppFeature.QRReceipt.isSupported()) {
                // Go to QR receipt page
                navigateTo(5045, null)
            } else {
                rootLayout?.visibility = View.VISIBLE
            }
        } else {
            goToAcknowledgement(true)
        }
    }

    /**
     * Returns true only when at least one field has text, the phone part is digits only, its
     * length is acceptable and any email is valid. With isFinal false, errors are cleared first
     * and none are set, so typing never shows a new error.
     */
    private fun validateInput(isFinal: Boolean): Boolean {
        val inputEmpty = phoneLayout?.customEditText?.textWithoutPrefix.isNullOrEmpty() &&
                emailLayout?.customEditText?.text.isNullOrEmpty()

        var phoneNumberIsDigitOnly: Boolean? = null
        // TextUtils.isDigitsOnly returns true for an empty string, so email-only input can pass
        // when the phone part is empty. A null textWithoutPrefix leaves the flag null, which makes
        // the method return false.
        if (phoneLayout?.customEditText?.textWithoutPrefix != null) {
            phoneNumberIsDigitOnly =
                TextUtils.isDigitsOnly(phoneLayout?.customEditText?.textWithoutPrefix)
        }
        if (!isFinal) {
            phoneLayout?.clearError()
            emailLayout?.clearError()
        }
        val phoneNumberLengthIsInvalid: Boolean
        // Check if custom mobile no set
        if (AppInitializer.configuration2.phonePrefix.isNotEmpty()) {
            phoneNumberLengthIsInvalid = if (!phoneLayout?.customEditText?.textWithoutPrefix.isNullOrEmpty()) {
                // check if phone mobile prefix is provided, then update valid mobile no length to min 9 max 10
                if (phoneLayout?.customEditText?.hasPrefix() == true) {
                    !TextUtil.matchesLengthAndLeadingZero(phoneLayout?.customEditText?.textWithoutPrefix, 9, 10, false)
                } else {
                    !TextUtil.isPhoneNumber(phoneLayout?.customEditText?.textWithoutPrefix)
                }
            } else {
                false
            }
        } else if (AppFeature.CustomMobileNo.isSupported()) {
            phoneNumberLengthIsInvalid =
                if (!phoneLayout?.customEditText?.text.isNullOrEmpty()) !TextUtil.hasLengthBetween(
                    phoneLayout?.customEditText?.text?.toString(),
                    10,
                    12
                ) else false
        } else {
            phoneNumberLengthIsInvalid =
                if (!phoneLayout?.customEditText?.text.isNullOrEmpty()) !TextUtil.hasLengthBetween(
                    phoneLayout?.customEditText?.text?.toString(),
                    10,
                    10
                ) else false
        }
        if (phoneNumberLengthIsInvalid) {
            // The error text appears only when the number contains non-digits. A wrong-length
            // all-digit number still makes the method return false, but no message is shown.
            if (phoneLayout != null && !phoneLayout!!.isErrorEnabled && phoneNumberIsDigitOnly == false) {
                if (isFinal) {
                    phoneLayout?.setCustomError(getString(R.string.LOGIN_ET_ERR_INVALID_PHONE_NO))
                }
            }
        } else {
            phoneLayout?.clearError()
        }

        var emailAddrIsNotValid = false
        // An empty email is not checked at all, so phone-only input is judged by the phone rules
        // alone.
        if (!emailLayout?.customEditText?.text.isNullOrEmpty()) {
            emailAddrIsNotValid = !TextUtil.isValidEmail(emailLayout?.customEditText?.text?.toString())
        }

        if (emailAddrIsNotValid) {
            if (emailLayout != null && !emailLayout!!.isErrorEnabled) {
                if (isFinal) {
                    emailLayout?.setCustomError(
                        getString(R.string.REGISTER_ET_EMAIL_ERROR_FORMAT)
                    )
                }
            }
        } else {
            emailLayout?.clearError()
        }
        return !(inputEmpty || phoneNumberIsDigitOnly != true || phoneNumberLengthIsInvalid || emailAddrIsNotValid)
    }

    /**
     * The loader stays until the popup is dismissed. Resend and Void then close the screen, and
     * every other type goes to acknowledgement with false.
     */
    private fun showReceiptSent() {
        // Init success fragment
        receiptSentFragment = ReceiptSentPopupDialog.newInstance(
            resources.getString(R.string.RECEIPT_SENT_POP_UP)
        )
        receiptSentFragment!!.isCancelable = false
        receiptSentFragment!!.setDelegate(object :
            ReceiptSentPopupDialog.ReceiptSentListener {
            override fun onDismissed() {
                receiptSentFragment!!.stopAnimation()

                if (activityType == SendReceiptType.SendReceiptActivityTypeResend || activityType == SendReceiptType.SendReceiptActivityTypeVoid) {
                    finish()
                } else {
                    goToAcknowledgement(false)
                }
                LoadingViewDialog.dismiss()
                receiptSentFragment?.dismiss()
            }

        })
        receiptSentFragment!!.show(supportFragmentManager, "ReceiptSentFragment")
    }

    /**
     * Fills a BookInfo for ReceiptPrinter from the transaction detail, the user session and the
     * config. The setter names do not match the values they receive, so the mapping here must stay
     * in step with the receipt layout that reads the same fields. The label set here is the
     * merchant copy; printReceipt swaps it for the customer copy on later prints.
     */
    private fun setUpReceiptData(salesHistoryDetailVO: TransactionDetailVO?) {
        // Init receipt data
        receiptData = BookInfo().apply {
            // Applies only to the FassBayar identifier with a non-null SPID, and is set before
            // getReceiptLogo, which chooses the logo by serviceProviderType.
            if (AppInitializer.configuration2.applicationIdentifier == ApplicationIdentifier.FassBayar.getValue() && salesHistoryDetailVO?.SPID != null) {
                serviceProviderType = salesHistoryDetailVO.SPID
            }

            val thumbnail = getReceiptLogo()
            if (thumbnail != null) {
                imgLogo = thumbnail
            }
            if (AppFeature.GetMerchantLogo.isSupported() && UserSession.getInstance().merchantLogo != null) {
                shopLogo = (UserSession.getInstance().merchantLogo)
            }

            // Merchant Info
            shopName = (UserSession.getInstance().shopName)
            val headerAddr = UserSession.getInstance().shopAddress
            // An empty or missing address prints "-". Otherwise the address is wrapped to minWidth
            // columns.
            val addr = if (headerAddr.isNullOrEmpty()) {
                "-"
            } else {
                wrapText(headerAddr, minWidth)
            }
            shopAddress = addr

            // Transaction Info
            var transactionDate: String? = null
            // Only the part before ", " is kept. Apps other than HLB and FassBayar reparse it as
            // "dd/MM/yy" and print it as "dd MMM yyyy"; those two print the date part as received.
            if (AppInitializer.configuration2.applicationIdentifier != ApplicationIdentifier.HLB.getValue() &&
                AppInitializer.configuration2.applicationIdentifier != ApplicationIdentifier.FassBayar.getValue()
            ) {
                transactionDate =
                    formatDate(
                        salesHistoryDetailVO?.transactionDate?.substringBefore(", "),
                        "dd MMM yyyy"
                    )
            } else {
                transactionDate = salesHistoryDetailVO?.transactionDate?.substringBefore(", ")
            }

            setTitle(transactionDate)
            setBrand(salesHistoryDetailVO?.transactionTime)
            setCurrency(salesHistoryDetailVO?.batchNo)
            setCategory(salesHistoryDetailVO?.invoiceNumber)
            setDescription(if (salesHistoryDetailVO?.receiptNumber.isNullOrEmpty()) "N/A" else salesHistoryDetailVO?.receiptNumber)
            setPublisher(salesHistoryDetailVO?.applicationTerminal?.terminalID)
            setCondition(salesHistoryDetailVO?.applicationTerminal?.merchantID)

            // Separate sale amount and installment sale amount
            var transactionType = ""
            // Statuses 100 and 105 print the sale or installment label, and 102 prints the void
            // label with installment added for installment payments. Any other status leaves the
            // type empty.
            when (salesHistoryDetailVO?.transactionStatus) {
                100, 105 -> {
                    transactionType =
                        if (PaymentModeType.fromModeId(
                                salesHistoryDetailVO.paymentModeId
                            ) == PaymentModeType.PaymentModeTypeCardInstallmentPayment
                        ) {
                            resources.getString(R.string.RECEIPT_TEMPLATE_INSTALLMENT_LABEL)
                        } else {
                            resources.getString(R.string.RECEIPT_TEMPLATE_TRANSACTION_TYPE_SALE_LABEL)
                        }
                }
                102 -> {
                    transactionType =
                        if (PaymentModeType.fromModeId(
                                salesHistoryDetailVO.paymentModeId
                            ) == PaymentModeType.PaymentModeTypeCardInstallmentPayment
                        ) {
                            resources.getString(R.string.RECEIPT_TEMPLATE_TRANSACTION_TYPE_VOID_LABEL) + " " + resources.getString(
                                R.string.RECEIPT_TEMPLATE_INSTALLMENT_LABEL
                            )
                        } else {
                            resources.getString(R.string.RECEIPT_TEMPLATE_TRANSACTION_TYPE_VOID_LABEL)
                        }
                }
            }
            this.transactionType = transactionType
            var maskedPAN: String? = null
            // Masked the same way as in printReceipt, but here it is done while building the data,
            // and for every payment type.
            if (skipConfirmation == true) {
                if (salesHistoryDetailVO?.maskedPAN != null) {
                    maskedPAN = salesHistoryDetailVO.maskedPAN?.replaceRange(
                        0,
                        salesHistoryDetailVO.maskedPAN!!.length - 4,
                        "*".repeat(salesHistoryDetailVO.maskedPAN!!.length - 4)
                    )
                }
            } else {
                maskedPAN = salesHistoryDetailVO?.maskedPAN
            }
            this.maskedPAN = maskedPAN
            // A one-time QR payment prints the QR type, the QR id and the fixed text "QR Scan". A
            // card payment prints the card label, the issuer label (the session applicationLabel,
            // or referenceNumber when that is empty) and the POS entry type in upper case, or
            // "N/A".
            if (PaymentModeType.fromModeId(salesHistoryDetailVO?.paymentModeId) == PaymentModeType.PaymentModeTypeQROneTimePayment) {
                setCreatedDate(QRType.fromPaymentModeId(salesHistoryDetailVO?.paymentModeId).qrType)
                qrCode = (salesHistoryDetailVO?.qrId)
                setPrice("QR Scan")
            } else {
                setCreatedDate(salesHistoryDetailVO?.let { CardType.fromCode(it.cardType).label })

                // Set Card Issuer Label
                qrCode = (if (SessionState.getInstance().applicationResult?.applicationLabel.isNullOrEmpty()) {
                    SessionState.getInstance().referenceNumber
                } else {
                    SessionState.getInstance().applicationResult?.applicationLabel
                })

                // Setup POS entry label
                val posEntryLabel =
                    if (salesHistoryDetailVO?.posEntryType.isNullOrEmpty()) {
                        "N/A"
                    } else {
                        salesHistoryDetailVO?.posEntryType?.uppercase(Locale.ENGLISH)
                    }
                setPrice(posEntryLabel)
            }

            setSeller(if (salesHistoryDetailVO?.itemDescription.isNullOrEmpty()) "N/A" else salesHistoryDetailVO?.itemDescription)

            setOrigin(salesHistoryDetailVO?.approvalCode)
            setReviews(salesHistoryDetailVO?.rrefNo)

            setShipping(if (salesHistoryDetailVO?.terminalVerificationResults.isNullOrEmpty()) "-" else salesHistoryDetailVO?.terminalVerificationResults)
            setStock(salesHistoryDetailVO?.transactionCert)
            setEndDate(if (salesHistoryDetailVO?.transactionStatusInfo.isNullOrEmpty()) "-" else salesHistoryDetailVO?.transactionStatusInfo)

            setLocation(salesHistoryDetailVO?.applicationLabel)
            setWarranty(salesHistoryDetailVO?.aid)
            // The currency code is left-justified and padded to three characters, so "XY" becomes
            // "XY " and the amounts line up. A void (status 102) then prefixes "- ".
            setUpdatedDate(String.format("%1$-3s", AppInitializer.configuration2.currencyCode))
            if (salesHistoryDetailVO?.transactionStatus == 102) {
                setUpdatedDate("- " + updatedDate)
            }
            if (!salesHistoryDetailVO?.amountOrigin.isNullOrEmpty()) {
                setReference(CoreUtil.formatAmount(salesHistoryDetailVO?.amountOrigin))
            }
            if (!salesHistoryDetailVO?.amountDiscount.isNullOrEmpty()) {
                setComment(CoreUtil.formatAmount(salesHistoryDetailVO?.amountDiscount))
            }
            setColor(CoreUtil.formatAmount(salesHistoryDetailVO?.amountAuthorized))
            setNotes(SessionState.getInstance().applicationResult?.contactlessCVMType)
            // Reads notes, which was just set from contactlessCVMType: "02" prints the PIN label,
            // "01" the signature label, and any other value the no-CVM label.
            cvmLabel = (
                when (notes) {
                    "02" -> resources.getString(
                        R.string.RECEIPT_TEMPLATE_CVM_PIN_LABEL
                    )
                    "01" -> resources.getString(
                        R.string.RECEIPT_TEMPLATE_CVM_SIGNATURE_LABEL
                    )
                    else -> resources.getString(R.string.RECEIPT_TEMPLATE_NO_CVM_LABEL)
                }
            )
            // A missing cardholder name prints "/".
            cardholderName = (if (salesHistoryDetailVO?.cardHolderName.isNullOrEmpty()) "/" else salesHistoryDetailVO?.cardHolderName)
            disclaimerLabel = (
                wrapText(
                    resources.getString(R.string.RECEIPT_TEMPLATE_DISCLAIMER_LABEL),
                    minWidth
                )
            )

            // Receipt Copy Title
            receiptCopyLabel = (resources.getString(R.string.RECEIPT_TEMPLATE_RECEIPT_MERCHANT_COPY_LABEL))
            // Setup QR code
            when (activityType) {
                // printReceipt has already turned Void into Reprint before calling here, so in
                // practice only Payment reaches this branch. The barcode comes from
                // SessionState.qrData at width 384 and is then scaled to 384 by 83.
                SendReceiptType.SendReceiptActivityTypePayment, SendReceiptType.SendReceiptActivityTypeVoid -> {
                    // Get response from memory
                    if (SessionState.getInstance().qrData != null) {
                        var qrImage = BarcodeFactory.createBarcode(SessionState.getInstance().qrData, 384)
                        qrImage?.let {
                            qrImage = Bitmap.createScaledBitmap(it, 384, 83, true)
                        }
                        setCodeImage(qrImage)
                    }
                }
                else -> {
                }
            }

            // Print trace no.
            setModel(salesHistoryDetailVO?.traceNo)

            // Print version no.
            setLanguage("1.0.6.48")

            setSummary(salesHistoryDetailVO?.amountCashOut)
            setLabel(salesHistoryDetailVO?.amountCashOutFee)
            // Only the first tier of the installment package is printed: its term and its
            // installment amount.
            val eppTierList = salesHistoryDetailVO?.eppPackage?.eppTierList!!
            if (eppTierList.isNotEmpty()) {
                setCode(salesHistoryDetailVO!!.eppPackage?.eppTierList!![0].term.toString())
                monthlyPayment = (salesHistoryDetailVO.eppPackage?.eppTierList!![0].installAmount)
            }
            setRegion(salesHistoryDetailVO!!.eppPackage?.finalPaymentAmount)
        }
    }

    /**
     * The card type comes from the session result, or from transactionDetail when there is no
     * result. Fasspay picks a logo by card type, FassBayar by serviceProviderType with a height
     * per provider, and HLB scales only the JCB logo; the default logo is returned unscaled.
     */
    private fun getReceiptLogo(): Bitmap? {

        val paymentCardType = SessionState.getInstance().applicationResult?.cardType
            ?: SessionState.getInstance().transactionDetail?.cardType
        var bMapScaled: Bitmap? = null

        // Load Bitmap and scale it
        if (appId == ApplicationIdentifier.Fasspay.getValue()) {
            if (SessionState.getInstance().paymentSession?.paymentMethodType == PaymentMethodType.PaymentMethodTypeCardPayment) {
                if (paymentCardType == CardType.CardTypeMccs.code || paymentCardType == CardType.CardTypeJcb.code) {
                    //fasspay + MCCS / JCB
                    val bMap =
                        BitmapFactory.decodeResource(SSMPOSApp.getActiveContext().resources, R.drawable.icn_fp_print_logo)
                    bMapScaled = Bitmap.createScaledBitmap(bMap, 384, 83, true)
                } else if (paymentCardType == CardType.CardTypeVisa.code || paymentCardType == CardType.CardTypeMaster.code) {
                    //fasspay + Visa / Mastercard
                    val bMap =
                        BitmapFactory.decodeResource(SSMPOSApp.getActiveContext().resources, R.drawable.icn_fp_hlb_print_logo)
                    bMapScaled = Bitmap.createScaledBitmap(bMap, 384, 83, true)
                } else {
                    //fasspay + other card types
                    val bMap =
                        BitmapFactory.decodeResource(SSMPOSApp.getActiveContext().resources, R.drawable.icn_fp_print_logo)
                    bMapScaled = Bitmap.createScaledBitmap(bMap, 384, 83, true)
                }
            } else {
                //fasspay + (non-cardpayment)
                val bMap = BitmapFactory.decodeResource(SSMPOSApp.getActiveContext().resources, R.drawable.icn_fp_print_logo)
                bMapScaled = Bitmap.createScaledBitmap(bMap, 384, 83, true)
            }
        } else if (appId == ApplicationIdentifier.FassBayar.getValue()) {
            when (serviceProviderType) {
                ServiceProviderType.SERVICE_PROVIDER_TYPE_HLB.value -> {
                    val bMap =
                        BitmapFactory.decodeResource(SSMPOSApp.getActiveContext().resources, R.drawable.icn_fp_hlb_print_logo)
                    bMapScaled = Bitmap.createScaledBitmap(bMap, 384, 100, true)
                }
                ServiceProviderType.SERVICE_PROVIDER_TYPE_AMB.value -> {
                    val bMap =
                        BitmapFactory.decodeResource(SSMPOSApp.getActiveContext().resources, R.drawable.icn_fp_amb_print_logo)
                    bMapScaled = Bitmap.createScaledBitmap(bMap, 322, 141, true)
                }
                ServiceProviderType.SERVICE_PROVIDER_TYPE_ACS.value -> {
                    val bMap =
                        BitmapFactory.decodeResource(SSMPOSApp.getActiveContext().resources, R.drawable.icn_fp_acs_print_logo)
                    bMapScaled = Bitmap.createScaledBitmap(bMap, 384, 168, true)
                }
                ServiceProviderType.SERVICE_PROVIDER_TYPE_TPA.value -> {
                    val bMap =
                        BitmapFactory.decodeResource(SSMPOSApp.getActiveContext().resources, R.drawable.icn_fp_print_new_logo)
                    bMapScaled = Bitmap.createScaledBitmap(bMap, 384, 100, true)
                }
                ServiceProviderType.SERVICE_PROVIDER_TYPE_GP.value -> {
                    val bMap =
                        BitmapFactory.decodeResource(SSMPOSApp.getActiveContext().resources, R.drawable.icn_gp_print_new_logo)
                    bMapScaled = Bitmap.createScaledBitmap(bMap, 384, 100, true)
                }
                else -> {
                    val bMap =
                        BitmapFactory.decodeResource(SSMPOSApp.getActiveContext().resources, R.drawable.icn_fp_print_new_logo)
                    bMapScaled = Bitmap.createScaledBitmap(bMap, 384, 66, true)
                }
            }
        } else if (appId == ApplicationIdentifier.HLB.getValue()) {
            // HLB + JCB
            if (paymentCardType == CardType.CardTypeJcb.code) {
                val bMap = BitmapFactory.decodeResource(
                    SSMPOSApp.getActiveContext().resources,
                    R.drawable.icn_hlb_jcb_print_logo
                )
                bMapScaled = Bitmap.createScaledBitmap(bMap, 384, 84, true)
            } else {
                // HLB + (else)
                bMapScaled = BitmapFactory.decodeResource(
                    SSMPOSApp.getActiveContext().resources,
                    R.drawable.img_receipt_logo
                )
            }
        } else {
            bMapScaled =
                BitmapFactory.decodeResource(SSMPOSApp.getActiveContext().resources, R.drawable.img_receipt_logo)
        }

        return bMapScaled
    }

    /**
     * Uses ICU SimpleDateFormat with the default locale, so month names in the output follow the
     * device language.
     */
    private fun formatDate(dateString: String?, outputFormat: String): String {
        val input: DateFormat = SimpleDateFormat("dd/MM/yy")
        val output = SimpleDateFormat(outputFormat)
        val oneWayTripDate = input.parse(dateString)
        return output.format(oneWayTripDate)
    }

    /**
     * Breaks text at the last space at or before width, and every line, the last included, ends
     * with "\n". Tracing "aaa bbb ccc" with width 5 gives "aaa\nbbb\nccc\n". A piece with no space
     * before width is kept whole on one line, and text of length 0 or 1 returns "" because the
     * loop needs ch > 1.
     */
    private fun wrapText(text: String, width: Int): String {
        val sb = StringBuilder()
        val lineArr = ArrayList<String>()

        var str = text
        var ch = str.length
        var lastspace: Int

        while (ch > 1) {
            lastspace = if (str.length > width) {
                str.lastIndexOf(" ", width)
            } else {
                -1
            }
            if (lastspace > 0) {
                val line = str.substring(0, lastspace)
                lineArr.add(line)
                str = str.substring(lastspace + 1)
                ch -= lastspace
            } else {
                val line = str.substring(0)
                lineArr.add(line)
                ch = lastspace
            }
        }

        if (lineArr.isNotEmpty()) {
            for (line in lineArr) sb.append(line).append("\n")
        }
        return sb.toString()
    }

    /**
     * The local qrInquiry shadows the field and only holds the chosen mode. CIMB always prints as
     * MPOS, HLB chooses HLBQR or HLBCard from paymentModeId, every other app defaults, and Fasspay
     * and FassBayar choose QR or DEFAULT from the session, using the payment session on Payment
     * and transactionDetail otherwise.
     */
    private fun getPaymentMode(paymentModeId: String?): PaymentMode {
        // separate QR and Card payment
        var qrInquiry: PaymentMode
        if (appId == ApplicationIdentifier.CIMB.value) {
            qrInquiry = PaymentMode.MPOS
        } else if (appId == ApplicationIdentifier.Fasspay.getValue()
                || appId == ApplicationIdentifier.FassBayar.getValue()) {
            qrInquiry = if (activityType == SendReceiptType.SendReceiptActivityTypePayment) {
                when (SessionState.getInstance().paymentSession?.paymentMethodType) {
                    PaymentMethodType.PaymentMethodTypeCardPayment -> PaymentMode.DEFAULT
                    PaymentMethodType.PaymentMethodTypeQRPayment -> PaymentMode.QR
                    else -> PaymentMode.DEFAULT
                }
            } else {
                val type = PaymentMethodType.fromPaymentModeId(SessionState.getInstance().transactionDetail?.paymentModeId)
                when (type) {
                    PaymentMethodType.PaymentMethodTypeCardPayment -> PaymentMode.DEFAULT
                    PaymentMethodType.PaymentMethodTypeQRPayment -> PaymentMode.QR
                    else -> PaymentMode.DEFAULT
                }
            }
        } else if (appId == ApplicationIdentifier.HLB.getValue()) {
            if (PaymentModeType.fromModeId(paymentModeId) == PaymentModeType.PaymentModeTypeQROneTimePayment) {
                qrInquiry = PaymentMode.HLBQR
            } else {
                qrInquiry = PaymentMode.HLBCard
            }
        } else {
            qrInquiry = PaymentMode.DEFAULT
        }
        return qrInquiry
    }

    private fun sendToPrinter() {
        val paymentManager = AppInitializer

        // With an attached printer, the receipt is built and printed synchronously, and done or
        // failed (with an empty code) is reported right away. Otherwise the built receipt is
        // written over Bluetooth on the main thread, and this path does not call
        // onPrinterPrintReceiptDone itself.
        if (paymentManager.printer != null) {
            paymentManager.logger2.info("CentermPrinter sendRawData...")
            try {
                ReceiptPrinter.buildSettlementReceipt(getPaymentMode(paymentMode), receiptData!!, settlementDetails!!)
                paymentManager.logger2.info("CentermPrinter sendRawData onRunResult...")
                // Call on Run Result
                onPrinterPrintReceiptDone()
            } catch (error: Exception) {
                AppInitializer.logger2.error("CentermPrinter sendRawData onRaiseException...")
                // Call on Raise Exception
                onPrinterPrintReceiptFailed("")
            }
        } else {
            MainThreadRunner.execute {
                BluetoothController.getInstance().write(
                    ReceiptPrinter.buildSettlementReceipt(getPaymentMode(paymentMode), receiptData!!, settlementDetails!!)
                )
            }
        }
    }

    /**
     * The first print (skipConfirmation false) of Void, Resend, Reprint or Payment leads to the
     * customer-copy confirmation. A customer copy, a null skipConfirmation, or the Acknowledgement
     * and Declined types go straight to the coupon or acknowledgement step.
     */
    override fun onPrinterPrintReceiptDone() {
        LoadingViewDialog.dismiss()
        if ((activityType == SendReceiptType.SendReceiptActivityTypeVoid || activityType == SendReceiptType.SendReceiptActivityTypeResend ||
                    activityType == SendReceiptType.SendReceiptActivityTypeReprint || activityType == SendReceiptType.SendReceiptActivityTypePayment) && skipConfirmation == false
        ) {
            showConfirmation()
        } else {
            // After the last print, a Branelia coupon is still reported. isReceiptSkipped is true
            // here, so no phone or email goes with the coupon.
            if (SessionState.getInstance().braneliaCoupon?.couponCode != null) {
                isReceiptSkipped = true
                updateBraneliaCoupon()
            } else {
                goToAcknowledgement(false)
            }
        }
    }

    override fun onPrinterPrintReceiptFailed(errorCode: String) {
        // Call on Raise Exception
        LoadingViewDialog.dismiss()
        // Re-enables the button that printReceipt disabled, so the merchant can try again after
        // the alert.
        printButton?.isEnabled = true
        AlertDialogManager.show3(
            SSMPOSApp.getActiveContext(),
            null,
            AlertDialogType.AlertDialogTypeNoAction, 0,
            resources.getString(R.string.SEND_RECEIPT_PRINT_FAILED),
            resources.getString(R.string.SEND_RECEIPT_PRINT_FAILED_MSG),
            resources.getString(R.string.ALERT_BTN_OK),
            null
        )
    }

    /**
     * Every finish call in this class, including the ones inside closeActivity and
     * onActivityResult, passes through this guard.
     */
    override fun finish() {
        if (skipFinish) {
            skipFinish = false
        } else {
            super.finish()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Result -3 reprints, posted to the main thread. 5017 is passed up to the caller and
        // closes this screen. 5045 is the QR receipt page returning.
        if (resultCode == -3) {
            MainThreadRunner.runOnMainThread { printReceipt() }
        } else if (resultCode == 5017) {
            setResult(resultCode)
            finish()
        } else if (resultCode == 5045) {
            // Set from the returned extra, so a missing extra counts as false and the success
            // routing below runs.
            firstTimeQr = data?.extras?.getBoolean("QR_Receipt_Is_First_Time") == true
            if (firstTimeQr) {
                onFirstTimeQrReceipt()
            } else {
                if (data?.extras?.getBoolean("QR_Receipt_Is_Success") == true) {
                    when (activityType) {
                        SendReceiptType.SendReceiptActivityTypePayment -> {
                            goToAcknowledgement(false)
                        }
                        SendReceiptType.SendReceiptActivityTypeVoid -> {
                            ViewControlManager.openTab(ViewControlManager.TabType.SSMPOSTabTypeTransactionHistory)
                        }
                        SendReceiptType.SendReceiptActivityTypeResend, SendReceiptType.SendReceiptActivityTypeReprint -> {
                            // Resend and Reprint report 5017 to the caller before choosing the
                            // exit. With a third-party request, codes 5017 and 5019 open the
                            // transaction history tab, 5020 sends the status "10" with the success
                            // message, and any other code closes the screen.
                            setResult(5017)
                            // Handle third-party integration request
                            if (SessionState.getInstance().thirdPartyRequest != null) {
                                when (fromActivityCode) {
                                    5017, 5019 -> {
                                        val intent =
                                            Intent(this, TabBaseManagerActivity::class.java)
                                        intent.putExtra(
                                            "MPOS_App_Tab_Type",
                                            ViewControlManager.TabType.SSMPOSTabTypeTransactionHistory
                                        )
                                        startActivityForResult(
                                            intent,
                                            5019
                                        )
                                    }
                                    5020 -> {
                                        val thirdPartyResultTitle = resources.getString(
                                            R.string.ALERT_THIRD_PARTY_APP_STATUS_MESSAGE_SUCCESS
                                        )
                                        ThirdPartyIntegrationManager.sendStatus(
                                            "10",
                                            thirdPartyResultTitle
                                        )
                                    }
                                    else -> finish()
                                }
                            } else if (fromActivityCode == 5020) {
                                ViewControlManager.openTab(ViewControlManager.TabType.SSMPOSTabTypeTransactionHistory)
                            } else if (SessionState.getInstance().applicationResult != null) {
                                SessionState.resetFields()
                                ViewControlManager.openPaymentTab()
                            } else {
                                finish()
                            }
                        }
                        else -> {}
                    }
                } else {
                    // A QR receipt that did not succeed brings the form back so the merchant can
                    // send or print instead.
                    rootLayout?.visibility = View.VISIBLE
                }
            }
        }
    }
}
