/*
 * Shows the outcome screen after a payment, a settlement or a status check, and sends the user on
 * to the next screen. onCreate runs a fixed sequence: it binds the views, reads the intent extras
 * into fields, picks the success, pending or error layout, and, when the session holds a
 * third-party request, starts a timer that returns control automatically. The settlement success
 * screen can print: it fetches receipt pages, merges them into the SessionState singleton, turns
 * the result into a BookInfo and sends it to the built-in printer or over Bluetooth. The button
 * handlers and service callbacks all end in handleActivityResult, which either finishes with a
 * result code or starts another screen. Several paths reset shared session state before they
 * leave.
 */
package my.com.elnefen.mpos.ui.payment

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Spannable
import android.text.SpannableString
import android.text.method.LinkMovementMethod
import android.text.style.UnderlineSpan
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.baiduri.tap2pay.R
import com.google.android.material.button.MaterialButton

import app.config2.UserSession

import cardreader.BluetoothController

import mpos.model.AppConfig

import app.setup.AppInitializer

import app.ui.dialog.AlertDialogManager
import app.ui.dialog.AlertDialogType

import error.ErrorType
import error.ReaderException

import app.loadingview.LoadingViewDialog

import model.BookInfo
import model.ViewConfig
import receipt.SettlementSummary

import app.navigation.ThirdPartyIntegrationManager
import app.navigation.ViewControlManager

import app.printer.PaymentMode
import app.printer.ReceiptPrinter

import app.auth2.PaymentController
import app.auth2.QrPaymentManager
import app.auth2.ServiceErrorHandler
import app.auth2.SessionState
import app.auth2.TransactionService

import util.MainThreadRunner

import com.baiduri.tap2pay.R.id as ViewIds

import java.util.concurrent.TimeUnit

import my.com.elnefen.SSMobileMPOSCore.common.SSMobileCoreEnumType
import my.com.elnefen.SSMobileUIComponent.animation.SSLottieView
import my.com.elnefen.mpos.SSMPOSApp
import my.com.elnefen.mpos.common.Enums
import my.com.elnefen.mpos.model.vo.ApplicationResultVO
import my.com.elnefen.mpos.model.vo.QRInquiryVO
import my.com.elnefen.mpos.model.vo.SettlementReceiptDetailVO
import my.com.elnefen.mpos.model.vo.SettlementReceiptVO
import my.com.elnefen.mpos.model.vo.TransactionStatusVO
import my.com.elnefen.mpos.model.vo.TransactionVO
import my.com.elnefen.mpos.ui.base.MPOSAppBaseActivity
import my.com.elnefen.mpos.ui.bluetooth.ConnectBluetoothActivity
import my.com.elnefen.mpos.ui.qr.QRMainActivity
import my.com.elnefen.mpos.ui.sendReceipt.SendReceiptActivity
import my.com.elnefen.mpos.ui.settings.SettingsMenuActivity
import my.com.elnefen.mpos.ui.settings.SupportActivity
import my.com.elnefen.mpos.ui.transactionHistory.TransactionHistoryDetailActivity

/**
 * One activity serves every result type. Its mutable fields are filled once by readIntentExtras,
 * read by configureResultScreen and the button handlers, and some of them, such as amount,
 * errorMessage and settlementDetails, are overwritten later by service callbacks.
 */
class TransactionStatusActivity : MPOSAppBaseActivity() {

    var titleView: TextView? = null
    /**
     * Comes from the Transaction_Status_Title extra and is copied into titleView as it is, with no
     * fallback when it is null.
     */
    var statusTitle: String? = null
    var animationView: SSLottieView? = null
    var successLayout: ConstraintLayout? = null
    var currencyText: TextView? = null
    var amountText: TextView? = null
    /**
     * Holds the display amount from the intent. checkQrStatus overwrites it with the authorized
     * amount from a successful inquiry.
     */
    private var amount: String? = null
    var detailsLayout: ConstraintLayout? = null
    var paymentIcon: ImageView? = null
    var qrIcon: ImageView? = null
    var cardNoText: TextView? = null
    var pendingLayout: View? = null
    var cardDetailsLayout: View? = null
    var approvalCodeText: TextView? = null
    var invoiceNoText: TextView? = null
    var qrIdText: TextView? = null
    var receiptNoText: TextView? = null
    var qrRefLabel: TextView? = null
    var cardNo: String? = null
    var approvalCode: String? = null
    var invoiceNo: String? = null
    var qrId: String? = null
    /**
     * When this ID is non-empty, it replaces qrId in the QR reference row and switches the row
     * label to the RPP wording.
     */
    var rppId: String? = null
    var transactionId: String? = null
    /**
     * Every branch that chooses icons and layouts takes this mode ID and maps it to a
     * PaymentModeType, PaymentMethodType or QRType.
     */
    var paymentModeId: String? = null
    var actionButton: Button? = null
    var receiptNo: String? = null
    /**
     * Read from the intent only so that openSendReceipt can pass it on to SendReceiptActivity.
     */
    var receiptUrl: String? = null
    var settlementTotalLayout: ConstraintLayout? = null
    var totalTrxText: TextView? = null
    /**
     * Shown as it is in the settlement total row when the screen is reached with code 5021.
     */
    var totalTrx: String? = null
    var errorLayout: ConstraintLayout? = null
    var errorCodeText: TextView? = null
    var messageText: TextView? = null
    var qrIdLayout: TextView? = null
    var qrRefLayout: TextView? = null
    /**
     * For a third-party request, readIntentExtras replaces a blank value with "0". The timer
     * runnables compare this value with two codes to choose between finishing with -2 and
     * reporting the status.
     */
    private var errorCode: String? = null
    /**
     * configureResultScreen may replace this with a reader-connect message, and checkQrStatus
     * rewrites it, before finishWithResult forwards it to the third-party caller.
     */
    private var errorMessage: String? = null
    var contactUsText: TextView? = null
    var secondaryButton: Button? = null
    /**
     * Set only in onCreate, and only when a third-party request exists. scheduleStatusPolling does
     * nothing while this field is null.
     */
    private var handler: Handler? = null
    /**
     * Fixed at construction from the third-party request and measured in seconds. It is 0 when
     * there is no request, and -1 makes the screen finish at once.
     */
    private val returnTimeout: Int
    /**
     * Read once at construction. It chooses the printed logo, the settlement report type and the
     * address wrap width.
     */
    private var appId = 0
    /**
     * Always 1 in this class. Later pages are requested through the pageNo parameter of
     * requestSettlementPage, not through this field.
     */
    private var pageNo = 1
    /**
     * Column width that wrapAddress uses for the printed shop address. It is 32 for the two
     * identifiers tested in init and 40 for every other app.
     */
    private var lineWidth = 0
    /**
     * Filled by buildSettlementReceipt, and printRawReceipt dereferences it without a check, so a
     * receipt must be built before anything is printed.
     */
    var printReceipt: BookInfo? = null
    var settlementList: RecyclerView? = null
    var settlementMenu: View? = null
    /**
     * Starts as the detail list passed in the intent and shown in the settlement list.
     * buildSettlementReceipt later replaces it with the list from the fetched receipt, which may
     * be null.
     */
    var settlementDetails: List<SettlementReceiptDetailVO>? = null
    /**
     * buildPrintLogo compares this value with the service provider types to choose the logo. Only
     * buildSettlementReceipt sets it, and only for one application identifier.
     */
    var serviceProvider: String? = null
    var activityType: ActivityType? = null
    /**
     * Code of the screen that opened this one. It chooses the layout branch, the follow-up route
     * in finishWithResult and the receipt type in openSendReceipt.
     */
    var fromActivityCode = 0
    /**
     * True when the session payment mode is recurring card. With it, retryTransaction returns 5033
     * instead of 5009.
     */
    private var isRecurring = false
    /**
     * Chooses between the Check Status and Try Again actions in the default error branch.
     */
    private var shouldCheckStatus = false

    /**
     * Sent through the Transaction_Status_Activity_Type extra, including by this activity's own
     * status checks when they report an error.
     */
    enum class ActivityType {
        TransactionStatusActivityTypeSuccess, TransactionStatusActivityTypeError, TransactionStatusActivityTypePending
    }

    /**
     * Runs when the activity is constructed, before onCreate, so it can read only the session
     * singletons and not the intent. For example, with no third-party request returnTimeout is 0,
     * and any app outside the two listed identifiers gets a 40-column width.
     */
    init {
        val request = SessionState.getInstance().thirdPartyRequest
        returnTimeout = if (request != null) request.getReturnTimeout() else 0
        appId = AppConfig.getInstance().getApplicationIdentifier()
        lineWidth = if (appId != Enums.ApplicationIdentifier.Fasspay.value && appId != Enums.ApplicationIdentifier.FassBayar.value) {
            40
        } else 32
    }

    /**
     * Splits the address at the first space found at or after index width, so a line may run past
     * width when a word crosses the boundary. For example, "12 Main Street Town" with width 10
     * breaks at index 14, giving "12 Main Street" and "Town", each followed by a newline.
     */
    private fun wrapAddress(address: String, width: Int): String {
        var addressText = address
        var counter = addressText.length
        val lines = ArrayList<String>()
        // counter tracks how much is left to wrap. The else branch sets it to -1, and that ends
        // the loop once the last piece has been added.
        while (counter > 1) {
            var spaceIndex = -1
            // indexOf gives -1 when no space follows, and a string no longer than width is never
            // searched, so both cases fall through to the else branch.
            if (addressText.length > width) spaceIndex = addressText.indexOf(" ", width)
            if (spaceIndex > 0) {
                val tmpAddress = addressText.substring(0, spaceIndex)
                // Skips the space itself, so the next line does not start with a blank.
                addressText = addressText.substring(spaceIndex + 1)
                counter -= spaceIndex
                lines.add(tmpAddress)
            } else {
                // The rest of the text, or the whole text if it was short, becomes the last line
                // without further splitting.
                val tmpAddress = addressText.substring(0)
                counter = spaceIndex
                lines.add(tmpAddress)
            }
        }
        val finalAddress = StringBuilder()
        if (!lines.isEmpty()) {
            for (txt in lines) {
                // appendLine adds a line break after every piece, including the last, so the
                // result ends with a newline.
                finalAddress.appendLine(txt)
            }
        }
        return finalAddress.toString()
    }

    /**
     * Picks the receipt layout by application identifier and falls back to the settlement layout.
     */
    private fun getSettlementReportType(): PaymentMode {
        return if (appId == Enums.ApplicationIdentifier.HLB.value) {
            PaymentMode.HLBSettlementReport
        } else if (appId == Enums.ApplicationIdentifier.Fasspay.value || appId == Enums.ApplicationIdentifier.FassBayar.value) {
            PaymentMode.Settlement
        } else PaymentMode.Settlement
    }

    /**
     * Must run before configureResultScreen, which reads every field set here. Each optional extra
     * falls back to null, 0 or false when the intent has no extras bundle.
     */
    private fun readIntentExtras() {
        // Unlike the other extras, the status type has no fallback. The non-null cast expects
        // every caller to supply it.
        activityType = intent.extras?.get("Transaction_Status_Activity_Type") as ActivityType
        fromActivityCode = if (intent.extras != null) {
            intent.extras!!.getInt("From_Activity_Code")
        } else 0
        // Read from the live payment session rather than from the intent, so it reflects the
        // payment mode at the moment this screen opens.
        isRecurring = SessionState.getInstance().paymentSession?.paymentModeType == SSMobileCoreEnumType.PaymentModeType.PaymentModeTypeCardRecurringPayment
        shouldCheckStatus = if (intent.extras != null) {
            intent.extras!!.getBoolean("Payment_Should_Check_Status", false)
        } else false
        statusTitle = if (intent.extras != null) {
            intent.extras!!.getString("Transaction_Status_Title")
        } else null
        amount = if (intent.extras != null) {
            intent.extras!!.getString("Transaction_Status_Amount")
        } else null
        cardNo = if (intent.extras != null) {
            intent.extras!!.getString("Transaction_Status_Card_No")
        } else null
        approvalCode = if (intent.extras != null) {
            intent.extras!!.getString("Transaction_Status_Approval_Code")
        } else null
        invoiceNo = if (intent.extras != null) {
            intent.extras!!.getString("Transaction_Status_Invoice_No")
        } else null
        qrId = if (intent.extras != null) {
            intent.extras!!.getString("Transaction_Status_QR_Id")
        } else null
        rppId = if (intent.extras != null) {
            intent.extras!!.getString("Transaction_Status_Rpp_Id")
        } else null
        transactionId = if (intent.extras != null) {
            intent.extras!!.getString("Transaction_Status_Trx_Id")
        } else null
        paymentModeId = if (intent.extras != null) {
            intent.extras!!.getString("Transaction_Status_Payment_Mode_Id")
        } else null
        receiptNo = if (intent.extras != null) {
            intent.extras!!.getString("Send_Receipt_Receipt_No")
        } else null
        receiptUrl = if (intent.extras != null) {
            intent.extras!!.getString("QR_Receipt_Receipt_Url")
        } else null
        totalTrx = if (intent.extras != null) {
            intent.extras!!.getString("Transaction_Status_Total_Trx")
        } else null
        settlementDetails = if (intent.extras != null) {
            // Unchecked cast of the serializable extra. The list is shown only when the settlement
            // menu feature is on.
            intent.extras!!.getSerializable("Confirm_Settlement_Detail_List") as List<SettlementReceiptDetailVO>?
        } else null
        errorCode = if (intent.extras != null) {
            intent.extras!!.getString("Transaction_Status_Error_Code")
        } else null
        errorMessage = if (intent.extras != null) {
            intent.extras!!.getString("Transaction_Status_Error_Message")
        } else null
        // A third-party caller always needs a code and a message. With none given, the screen
        // reports code "0" with the cancelled text, and finishWithResult later sends these values
        // back.
        if (SessionState.getInstance().thirdPartyRequest != null) {
            if (errorCode == null || errorCode!!.isEmpty()) {
                errorCode = "0"
            }
            if (errorMessage == null || errorMessage!!.isEmpty()) {
                errorMessage = resources.getString(R.string.ALERT_THIRD_PARTY_APP_STATUS_MESSAGE_CANCELLED)
            }
        }
    }

    /**
     * Chooses the receipt header bitmap from appId and serviceProvider. Every branch scales to a
     * fixed pixel size, except the default, which decodes the receipt logo at its natural size.
     */
    private fun buildPrintLogo(): Bitmap? {
        var cardType: String? = null
        val applicationResult = SessionState.getInstance().applicationResult
        if (applicationResult != null) {
            cardType = applicationResult.cardType.toString()
        } else {
            val transactionDetail = SessionState.getInstance().transactionDetail
            if (transactionDetail != null) {
                cardType = transactionDetail.cardType.toString()
            }
        }
        var logoBmp: Bitmap? = null
        if (appId == Enums.ApplicationIdentifier.Fasspay.value) {
            // Looks up the drawable by name at runtime through getIdentifier instead of through a
            // generated R constant.
            val drawableResId = SSMPOSApp.getActiveContext().getResources().getIdentifier("icn_fp_print_logo", "drawable", SSMPOSApp.getActiveContext().getPackageName())
            logoBmp = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(SSMPOSApp.getActiveContext().getResources(), drawableResId), 384, 83, true)
        } else if (appId == Enums.ApplicationIdentifier.FassBayar.value) {
            // serviceProvider must already be set, which buildSettlementReceipt does just before
            // it calls this method. When it is null or unknown, the last branch uses the new logo
            // at 384 by 100.
            if (serviceProvider == Enums.ServiceProviderType.SERVICE_PROVIDER_TYPE_HLB.value) {
                logoBmp = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(SSMPOSApp.getActiveContext().getResources(), R.drawable.icn_fp_hlb_print_logo), 384, 100, true)
            } else if (serviceProvider == Enums.ServiceProviderType.SERVICE_PROVIDER_TYPE_AMB.value) {
                logoBmp = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(SSMPOSApp.getActiveContext().getResources(), R.drawable.icn_fp_amb_print_logo), 322, 141, true)
            } else if (serviceProvider == Enums.ServiceProviderType.SERVICE_PROVIDER_TYPE_ACS.value) {
                logoBmp = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(SSMPOSApp.getActiveContext().getResources(), R.drawable.icn_fp_acs_print_logo), 384, 168, true)
            } else if (serviceProvider == Enums.ServiceProviderType.SERVICE_PROVIDER_TYPE_TPA.value) {
                logoBmp = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(SSMPOSApp.getActiveContext().getResources(), R.drawable.icn_fp_print_new_logo), 384, 100, true)
            } else {
                logoBmp = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(SSMPOSApp.getActiveContext().getResources(), R.drawable.icn_fp_print_new_logo), 384, 100, true)
            }
        } else {
            logoBmp = BitmapFactory.decodeResource(SSMPOSApp.getActiveContext().getResources(), R.drawable.img_receipt_logo)
        }
        return logoBmp
    }

    /**
     * Needs setContentView to have run first. A view whose ID is missing from the layout is left
     * null, and each later use goes through a safe call.
     */
    private fun bindViews() {
        titleView = findViewById(ViewIds.titleView)
        animationView = findViewById(ViewIds.animationView)
        successLayout = findViewById(ViewIds.successLayout)
        currencyText = findViewById(ViewIds.currencyText)
        amountText = findViewById(ViewIds.amountText)
        actionButton = findViewById<MaterialButton>(ViewIds.actionButton)
        detailsLayout = findViewById(ViewIds.detailsLayout)
        paymentIcon = findViewById(ViewIds.paymentIcon)
        qrIcon = findViewById(ViewIds.qrIcon)
        cardNoText = findViewById(ViewIds.cardNoText)
        pendingLayout = findViewById<ConstraintLayout>(ViewIds.pendingLayout)
        approvalCodeText = findViewById(ViewIds.approvalCodeText)
        cardDetailsLayout = findViewById<ConstraintLayout>(ViewIds.cardDetailsLayout)
        invoiceNoText = findViewById(ViewIds.invoiceNoText)
        qrIdText = findViewById(ViewIds.qrIdText)
        receiptNoText = findViewById(ViewIds.receiptNoText)
        qrRefLabel = findViewById(ViewIds.qrRefLabel)
        settlementTotalLayout = findViewById(ViewIds.settlementTotalLayout)
        totalTrxText = findViewById(ViewIds.totalTrxText)
        settlementList = findViewById(ViewIds.settlementList)
        settlementMenu = findViewById<RelativeLayout>(ViewIds.settlementMenu)
        errorLayout = findViewById(ViewIds.errorLayout)
        errorCodeText = findViewById(ViewIds.errorCodeText)
        messageText = findViewById(ViewIds.messageText)
        contactUsText = findViewById(ViewIds.contactUsText)
        qrRefLayout = findViewById(ViewIds.qrRefLayout)
        qrIdLayout = findViewById(ViewIds.qrIdLayout)
        secondaryButton = findViewById(ViewIds.secondaryButton)
    }

    /**
     * Underlines the whole text only when the link-button layout feature is on. Otherwise the
     * plain text is returned wrapped, so callers can always pass the result to setText.
     */
    private fun underlineText(text: String): SpannableString {
        var spannableString: SpannableString
        if (Enums.LayoutFeature.LinkButton.isSupported) {
            spannableString = SpannableString(text)
            spannableString.setSpan(UnderlineSpan(), 0, spannableString.length, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
        } else {
            spannableString = SpannableString(text)
        }
        return spannableString
    }

    /**
     * Turns part of the existing contact-us text into a clickable span. The text must contain the
     * clickable phrase, because startIndex comes from indexOf and is used directly as the span
     * start.
     */
    private fun setupContactUsLink() {
        val contactUsSpannable = SpannableString(contactUsText?.text)
        val linkText = getString(R.string.TRANSACTION_STATUS_CONTACT_US_CLICKABLE)
        val startIndex = contactUsSpannable.indexOf(linkText)
        val isLinkButton = Enums.LayoutFeature.LinkButton.isSupported
        // The span ends at startIndex plus the phrase length, so only the matched phrase becomes
        // clickable.
        contactUsSpannable.setSpan(ClickableLinkSpan(isLinkButton, this), startIndex, startIndex + linkText.length, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
        contactUsText?.text = contactUsSpannable
        // setSpan alone does not make the span react to taps. LinkMovementMethod sends touch
        // events in the TextView to the ClickableSpan.
        contactUsText?.movementMethod = LinkMovementMethod.getInstance()
        // The link and body colors both follow the link-button feature: white text when it is on,
        // and blue link on black text when it is off.
        contactUsText?.setLinkTextColor(if (isLinkButton) Color.WHITE else ContextCompat.getColor(this, R.color.borderless_btn_blue))
        // A transparent highlight removes the tint that LinkMovementMethod would otherwise draw on
        // the link while it is pressed.
        contactUsText?.highlightColor = Color.TRANSPARENT
        contactUsText?.visibility = View.VISIBLE
        contactUsText?.setTextColor(ContextCompat.getColor(this, if (isLinkButton) R.color.borderless_btn_white else R.color.colorBlack))
    }

    /**
     * Shows the detail list as it is when this runs, which is the list from the intent, or an
     * empty list when the intent had none.
     */
    private fun setupSettlementList() {
        settlementList?.layoutManager = LinearLayoutManager(this)
        settlementList?.itemAnimator = DefaultItemAnimator()
        val adapter = ReceiptDetailAdapter(settlementDetails ?: emptyList())
        settlementList?.adapter = adapter
    }

    /**
     * Once the base activity reports a printer connection, for example after
     * connectPrinterAndPrint connects a paired device, printing restarts from page 1 as a fresh
     * fetch.
     */
    override fun onPrinterConnected() {
        requestSettlementPage(pageNo, Enums.SSPullEndlessActionType.OnPullRefresh)
    }

    /**
     * Chooses what the screen shows, first by activityType and then by fromActivityCode. Within
     * each branch it sets the visibility, text and click handler of the action and secondary
     * buttons. The third-party override at the end runs last, so it wins over every branch.
     */
    private fun configureResultScreen() {
        // With a -1 timeout the layout is skipped and the activity finishes at once. onCreate
        // still goes on to scheduleStatusPolling, which with -1 calls finishWithResult, so the
        // status is still reported.
        if (SessionState.getInstance().thirdPartyRequest != null && returnTimeout == -1) {
            finish()
            return
        }
        titleView?.text = statusTitle
        // Sets the default secondary action here. The QR error branch replaces it with
        // resetAndGoHome.
        secondaryButton?.setOnClickListener(View.OnClickListener { finishWithResult() })
        when (activityType) {
            // The pending layout reuses the error panel without the code line and offers only a
            // return home that resets the session.
            ActivityType.TransactionStatusActivityTypePending -> {
                SSMPOSApp.playLottieAnimation(this, "anim_status_pending.json", animationView)
                errorLayout?.visibility = View.VISIBLE
                errorCodeText?.visibility = View.GONE
                messageText?.text = errorMessage
                setupContactUsLink()
                secondaryButton?.visibility = View.GONE
                actionButton?.text = getString(R.string.BTN_BACK_TO_HOME)
                actionButton?.setOnClickListener(View.OnClickListener { resetAndGoHome() })
            }

            ActivityType.TransactionStatusActivityTypeSuccess -> {
                SSMPOSApp.playLottieAnimation(this, "anim_trx_success.json", animationView)
                successLayout?.visibility = View.VISIBLE
                // Refunds show a minus sign before the currency code and, when the feature is on,
                // use the primary color for both the currency and the amount.
                if (SSMobileCoreEnumType.PaymentModeType.fromModeId(paymentModeId) == SSMobileCoreEnumType.PaymentModeType.PaymentModeTypeCardRefundPayment) {
                    currencyText?.text = "- " + AppInitializer.configuration2.currencyCode
                    if (Enums.LayoutFeature.RefundLabelPrimaryColor.isSupported) {
                        currencyText?.setTextColor(ContextCompat.getColor(this, R.color.colorPrimary))
                        amountText?.setTextColor(ContextCompat.getColor(this, R.color.colorPrimary))
                    }
                } else {
                    currencyText?.text = AppInitializer.configuration2.currencyCode
                }
                amountText?.text = amount
                secondaryButton?.text = underlineText(getString(R.string.BTN_BACK_TO_TRANSACTIONS_UNDERLINED))
                when (fromActivityCode) {
                    // The detail panel and send-receipt action appear only for this code. The
                    // button is hidden unless the session has fingerprintEnabled set.
                    5020 -> {
                        detailsLayout?.visibility = View.VISIBLE
                        actionButton?.visibility = if (SessionState.getInstance().fingerprintEnabled) View.VISIBLE else View.GONE
                        actionButton?.text = getString(R.string.BTN_SEND_RECEIPT)
                        actionButton?.setOnClickListener(View.OnClickListener { openSendReceipt() })
                        // The method type decides whether the card rows or the QR rows are shown.
                        // Each branch hides the other's layout and row so the two never show
                        // together.
                        when (SSMobileCoreEnumType.PaymentMethodType.fromPaymentModeId(paymentModeId)) {
                            SSMobileCoreEnumType.PaymentMethodType.PaymentMethodTypeCardPayment -> {
                                var paymentIconId: Drawable? = null
                                findViewById<ConstraintLayout>(ViewIds.cardInfoLayout).visibility = View.VISIBLE
                                findViewById<ConstraintLayout>(ViewIds.qrInfoLayout).visibility = View.GONE
                                findViewById<LinearLayout>(ViewIds.cardInfoRow).visibility = View.VISIBLE
                                findViewById<LinearLayout>(ViewIds.qrRefRow).visibility = View.GONE
                                if (paymentIcon != null) {
                                    // payment mode icons, by drawable resource id
                                    when (SSMobileCoreEnumType.PaymentModeType.fromModeId(paymentModeId)) {
                                        // Each mode that is not listed leaves the drawable null,
                                        // and setImageDrawable then clears the icon.
                                        SSMobileCoreEnumType.PaymentModeType.PaymentModeTypeCardOneTimePayment -> paymentIconId = ContextCompat.getDrawable(this, 2131230985)
                                        SSMobileCoreEnumType.PaymentModeType.PaymentModeTypeCardInstallmentPayment -> paymentIconId = ContextCompat.getDrawable(this, 2131230960)
                                        SSMobileCoreEnumType.PaymentModeType.PaymentModeTypeCardRecurringPayment -> paymentIconId = ContextCompat.getDrawable(this, 2131231059)
                                        SSMobileCoreEnumType.PaymentModeType.PaymentModeTypeCardRefundPayment -> paymentIconId = ContextCompat.getDrawable(this, 2131231063)
                                        SSMobileCoreEnumType.PaymentModeType.PaymentModeTypeBraneliaOneTimePayment -> paymentIconId = ContextCompat.getDrawable(this, 2131230987)
                                        SSMobileCoreEnumType.PaymentModeType.PaymentModeTypeBraneliaInstallmentPayment -> paymentIconId = ContextCompat.getDrawable(this, 2131230962)
                                        SSMobileCoreEnumType.PaymentModeType.PaymentModeTypeCardVoidPayment -> paymentIconId = ContextCompat.getDrawable(this, 2131231086)
                                        SSMobileCoreEnumType.PaymentModeType.PaymentModeTypeCardCashOut -> paymentIconId = ContextCompat.getDrawable(this, 2131230919)
                                        else -> {}
                                    }
                                    paymentIcon?.setImageDrawable(paymentIconId)
                                }
                                cardNoText?.text = cardNo
                                approvalCodeText?.text = approvalCode
                                invoiceNoText?.text = invoiceNo
                            }

                            SSMobileCoreEnumType.PaymentMethodType.PaymentMethodTypeQRPayment -> {
                                var qrIconId: Drawable? = null
                                findViewById<ConstraintLayout>(ViewIds.cardInfoLayout).visibility = View.GONE
                                findViewById<ConstraintLayout>(ViewIds.qrInfoLayout).visibility = View.VISIBLE
                                findViewById<LinearLayout>(ViewIds.cardInfoRow).visibility = View.GONE
                                // The reference row is shown only when a QR ID exists. The MMPQR
                                // block below may hide it again.
                                findViewById<LinearLayout>(ViewIds.qrRefRow).visibility = if (!qrId.isNullOrEmpty()) View.VISIBLE else View.GONE
                                if (Enums.AppFeature.MMPQR.isSupported) {
                                    // When a receipt number exists, the receipt row replaces the
                                    // reference row. The action button keeps the send-receipt
                                    // handler set above, and its visibility depends on the app
                                    // identifier.
                                    if (!receiptNo.isNullOrEmpty()) {
                                        findViewById<LinearLayout>(ViewIds.qrRefRow).visibility = View.GONE
                                        findViewById<LinearLayout>(ViewIds.receiptNoRow)?.visibility = View.VISIBLE
                                        val appInfo = AppInitializer
                                        if (appInfo.configuration2.applicationIdentifier != Enums.ApplicationIdentifier.Fasspay.value && appInfo.configuration2.applicationIdentifier != Enums.ApplicationIdentifier.FassBayar.value) {
                                            // For apps outside the two listed identifiers, the
                                            // button follows the MMPQR print feature. For the two
                                            // listed identifiers it follows fingerprintEnabled.
                                            actionButton?.visibility = if (Enums.AppFeature.MMPQRPrint.isSupported) View.VISIBLE else View.GONE
                                        } else {
                                            if (!SessionState.getInstance().fingerprintEnabled) {
                                                actionButton?.visibility = View.GONE
                                            } else {
                                                actionButton?.visibility = View.VISIBLE
                                            }
                                        }
                                        receiptNoText?.text = receiptNo
                                    }
                                }
                                qrIdText?.let {
                                    // The RPP ID is preferred over qrId only for the QR type
                                    // tested here. For every other type the row shows qrId, even
                                    // though the label below still switches to RPP whenever rppId
                                    // is set.
                                    it.setText(if (SSMobileCoreEnumType.QRType.fromPaymentModeId(paymentModeId) == SSMobileCoreEnumType.QRType.QRTypeDuitNow && !rppId.isNullOrEmpty()) rppId else qrId)
                                }

                                if (!rppId.isNullOrEmpty()) {
                                    qrRefLabel?.text = getString(R.string.TRANSACTION_HISTORY_DETAIL_QR_RPP)
                                } else {
                                    qrRefLabel?.text = getString(R.string.TRANSACTION_HISTORY_DETAIL_QR_REF)
                                }
                                if (qrIcon != null) {
                                    // QR provider icons, by drawable resource id
                                    when (SSMobileCoreEnumType.QRType.fromPaymentModeId(paymentModeId)) {
                                        // Maps each QR provider type to its icon. A type that is
                                        // not listed leaves the icon cleared.
                                        SSMobileCoreEnumType.QRType.QRTypeAliPay -> qrIconId = ContextCompat.getDrawable(this, 2131231017)
                                        SSMobileCoreEnumType.QRType.QRTypeDuitNow -> qrIconId = ContextCompat.getDrawable(this, 2131231023)
                                        SSMobileCoreEnumType.QRType.QRTypeTouchNGo -> qrIconId = ContextCompat.getDrawable(this, 2131231040)
                                        SSMobileCoreEnumType.QRType.QRTypeBoost -> qrIconId = ContextCompat.getDrawable(this, 2131231020)
                                        SSMobileCoreEnumType.QRType.QRTypeFasspay -> qrIconId = ContextCompat.getDrawable(this, 2131231024)
                                        SSMobileCoreEnumType.QRType.QRTypeGrabPay -> qrIconId = ContextCompat.getDrawable(this, 2131231025)
                                        SSMobileCoreEnumType.QRType.QRTypeMaybank -> qrIconId = ContextCompat.getDrawable(this, 2131231027)
                                        SSMobileCoreEnumType.QRType.QRTypeMCash -> qrIconId = ContextCompat.getDrawable(this, 2131231028)
                                        SSMobileCoreEnumType.QRType.QRTypeWechat, SSMobileCoreEnumType.QRType.QRTypeWeChatPayCN -> qrIconId = ContextCompat.getDrawable(this, 2131231043)
                                        SSMobileCoreEnumType.QRType.QRTypeAeon -> qrIconId = ContextCompat.getDrawable(this, 2131231016)
                                        SSMobileCoreEnumType.QRType.QRTypeUnionPay -> qrIconId = ContextCompat.getDrawable(this, 2131231041)
                                        SSMobileCoreEnumType.QRType.QRTypeJoyWallet -> qrIconId = ContextCompat.getDrawable(this, 2131231032)
                                        SSMobileCoreEnumType.QRType.QRTypeShopeePay -> qrIconId = ContextCompat.getDrawable(this, 2131231039)
                                        SSMobileCoreEnumType.QRType.QRTypeMaya -> qrIconId = ContextCompat.getDrawable(this, 2131231026)
                                        SSMobileCoreEnumType.QRType.QRTypePH -> qrIconId = ContextCompat.getDrawable(this, 2131231036)
                                        SSMobileCoreEnumType.QRType.QRTypeAAPocket -> qrIconId = ContextCompat.getDrawable(this, 2131231015)
                                        SSMobileCoreEnumType.QRType.QRTypePay2Me -> qrIconId = ContextCompat.getDrawable(this, 2131231030)
                                        SSMobileCoreEnumType.QRType.QRTypeSakuPay -> qrIconId = ContextCompat.getDrawable(this, 2131231038)
                                        SSMobileCoreEnumType.QRType.QRTypeATLAS -> qrIconId = ContextCompat.getDrawable(this, 2131231018)
                                        SSMobileCoreEnumType.QRType.QRTypePaydy -> qrIconId = ContextCompat.getDrawable(this, 2131231031)
                                        SSMobileCoreEnumType.QRType.QRTypeViet -> qrIconId = ContextCompat.getDrawable(this, 2131231042)
                                        else -> {}
                                    }
                                    qrIcon?.setImageDrawable(qrIconId)
                                }
                            }

                            // Uses the same card layout as card payments but maps only a subset of
                            // the modes to icons. Refund, void and cash-out modes fall into the
                            // branch that leaves the icon null.
                            SSMobileCoreEnumType.PaymentMethodType.PaymentMethodTypeBraneliaPayment -> {
                                var paymentIconId: Drawable? = null
                                findViewById<ConstraintLayout>(ViewIds.cardInfoLayout).visibility = View.VISIBLE
                                findViewById<ConstraintLayout>(ViewIds.qrInfoLayout).visibility = View.GONE
                                findViewById<LinearLayout>(ViewIds.cardInfoRow).visibility = View.VISIBLE
                                findViewById<LinearLayout>(ViewIds.qrRefRow).visibility = View.GONE
                                if (paymentIcon != null) {
                                    when (SSMobileCoreEnumType.PaymentModeType.fromModeId(paymentModeId)) {
                                        SSMobileCoreEnumType.PaymentModeType.PaymentModeTypeCardOneTimePayment -> paymentIconId = ContextCompat.getDrawable(this, 2131230985)
                                        SSMobileCoreEnumType.PaymentModeType.PaymentModeTypeCardInstallmentPayment -> paymentIconId = ContextCompat.getDrawable(this, 2131230960)
                                        SSMobileCoreEnumType.PaymentModeType.PaymentModeTypeCardRecurringPayment -> paymentIconId = ContextCompat.getDrawable(this, 2131231059)
                                        SSMobileCoreEnumType.PaymentModeType.PaymentModeTypeBraneliaOneTimePayment -> paymentIconId = ContextCompat.getDrawable(this, 2131230987)
                                        SSMobileCoreEnumType.PaymentModeType.PaymentModeTypeBraneliaInstallmentPayment -> paymentIconId = ContextCompat.getDrawable(this, 2131230962)
                                        else -> {}
                                    }
                                    paymentIcon?.setImageDrawable(paymentIconId)
                                }
                                cardNoText?.text = cardNo
                                approvalCodeText?.text = approvalCode
                                invoiceNoText?.text = invoiceNo
                            }

                            else -> {}
                        }
                    }

                    // Settlement success. The total count is shown, and the print button appears
                    // only when the PrintSettlementButton feature is on.
                    5021 -> {
                        settlementTotalLayout?.visibility = View.VISIBLE
                        totalTrxText?.text = totalTrx
                        actionButton?.visibility = View.GONE
                        if (Enums.LayoutFeature.PrintSettlementButton.isSupported) {
                            actionButton?.visibility = View.VISIBLE
                            actionButton?.text = getString(R.string.BTN_PRINT)
                            // Printing starts with a check for a printer connection, not with an
                            // immediate fetch.
                            actionButton?.setOnClickListener { connectPrinterAndPrint() }
                        } else {
                            actionButton?.visibility = View.GONE
                        }
                        // The list is filled from the intent's detail list, not from a fetched
                        // receipt.
                        if (Enums.LayoutFeature.SettlementMenu.isSupported) {
                            settlementList?.visibility = View.VISIBLE
                            settlementMenu?.visibility = View.VISIBLE
                            setupSettlementList()
                        }
                    }

                    // Unlike the QR branch above, rppId here replaces the shown ID for every QR
                    // type, not only one. The secondary action keeps finishWithResult, which
                    // routes this code to transaction history.
                    5037 -> {
                        var qrIconId: Drawable? = null
                        detailsLayout?.visibility = View.VISIBLE
                        findViewById<ConstraintLayout>(ViewIds.cardInfoLayout).visibility = View.GONE
                        findViewById<ConstraintLayout>(ViewIds.qrInfoLayout).visibility = View.VISIBLE
                        findViewById<LinearLayout>(ViewIds.cardInfoRow).visibility = View.GONE
                        findViewById<LinearLayout>(ViewIds.qrRefRow).visibility = if (!qrId.isNullOrEmpty()) View.VISIBLE else View.GONE
                        qrIdText?.text = qrId
                        if (!rppId.isNullOrEmpty()) {
                            qrRefLabel?.text = getString(R.string.TRANSACTION_HISTORY_DETAIL_QR_RPP)
                            qrIdText?.text = rppId
                        } else {
                            qrRefLabel?.text = getString(R.string.TRANSACTION_HISTORY_DETAIL_QR_REF)
                        }
                        if (qrIcon != null) {
                            when (SSMobileCoreEnumType.QRType.fromPaymentModeId(paymentModeId)) {
                                SSMobileCoreEnumType.QRType.QRTypeAliPay -> qrIconId = ContextCompat.getDrawable(this, 2131231017)
                                SSMobileCoreEnumType.QRType.QRTypeDuitNow -> qrIconId = ContextCompat.getDrawable(this, 2131231023)
                                SSMobileCoreEnumType.QRType.QRTypeTouchNGo -> qrIconId = ContextCompat.getDrawable(this, 2131231040)
                                SSMobileCoreEnumType.QRType.QRTypeBoost -> qrIconId = ContextCompat.getDrawable(this, 2131231020)
                                SSMobileCoreEnumType.QRType.QRTypeFasspay -> qrIconId = ContextCompat.getDrawable(this, 2131231024)
                                SSMobileCoreEnumType.QRType.QRTypeGrabPay -> qrIconId = ContextCompat.getDrawable(this, 2131231025)
                                SSMobileCoreEnumType.QRType.QRTypeMaybank -> qrIconId = ContextCompat.getDrawable(this, 2131231027)
                                SSMobileCoreEnumType.QRType.QRTypeMCash -> qrIconId = ContextCompat.getDrawable(this, 2131231028)
                                SSMobileCoreEnumType.QRType.QRTypeWechat, SSMobileCoreEnumType.QRType.QRTypeWeChatPayCN -> qrIconId = ContextCompat.getDrawable(this, 2131231043)
                                SSMobileCoreEnumType.QRType.QRTypeAeon -> qrIconId = ContextCompat.getDrawable(this, 2131231016)
                                SSMobileCoreEnumType.QRType.QRTypeUnionPay -> qrIconId = ContextCompat.getDrawable(this, 2131231041)
                                SSMobileCoreEnumType.QRType.QRTypeJoyWallet -> qrIconId = ContextCompat.getDrawable(this, 2131231032)
                                SSMobileCoreEnumType.QRType.QRTypeShopeePay -> qrIconId = ContextCompat.getDrawable(this, 2131231039)
                                SSMobileCoreEnumType.QRType.QRTypeMaya -> qrIconId = ContextCompat.getDrawable(this, 2131231026)
                                SSMobileCoreEnumType.QRType.QRTypePH -> qrIconId = ContextCompat.getDrawable(this, 2131231036)
                                SSMobileCoreEnumType.QRType.QRTypeAAPocket -> qrIconId = ContextCompat.getDrawable(this, 2131231015)
                                SSMobileCoreEnumType.QRType.QRTypePay2Me -> qrIconId = ContextCompat.getDrawable(this, 2131231030)
                                SSMobileCoreEnumType.QRType.QRTypeSakuPay -> qrIconId = ContextCompat.getDrawable(this, 2131231038)
                                SSMobileCoreEnumType.QRType.QRTypeATLAS -> qrIconId = ContextCompat.getDrawable(this, 2131231018)
                                SSMobileCoreEnumType.QRType.QRTypePaydy -> qrIconId = ContextCompat.getDrawable(this, 2131231031)
                                SSMobileCoreEnumType.QRType.QRTypeViet -> qrIconId = ContextCompat.getDrawable(this, 2131231042)
                                else -> {}
                            }
                            qrIcon?.setImageDrawable(qrIconId)
                        }
                        actionButton?.text = getString(R.string.BTN_NEXT_PAYMENT)
                        // goToHome leaves the session fields as they are, unlike resetAndGoHome.
                        actionButton?.setOnClickListener(View.OnClickListener { goToHome() })
                        secondaryButton?.text = underlineText(getString(R.string.BTN_VIEW_IN_TRX_HISTORY))
                    }

                    else -> {}
                }
            }

            ActivityType.TransactionStatusActivityTypeError -> {
                SSMPOSApp.playLottieAnimation(this, "anim_trx_failed.json", animationView)
                errorLayout?.visibility = View.VISIBLE
                // The error code is appended directly to the label text, so a null code would show
                // as "null".
                errorCodeText?.text = getString(R.string.TRANSACTION_STATUS_ERROR_CODE) + errorCode
                // The session notification flag acts as a one-time switch. The first error shown
                // while it is false sets it to true and may hide the code. Later errors instead
                // swap in the reader-connect message for one specific code.
                if (!SessionState.getInstance().isNotificationsEnabled) {
                    SessionState.getInstance().isNotificationsEnabled = true
                    if (Enums.AppFeature.HideErrorCode.isSupported) {
                        errorCodeText?.text = getString(R.string.ALERT_ERROR_TITLE)
                    }
                } else {
                    if (Enums.AppFeature.HideErrorCode.isSupported && errorCode == "7054") {
                        errorMessage = getString(R.string.ALERT_PAYMENT_READER_CONNECT_FAILED_MSG)
                    }
                }
                // This code on a QR payment shows the QR reference with a long-press copy. Here
                // both buttons lead home, and for a third-party caller the action button is
                // hidden.
                if (errorCode == "8092" && SSMobileCoreEnumType.PaymentMethodType.fromPaymentModeId(paymentModeId) == SSMobileCoreEnumType.PaymentMethodType.PaymentMethodTypeQRPayment) {
                    var qrIconId: Drawable? = null
                    if (SessionState.getInstance().thirdPartyRequest != null) {
                        actionButton?.visibility = View.GONE
                    }
                    qrRefLayout?.visibility = View.VISIBLE
                    qrIdLayout?.visibility = View.VISIBLE
                    qrIdLayout?.text = qrId
                    qrIdLayout?.setOnLongClickListener {
                        // A long press copies qrId as plain text to the clipboard. The
                        // copied-label resource serves as both the clip label and the toast
                        // prefix.
                        val clipboard: ClipboardManager? = SSMPOSApp.getActiveContext().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager?
                        val clip = ClipData.newPlainText(SSMPOSApp.getActiveContext().getResources().getString(R.string.TRANSACTION_HISTORY_DETAIL_QR_REF_COPIED), qrId)
                        clipboard?.setPrimaryClip(clip)
                        Toast.makeText(SSMPOSApp.getActiveContext(), SSMPOSApp.getActiveContext().getResources().getString(R.string.TRANSACTION_HISTORY_DETAIL_QR_REF_COPIED) + " copied.", Toast.LENGTH_SHORT).show()
                        // Returning true consumes the long press, so it does not also act as a
                        // normal click.
                        true
                    }
                    if (qrIcon != null) {
                        when (SSMobileCoreEnumType.QRType.fromPaymentModeId(paymentModeId)) {
                            SSMobileCoreEnumType.QRType.QRTypeAliPay -> qrIconId = ContextCompat.getDrawable(this, 2131231017)
                            SSMobileCoreEnumType.QRType.QRTypeDuitNow -> qrIconId = ContextCompat.getDrawable(this, 2131231023)
                            SSMobileCoreEnumType.QRType.QRTypeTouchNGo -> qrIconId = ContextCompat.getDrawable(this, 2131231040)
                            SSMobileCoreEnumType.QRType.QRTypeBoost -> qrIconId = ContextCompat.getDrawable(this, 2131231020)
                            SSMobileCoreEnumType.QRType.QRTypeFasspay -> qrIconId = ContextCompat.getDrawable(this, 2131231024)
                            SSMobileCoreEnumType.QRType.QRTypeGrabPay -> qrIconId = ContextCompat.getDrawable(this, 2131231025)
                            SSMobileCoreEnumType.QRType.QRTypeMaybank -> qrIconId = ContextCompat.getDrawable(this, 2131231027)
                            SSMobileCoreEnumType.QRType.QRTypeMCash -> qrIconId = ContextCompat.getDrawable(this, 2131231028)
                            SSMobileCoreEnumType.QRType.QRTypeWechat, SSMobileCoreEnumType.QRType.QRTypeWeChatPayCN -> qrIconId = ContextCompat.getDrawable(this, 2131231043)
                            SSMobileCoreEnumType.QRType.QRTypeAeon -> qrIconId = ContextCompat.getDrawable(this, 2131231016)
                            SSMobileCoreEnumType.QRType.QRTypeUnionPay -> qrIconId = ContextCompat.getDrawable(this, 2131231041)
                            SSMobileCoreEnumType.QRType.QRTypeJoyWallet -> qrIconId = ContextCompat.getDrawable(this, 2131231032)
                            SSMobileCoreEnumType.QRType.QRTypeShopeePay -> qrIconId = ContextCompat.getDrawable(this, 2131231039)
                            SSMobileCoreEnumType.QRType.QRTypeMaya -> qrIconId = ContextCompat.getDrawable(this, 2131231026)
                            SSMobileCoreEnumType.QRType.QRTypePH -> qrIconId = ContextCompat.getDrawable(this, 2131231036)
                            SSMobileCoreEnumType.QRType.QRTypeAAPocket -> qrIconId = ContextCompat.getDrawable(this, 2131231015)
                            SSMobileCoreEnumType.QRType.QRTypePay2Me -> qrIconId = ContextCompat.getDrawable(this, 2131231030)
                            SSMobileCoreEnumType.QRType.QRTypeSakuPay -> qrIconId = ContextCompat.getDrawable(this, 2131231038)
                            SSMobileCoreEnumType.QRType.QRTypeATLAS -> qrIconId = ContextCompat.getDrawable(this, 2131231018)
                            SSMobileCoreEnumType.QRType.QRTypePaydy -> qrIconId = ContextCompat.getDrawable(this, 2131231031)
                            SSMobileCoreEnumType.QRType.QRTypeViet -> qrIconId = ContextCompat.getDrawable(this, 2131231042)
                            else -> {}
                        }
                        qrIcon?.setImageDrawable(qrIconId)
                    }
                    actionButton?.text = getString(R.string.BTN_NEXT_PAYMENT)
                    actionButton?.setOnClickListener(View.OnClickListener { goToHome() })
                    secondaryButton?.text = underlineText(getString(R.string.BTN_VIEW_IN_TRX_HISTORY))
                    secondaryButton?.setOnClickListener(View.OnClickListener { resetAndGoHome() })
                } else {
                    // Every other error hides the QR reference views, which may still be visible
                    // from the layout defaults.
                    qrRefLayout?.visibility = View.GONE
                    qrIdLayout?.visibility = View.GONE
                }
                // Set after the possible reader-connect replacement above, so the replaced text is
                // what appears.
                messageText?.text = errorMessage
                setupContactUsLink()
                when (fromActivityCode) {
                    // Errors reached from these codes offer only the back-to-transactions link.
                    5019, 5020 -> {
                        actionButton?.visibility = View.GONE
                        secondaryButton?.text = underlineText(getString(R.string.BTN_BACK_TO_TRANSACTIONS_UNDERLINED))
                    }

                    5021 -> {
                        actionButton?.visibility = View.VISIBLE
                        secondaryButton?.text = underlineText(getString(R.string.BTN_BACK_TO_TRANSACTIONS_UNDERLINED))
                    }

                    else -> {
                        // The default error branch offers either a status query or a retry,
                        // depending on the extra read in readIntentExtras.
                        if (shouldCheckStatus) {
                            actionButton?.text = getString(R.string.BTN_CHECK_STATUS)
                            actionButton?.setOnClickListener(View.OnClickListener { checkStatus() })
                        } else {
                            actionButton?.text = getString(R.string.BTN_TRY_AGAIN)
                            actionButton?.setOnClickListener(View.OnClickListener { retryTransaction() })
                        }
                        secondaryButton?.text = underlineText(getString(R.string.BTN_BACK_TO_HOME_UNDERLINED))
                    }
                }
            }

            else -> {}
        }
        // With a third-party request, the secondary link always returns to the calling app,
        // whichever branch ran above.
        if (SessionState.getInstance().thirdPartyRequest != null) {
            secondaryButton?.text = underlineText(getString(R.string.BTN_BACK_TO_APP_UNDERLINED))
        }
    }

    /**
     * Runs on print success. It resets the session fields and opens the payment tab through code
     * 5003, without finishing this activity.
     */
    override fun onPrinterPrintReceiptDone() {
        LoadingViewDialog.dismiss()
        SessionState.resetFields()
        handleActivityResult(5003, null)
    }

    /**
     * The failure code is not used. The button is enabled again so that the user can retry, and a
     * generic print-failed alert is shown.
     */
    override fun onPrinterPrintReceiptFailed(errorCode: String) {
        LoadingViewDialog.dismiss()
        actionButton?.isEnabled = true
        AlertDialogManager.show3(SSMPOSApp.getActiveContext(), null,
                AlertDialogType.AlertDialogTypeNoAction, 0, resources.getString(R.string.SEND_RECEIPT_PRINT_FAILED),
                resources.getString(R.string.SEND_RECEIPT_PRINT_FAILED_MSG), resources.getString(R.string.ALERT_BTN_OK), null)
    }

    /**
     * With the colored status bar feature on, the requested color is ignored and the
     * transaction-status background is always used.
     */
    override fun setStatusBarColor2(colorResId: Int) {
        if (Enums.LayoutFeature.ColorStatusBar.isSupported) {
            super.setStatusBarColor2(R.color.transaction_status_bg)
        } else {
            super.setStatusBarColor2(colorResId)
        }
    }

    fun openSupport() {
        val intent = Intent(this, SupportActivity::class.java)
        startActivity(intent)
    }

    /**
     * Turns the fetched settlement summary into the BookInfo that ReceiptPrinter prints. The
     * totals are copied into ViewConfig fields and then into a SettlementSummary. The detail rows
     * are copied into fresh objects that replace settlementDetails.
     */
    private fun buildSettlementReceipt(settlementReceiptVo: SettlementReceiptVO) {
        val book = BookInfo()
        // serviceProvider has to be set before buildPrintLogo runs, because the logo choice reads
        // it.
        if (AppInitializer.configuration2.applicationIdentifier == Enums.ApplicationIdentifier.FassBayar.value) {
            val transactionDetail = SessionState.getInstance().transactionDetail
            if (transactionDetail?.SPID != null) {
                serviceProvider = transactionDetail?.SPID
            }
        }
        val receiptLogo = buildPrintLogo()
        if (receiptLogo != null) {
            book.thumbnail = receiptLogo
        }
        book.subtitle = UserSession.getInstance().getShopName()
        val wrappedAddress: String
        // An empty or missing shop address prints as "-" instead of being wrapped.
        wrappedAddress = if (UserSession.getInstance().getShopAddress().isNullOrEmpty()) {
            "-"
        } else {
            wrapAddress(UserSession.getInstance().getShopAddress(), lineWidth)
        }
        book.footer = wrappedAddress
        book.title = settlementReceiptVo.receiptDate
        book.brand = settlementReceiptVo.receiptTime
        book.language = "1.0.6.48"
        book.favorite = false
        val viewConfig = ViewConfig()
        viewConfig.count = settlementReceiptVo.totalTransactionCount
        viewConfig.title = settlementReceiptVo.totalAmount
        viewConfig.rank = settlementReceiptVo.totalQRSaleCount
        viewConfig.tag = settlementReceiptVo.totalQRSaleAmount
        viewConfig.priority = settlementReceiptVo.totalVoidedTransactionCount
        viewConfig.subtitle = settlementReceiptVo.totalVoidedAmount
        viewConfig.weight = settlementReceiptVo.totalQRVoidCount
        viewConfig.note = settlementReceiptVo.totalQRVoidAmount
        viewConfig.position = settlementReceiptVo.totalQRPendingCount
        viewConfig.hint = settlementReceiptVo.totalQRPendingAmount
        book.extraDetails = viewConfig
        // the settlement reports print these totals
        book.printerSettlementVO = SettlementSummary().apply {
            // Each summary field is read back from the ViewConfig filled just above, so the two
            // objects always carry the same totals.
            settledCount = viewConfig.count; totalAmount = viewConfig.title; settledQrCount = viewConfig.rank; totalQRAmount = viewConfig.tag
            voidedCount = viewConfig.priority; totalVoidedAmount = viewConfig.subtitle; voidedQrCount = viewConfig.weight; totalVoidedQRAmount = viewConfig.note
            pendingQrCount = viewConfig.position; totalPendingQRAmount = viewConfig.hint
        }
        printReceipt = book
        // When the response has no detail list, settlementDetails becomes null. The built-in
        // printer path then fails inside its try block and reports a print failure, while the
        // Bluetooth path prints with an empty list.
        var detailList: ArrayList<SettlementReceiptDetailVO>? = null
        val settlementDetailList = settlementReceiptVo.settlementDetailList
        if (settlementDetailList != null) {
            detailList = ArrayList()
            for (detail in settlementDetailList) {
                val item = SettlementReceiptDetailVO()
                item.mid = detail.mid
                item.tid = detail.tid
                item.transactionType = detail.transactionType
                item.transactionCount = detail.transactionCount
                item.amount = detail.amount
                item.voidAmount = detail.voidAmount
                item.voidTransactionCount = detail.voidTransactionCount
                item.transactionType = detail.transactionType
                item.grandAmount = detail.grandAmount
                item.grandTransactionCount = detail.grandTransactionCount
                detailList.add(item)
            }
        }
        settlementDetails = detailList
    }

    /**
     * Fetches the settlement receipt 20 items a page and prints once the last page is in. When
     * there is neither a Bluetooth connection nor a built-in printer, the connect screen opens
     * instead. The action button stays disabled until printing or the request fails. Example: if hasMore is true
     * on pages 1 and 2 and false on page 3, page 1 is stored in the session, pages 2 and 3 are
     * appended to it, and then one receipt is built and printed.
     */
    private fun requestSettlementPage(pageNo: Int, action: Enums.SSPullEndlessActionType) {
        // Without a Bluetooth connection or a built-in printer, nothing is fetched, and the user
        // is sent to pick a printer.
        if (!BluetoothController.getInstance().isConnected && AppInitializer.printer == null) {
            openBluetoothConnect()
        } else {
            LoadingViewDialog.showWithMessage(this, R.style.Animation_Fade_In, getString(R.string.PRINTER_PRINTING_RECEIPT_MESSAGE))
            // Disabled before the request so that a second tap cannot start a parallel fetch. It
            // is enabled again by the error handler, the empty-receipt check or the print failure
            // callback.
            actionButton?.isEnabled = false
            val requestVo = SettlementReceiptVO()
            // The page size here must match the 20 that appendSettlementDetails writes back into
            // the merged receipt.
            requestVo.itemsPerPage = 20
            requestVo.pagingNo = pageNo
            // Only business errors show an alert. Any other error just closes the loading dialog
            // and re-enables the button.
            TransactionService.getInstance().reprintSettlementReceipt(SSMPOSApp.getActiveContext(), requestVo, object : ServiceErrorHandler.ServiceListener {
                override fun onServiceError(serviceType: SSMobileCoreEnumType.ServiceType, error: ReaderException) {
                    if (error.getErrorType() == ErrorType.SSErrorTypeBusiness) {
                        AlertDialogManager.show3(SSMPOSApp.getActiveContext(), null,
                                AlertDialogType.AlertDialogTypeNoAction, 0, resources.getString(R.string.app_name),
                                error.message, resources.getString(R.string.ALERT_BTN_OK), null)
                    }
                    actionButton?.isEnabled = true
                    LoadingViewDialog.dismiss()
                }

                override fun onServiceResult(serviceType: SSMobileCoreEnumType.ServiceType, responseObject: Any) {
                    // The dialog is dismissed on each page, and a recursive call for the next page
                    // shows it again.
                    LoadingViewDialog.dismiss()
                    val settlementReceiptVo = responseObject as SettlementReceiptVO
                    // An empty receipt stops the chain on any page, including a later one, without
                    // printing anything already fetched.
                    if (settlementReceiptVo.isEmptySettlementReceipt == true) {
                        AlertDialogManager.show3(SSMPOSApp.getActiveContext(), null,
                                AlertDialogType.AlertDialogTypeNoAction, 0, resources.getString(R.string.app_name),
                                "No record found", resources.getString(R.string.ALERT_BTN_OK), null)
                        actionButton?.isEnabled = true
                        LoadingViewDialog.dismiss()
                        return
                    }
                    when (action) {
                        Enums.SSPullEndlessActionType.OnPullRefresh -> {
                            // The first page replaces whatever receipt the session held before, so
                            // earlier fetches never leak into this print.
                            SessionState.getInstance().settlementReceipt = settlementReceiptVo
                            if (settlementReceiptVo.hasMore) {
                                requestSettlementPage(pageNo + 1, Enums.SSPullEndlessActionType.OnLoadMore)
                            } else {
                                // The shop name is stamped on the session receipt right before the
                                // build, on both the single-page and the multi-page path.
                                SessionState.getInstance().settlementReceipt?.shopName = UserSession.getInstance().getShopName()
                                buildSettlementReceipt(SessionState.getInstance().settlementReceipt!!)
                                printRawReceipt()
                            }
                        }

                        Enums.SSPullEndlessActionType.OnLoadMore -> {
                            // Later pages are merged into the receipt stored by the first page
                            // instead of being stored themselves.
                            appendSettlementDetails(settlementReceiptVo)
                            if (settlementReceiptVo.hasMore) {
                                requestSettlementPage(pageNo + 1, Enums.SSPullEndlessActionType.OnLoadMore)
                            } else {
                                SessionState.getInstance().settlementReceipt?.shopName = UserSession.getInstance().getShopName()
                                buildSettlementReceipt(SessionState.getInstance().settlementReceipt!!)
                                printRawReceipt()
                            }
                        }

                        else -> {}
                    }
                }
            })
        }
    }

    /**
     * On the built-in printer path, printing runs synchronously and calls
     * onPrinterPrintReceiptDone or onPrinterPrintReceiptFailed directly. On the Bluetooth path,
     * the bytes are only written, and this method calls neither outcome handler.
     */
    private fun printRawReceipt() {
        val appInit = AppInitializer
        if (appInit.printer != null) {
            appInit.logger2.debug("CentermPrinter sendRawData...")
            try {
                // printReceipt and settlementDetails are both dereferenced with !!, so a null
                // detail list throws here and ends in the failure branch.
                ReceiptPrinter.buildSettlementReceipt(getSettlementReportType(), printReceipt!!, settlementDetails!!)
                appInit.logger2.debug("CentermPrinter sendRawData onRunResult...")
                onPrinterPrintReceiptDone()
            } catch (e: Exception) {
                AppInitializer.logger2.error("CentermPrinter sendRawData onRaiseException...")
                onPrinterPrintReceiptFailed("")
            }
        } else {
            // Substitutes an empty list when settlementDetails is null, so this path still writes
            // a receipt.
            MainThreadRunner.execute { BluetoothController.getInstance().write(ReceiptPrinter.buildSettlementReceipt(getSettlementReportType(), printReceipt!!, settlementDetails ?: emptyList())) }
        }
    }

    /**
     * Queries the QR payment by its ID with the current time and the "others" inquiry type. Every
     * outcome is forwarded through handleActivityResult: an error or an empty status opens the QR
     * screen (code 5039), and any other status opens the transaction history detail (code 5019).
     */
    private fun checkQrStatus(qrId: String) {
        LoadingViewDialog.show(this, R.style.Animation_Fade_In)
        val requestVo = QRInquiryVO()
        requestVo.qrId = qrId
        requestVo.currencyCode = AppInitializer.configuration2.currencyCode
        requestVo.datetime = System.currentTimeMillis().toString()
        requestVo.inquiryType = SSMobileCoreEnumType.QrInquiryType.QrInquiryTypeOthers.getId()
        QrPaymentManager.getInstance().sendQRInquiry(this, requestVo, object : ServiceErrorHandler.ServiceListener {
            override fun onServiceError(serviceType: SSMobileCoreEnumType.ServiceType, error: ReaderException) {
                LoadingViewDialog.dismiss()
                // The field gets the message with the primary info in brackets, while the
                // forwarded extra carries only the raw message.
                errorMessage = String.format("%s (%s)", error.message, error.getPrimaryInfo())
                val data = Intent()
                data.putExtra("Transaction_Status_Activity_Type", ActivityType.TransactionStatusActivityTypeError)
                data.putExtra("From_Activity_Code", 5023)
                data.putExtra("Transaction_Status_Title", resources.getString(R.string.PAYMENT_TRANS_STAT_UNSUCCESS_NAME))
                data.putExtra("Transaction_Status_Error_Code", error.getPrimaryInfo())
                data.putExtra("Transaction_Status_Error_Message", error.message)
                handleActivityResult(5039, data)
            }

            override fun onServiceResult(serviceType: SSMobileCoreEnumType.ServiceType, responseObject: Any) {
                val response = responseObject as QRInquiryVO
                val data = Intent()
                val approval = response.approval
                if (approval != null) {
                    // Any status code other than the one tested here counts as a found
                    // transaction. The detail is stored in the session and the history detail
                    // screen is opened.
                    if (approval.status.getCode() != 303) {
                        SessionState.getInstance().paymentSession?.moreOptionType = SSMobileCoreEnumType.MoreOptionType.QRCheckStatus
                        SessionState.getInstance().transactionDetail = response.transactionDetail
                        // amountAuthorized may be null, and toString then gives the text "null".
                        amount = (response.transactionDetail?.amountAuthorized).toString()
                        // Copies the transaction and QR IDs from the response into session fields
                        // that were set for other purposes before.
                        SessionState.getInstance().userName = response.transactionDetail?.transactionID
                        SessionState.getInstance().countryCode = response.transactionDetail?.transactionID
                        SessionState.getInstance().sessionToken = (response.transactionDetail?.qrId).toString()
                        data.putExtra("From_Activity_Code", 5023)
                        handleActivityResult(5019, data)
                    } else {
                        // For the tested status code, the user returns to the QR screen with the
                        // check-status-empty message.
                        errorMessage = getString(R.string.CHECK_STATUS_EMPTY)
                        data.putExtra("From_Activity_Code", 5023)
                        data.putExtra("Transaction_Status_Error_Message", errorMessage)
                        handleActivityResult(5039, data)
                    }
                }
                // A null approval skips both branches, so the only effect is closing the dialog.
                LoadingViewDialog.dismiss()
            }
        })
    }

    /**
     * Queries a card transaction by the request ID saved in the session. A found transaction is
     * rebuilt as the session's ApplicationResultVO and finishes with code 5015. A failure or a
     * missing transaction finishes with code 5023 and error extras.
     */
    private fun checkTransactionStatus() {
        LoadingViewDialog.show(this, R.style.Animation_Fade_In)
        val requestVo = TransactionStatusVO()
        // The session code is copied into a session field first and then read back as the request
        // ID, so the session field keeps it afterwards.
        SessionState.getInstance().countryCode = UserSession.getInstance().sessionCode
        requestVo.transactionRequestID = SessionState.getInstance().countryCode
        PaymentController.getInstance().queryTransactionStatusById(this, requestVo, object : ServiceErrorHandler.ServiceListener {
            override fun onServiceError(serviceType: SSMobileCoreEnumType.ServiceType, error: ReaderException) {
                LoadingViewDialog.dismiss()
                val inTxnState = Intent()
                inTxnState.putExtra("Transaction_Status_Activity_Type", ActivityType.TransactionStatusActivityTypeError)
                inTxnState.putExtra("From_Activity_Code", 5023)
                inTxnState.putExtra("Transaction_Status_Title", resources.getString(R.string.PAYMENT_TRANS_STAT_UNSUCCESS_NAME))
                inTxnState.putExtra("Transaction_Status_Error_Code", error.getPrimaryInfo())
                inTxnState.putExtra("Transaction_Status_Error_Message", error.message)
                handleActivityResult(5023, inTxnState)
            }

            override fun onServiceResult(serviceType: SSMobileCoreEnumType.ServiceType, responseObject: Any) {
                LoadingViewDialog.dismiss()
                val transactionDetail = (responseObject as TransactionStatusVO).transactionDetail
                if (transactionDetail != null) {
                    val applicationResultVO = ApplicationResultVO()
                    applicationResultVO.amountAuthorized = transactionDetail.amountAuthorized
                    applicationResultVO.batchNo = transactionDetail.batchNo
                    applicationResultVO.applicationLabel = transactionDetail.applicationLabel
                    applicationResultVO.cardType = transactionDetail.cardType
                    applicationResultVO.pan = transactionDetail.maskedPAN
                    applicationResultVO.transactionID = transactionDetail.transactionID
                    applicationResultVO.invoiceNumber = transactionDetail.invoiceNumber
                    applicationResultVO.authCode = transactionDetail.approvalCode
                    applicationResultVO.receiptUrl = transactionDetail.receiptUrl
                    SessionState.getInstance().applicationResult = applicationResultVO
                    val data1 = Intent()
                    // Payment_Is_Skip_Receipt is passed to the caller together with code 5015, and
                    // the caller receives it when this activity finishes.
                    data1.putExtra("Payment_Is_Skip_Receipt", true)
                    handleActivityResult(5015, data1)
                } else {
                    val data = Intent()
                    data.putExtra("Transaction_Status_Activity_Type", ActivityType.TransactionStatusActivityTypeError)
                    data.putExtra("From_Activity_Code", 5023)
                    data.putExtra("Transaction_Status_Title", resources.getString(R.string.PAYMENT_TRANS_STAT_UNSUCCESS_NAME))
                    // With no transaction detail, the error reports code "0" and the generic
                    // failure message.
                    data.putExtra("Transaction_Status_Error_Code", "0")
                    data.putExtra("Transaction_Status_Error_Message", resources.getString(R.string.PAYMENT_TRANSACTION_FAILED_MSG))
                    handleActivityResult(5023, data)
                }
            }
        })
    }

    /**
     * Runs only for third-party requests, because only then is handler set. It hides both buttons
     * and then, after a delay taken from returnTimeout, either reports the status or finishes with
     * -2.
     */
    private fun scheduleStatusPolling() {
        if (handler != null) {
            actionButton?.visibility = View.GONE
            secondaryButton?.visibility = View.GONE
            // A positive timeout is in seconds. For example, 4 waits 4000 ms, while 30 waits 10000
            // ms, because toSeconds(10000) is 10 and every value of 10 or more uses the 10-second
            // branch.
            if (returnTimeout > 0) {
                // timeouts of ten seconds or more are capped at ten seconds
                if (returnTimeout >= TimeUnit.MILLISECONDS.toSeconds(10000L)) {
                    handler?.postDelayed(object : Runnable {
                        override fun run() {
                            // For the two error codes tested here, the activity finishes with
                            // result -2 and reports no status. Every other case goes through
                            // finishWithResult.
                            if (errorCode != "9012" && errorCode != "7041") {
                                finishWithResult()
                            } else {
                                handleActivityResult(-2, null)
                            }
                            // The runnable is posted only once, so this removal just makes sure no
                            // other copy of it is still queued.
                            handler?.removeCallbacks(this)
                        }
                    }, 10000L)
                } else {
                    handler?.postDelayed(object : Runnable {
                        override fun run() {
                            if (errorCode != "9012" && errorCode != "7041") {
                                finishWithResult()
                            } else {
                                handleActivityResult(-2, null)
                            }
                            handler?.removeCallbacks(this)
                        }
                    }, TimeUnit.MILLISECONDS.convert(returnTimeout.toLong(), TimeUnit.SECONDS))
                }
            } else if (returnTimeout == -1) {
                finishWithResult()
            } else {
                // Zero, which is the value without a request, and any other negative value fall
                // back to a 1500 ms delay.
                handler?.postDelayed(object : Runnable {
                    override fun run() {
                        if (errorCode != "9012" && errorCode != "7041") {
                            finishWithResult()
                        } else {
                            handleActivityResult(-2, null)
                        }
                        handler?.removeCallbacks(this)
                    }
                }, 1500L)
            }
        }
    }

    /**
     * Opens the Bluetooth screen in its printer-selection state, using request code 5036.
     */
    private fun openBluetoothConnect() {
        val intent = Intent(this, ConnectBluetoothActivity::class.java)
        intent.putExtra("Settings_Menu_Activity_State", SettingsMenuActivity.SettingsMenuState.SettingsMenuPrinter)
        startActivityForResult(intent, 5036)
    }

    /**
     * One dispatcher for every exit path. The codes in the first group set the activity result and
     * finish. 5003 and 5017 switch tabs without finishing. 5019, 5039 and 5022 start another
     * screen on top. Any other code, including 0, is ignored.
     */
    private fun handleActivityResult(resultCode: Int, data: Intent?) {
        when (resultCode) {
            -2, 5009, 5015, 5023, 5033, 5037 -> {
                setResult(resultCode, data)
                finish()
            }

            5003 -> ViewControlManager.openPaymentTab()

            5017 -> {
                if (data != null) {
                    // The sub-activity code extra is cast to Int, and the history tab opens on
                    // that sub-screen. Without data, the tab opens on its default sub-screen.
                    ViewControlManager.openTabWithCode(ViewControlManager.TabType.SSMPOSTabTypeTransactionHistory, data.getSerializableExtra("Route_To_Activity_Sub_Activity_Code") as Int)
                    return
                }
                ViewControlManager.openTab(ViewControlManager.TabType.SSMPOSTabTypeTransactionHistory)
            }

            5019 -> {
                val dataIntent = Intent(this, TransactionHistoryDetailActivity::class.java)
                if (data != null) {
                    dataIntent.putExtras(data)
                }
                // The extras from the caller's Intent are copied onto the detail screen's Intent.
                startActivityForResult(dataIntent, 5019)
            }

            5039 -> {
                val qrIntent = Intent(SSMPOSApp.getActiveContext(), QRMainActivity::class.java)
                if (data != null) {
                    qrIntent.putExtras(data)
                }
                // Opens the QR screen with request code 5023, not 5039.
                startActivityForResult(qrIntent, 5023)
            }

            5022 -> {
                val receiptIntent = Intent(this, SendReceiptActivity::class.java)
                if (data != null) {
                    receiptIntent.putExtras(data)
                }
                // openSendReceipt builds a full Intent and passes it here as data, but only its
                // extras are copied onto the new Intent.
                startActivityForResult(receiptIntent, 5023)
            }

            else -> {}
        }
    }

    /**
     * The backgrounded flag makes the base background handling run once per trip to the
     * background.
     */
    override fun handleGoingToBackground() {
        if (!backgrounded) {
            super.handleGoingToBackground()
            backgrounded = true
        }
    }

    /**
     * Runs the base return handling once. Without a third-party request, a success screen reached
     * from code 5022 closes, and an error screen releases any Branelia coupon and finishes with
     * 5009.
     */
    override fun handleReturnFromBackground() {
        if (backgrounded) {
            super.handleReturnFromBackground()
            if (SessionState.getInstance().thirdPartyRequest == null) {
                when (activityType) {
                    ActivityType.TransactionStatusActivityTypeSuccess -> if (fromActivityCode == 5022) {
                        finish()
                    }
                    ActivityType.TransactionStatusActivityTypeError -> {
                        val couponCode = SessionState.getInstance().braneliaCoupon?.couponCode
                        // The coupon is released only when the session still holds a non-empty
                        // coupon code.
                        if (!couponCode.isNullOrEmpty()) {
                            PaymentMainActivity().releaseCoupon()
                        }
                        setResult(5009, null)
                        finish()
                    }

                    else -> {}
                }
            }
            backgrounded = false
        }
    }

    /**
     * The order matters: views are bound after the content is set, extras are read before the
     * screen is configured, and the handler is created before scheduleStatusPolling, which does
     * nothing without it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_transaction_status)
        setAppBarLeftButton(MPOSAppBaseActivity.AppBarLeftButton.NONE)
        bindViews()
        readIntentExtras()
        configureResultScreen()
        if (SessionState.getInstance().thirdPartyRequest != null) {
            if (SessionState.getInstance().thirdPartyRequest?.getReturnTimeout() == null) {
                SessionState.getInstance().thirdPartyRequest?.getReturnTimeout()
            }
            handler = Handler(Looper.getMainLooper())
            scheduleStatusPolling()
        }
    }

    /**
     * Clears backgrounded and then, unless the activity is finishing, sets it again through
     * handleGoingToBackground. The following onResume then runs the return handling. The finishing
     * flag is cleared for the next pause.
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
     * Merges a later page into the receipt stored by the first page. It updates hasMore and
     * appends the transactions. Nothing happens when the session has no receipt, or when its
     * transaction list is not a mutable list, because the safe cast then gives null.
     */
    private fun appendSettlementDetails(settlementReceiptVo: SettlementReceiptVO) {
        val currentData = SessionState.getInstance().settlementReceipt
        if (currentData != null) {
            currentData.hasMore = settlementReceiptVo.hasMore
            currentData.itemsPerPage = 20
            // The safe cast avoids an exception when the stored list cannot be changed, but in
            // that case the page's transactions are dropped.
            val transactionList = currentData.transactionList as? MutableList<TransactionVO>
            transactionList?.addAll(settlementReceiptVo.transactionList ?: ArrayList())
        }
    }

    /**
     * Unlike goToHome, this clears the session fields and the Branelia coupon before switching
     * tabs.
     */
    private fun resetAndGoHome() {
        SessionState.resetFields()
        SessionState.clearBraneliaCoupon()
        handleActivityResult(5003, null)
    }

    /**
     * QR payments need a QR ID, and without one the tap does nothing. Every other method type is
     * checked by request ID.
     */
    private fun checkStatus() {
        if (SSMobileCoreEnumType.PaymentMethodType.fromPaymentModeId(paymentModeId) == SSMobileCoreEnumType.PaymentMethodType.PaymentMethodTypeQRPayment) {
            if (qrId != null) {
                checkQrStatus(qrId!!)
            }
        } else {
            checkTransactionStatus()
        }
    }

    /**
     * Chooses where to go when the user leaves the screen. A third-party request gets a status
     * report. Otherwise the route depends on fromActivityCode. Offline mode is cleared on every
     * path.
     */
    private fun finishWithResult() {
        if (SessionState.getInstance().thirdPartyRequest != null) {
            // In offline mode the code "10" is sent with the success message, whatever error was
            // stored.
            if (SessionState.getInstance().isOfflineMode) {
                ThirdPartyIntegrationManager.sendStatus("10", resources.getString(R.string.ALERT_THIRD_PARTY_APP_STATUS_MESSAGE_SUCCESS))
            } else {
                // Concatenating with "" turns a null code or message into the text "null" instead
                // of passing null.
                ThirdPartyIntegrationManager.sendStatus(errorCode + "", errorMessage + "")
            }
        } else {
            when (fromActivityCode) {
                5019, 5020 -> {
                    SessionState.getInstance().isTourCompleted = true
                    // QR payments with MMPQR on open the history tab on sub-screen 1. Other
                    // payments go to history, unless the refund rule below applies.
                    if (Enums.AppFeature.MMPQR.isSupported && SSMobileCoreEnumType.PaymentMethodType.fromPaymentModeId(paymentModeId) == SSMobileCoreEnumType.PaymentMethodType.PaymentMethodTypeQRPayment) {
                        val data = Intent()
                        data.putExtra("Route_To_Activity_Sub_Activity_Code", 1)
                        handleActivityResult(5017, data)
                    } else {
                        var handled = false
                        if (Enums.AppFeature.MatchRefundNonCardPresent.isSupported) {
                            // A refund, while isAutoRefresh is false, sets the flag, clears the
                            // payment mode, resets the session and goes to the payment tab instead
                            // of history.
                            if (SessionState.getInstance().paymentSession?.paymentModeType == SSMobileCoreEnumType.PaymentModeType.PaymentModeTypeCardRefundPayment && !SessionState.getInstance().isAutoRefresh) {
                                SessionState.getInstance().isAutoRefresh = true
                                SessionState.getInstance().paymentSession?.paymentModeType = null
                                SessionState.resetFields()
                                SessionState.clearBraneliaCoupon()
                                handleActivityResult(5003, null)
                                handled = true
                            }
                        }
                        if (!handled) {
                            handleActivityResult(5017, null)
                        }
                    }
                }

                5021 -> handleActivityResult(5017, null)
                5037 -> handleActivityResult(5017, null)
                else -> {
                    // Any other origin resets the session and the Branelia coupon and opens the
                    // payment tab.
                    SessionState.resetFields()
                    SessionState.clearBraneliaCoupon()
                    handleActivityResult(5003, null)
                }
            }
        }
        SessionState.getInstance().isOfflineMode = false
    }

    private fun goToHome() {
        handleActivityResult(5003, null)
    }

    /**
     * When no printer is connected, this tries to connect the first paired device whose name
     * starts with the prefix tested below. The print then starts from onPrinterConnected. With no
     * adapter, no paired devices or no match, the user is sent to the Bluetooth screen instead.
     */
    private fun connectPrinterAndPrint() {
        if (!BluetoothController.getInstance().isConnected && AppInitializer.printer == null) {
            val adapter = BluetoothAdapter.getDefaultAdapter()
            val pairedDevices = adapter?.bondedDevices
            if (pairedDevices != null) {
                if (pairedDevices.isEmpty()) {
                    openBluetoothConnect()
                } else {
                    val cs30devices = ArrayList<BluetoothDevice>()
                    for (device in pairedDevices) {
                        val device_name = device.name
                        if (device_name?.startsWith("CS30") == true) {
                            cs30devices.add(device)
                        }
                    }
                    if (cs30devices.isEmpty()) {
                        openBluetoothConnect()
                    } else {
                        // The connection runs through MainThreadRunner, and this method does not
                        // wait for the result.
                        MainThreadRunner.execute { BluetoothController.getInstance().connectDevice(cs30devices[0]) }
                    }
                }
            } else {
                openBluetoothConnect()
            }
        } else {
            // A printer is already available, so fetching starts at once from the first page.
            requestSettlementPage(pageNo, Enums.SSPullEndlessActionType.OnPullRefresh)
        }
    }

    private fun openSendReceipt() {
        val intent = Intent(this, SendReceiptActivity::class.java)
        intent.putExtra("Send_Receipt_Transaction_Id", transactionId)
        intent.putExtra("Send_Receipt_Receipt_No", receiptNo)
        intent.putExtra("QR_Receipt_Receipt_Url", receiptUrl)
        intent.putExtra("From_Activity_Code", fromActivityCode)
        // The void receipt type is used only for origin code 5020. Every other origin sends the
        // declined type.
        intent.putExtra("Send_Receipt_Activity_Type", if (fromActivityCode == 5020) SendReceiptActivity.SendReceiptType.SendReceiptActivityTypeVoid else SendReceiptActivity.SendReceiptType.SendReceiptActivityTypeDeclined)
        // Passes the Intent as data, so only its extras reach the SendReceiptActivity Intent that
        // handleActivityResult builds.
        handleActivityResult(5022, intent)
    }

    /**
     * The payment method type picks the result code the caller receives. Recurring card payments
     * give 5033, other card and Branelia payments give 5009, and QR gives 5037. Any other type
     * leaves 0, which handleActivityResult ignores, so the button then does nothing.
     */
    private fun retryTransaction() {
        var resultCode = 0
        when (SessionState.getInstance().paymentSession?.paymentMethodType) {
            // isRecurring was set in readIntentExtras from the payment mode, while the method type
            // is read fresh from the session here.
            SSMobileCoreEnumType.PaymentMethodType.PaymentMethodTypeCardPayment -> if (isRecurring) {
                resultCode = 5033
            } else {
                resultCode = 5009
            }

            SSMobileCoreEnumType.PaymentMethodType.PaymentMethodTypeQRPayment -> resultCode = 5037
            SSMobileCoreEnumType.PaymentMethodType.PaymentMethodTypeBraneliaPayment -> resultCode = 5009
            else -> {}
        }
        handleActivityResult(resultCode, null)
    }
}
