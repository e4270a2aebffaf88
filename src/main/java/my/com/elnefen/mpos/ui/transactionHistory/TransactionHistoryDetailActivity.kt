/*
 * Shows one past card, QR or other payment taken from the shared session, and offers the follow-up
 * actions for it: void, refund, resending a receipt and re-querying a pending QR payment. onCreate
 * binds every view and wires the buttons, then populateTransactionDetail fills labels and sets
 * button visibility in several passes, where a later pass can override an earlier one. Every
 * action goes through navigateToActivity, which maps integer route codes to screens or tab
 * changes. Results come back to onActivityResult keyed by the result code the child screen sets,
 * and the SessionState and PaymentState singletons carry a refund or void setup into the payment
 * screen.
 */
package my.com.elnefen.mpos.ui.transactionHistory

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import app.attestation.CoreUtil
import app.attestation.PaymentState
import app.auth2.QrPaymentManager
import app.auth2.ServiceErrorHandler
import app.auth2.SessionState
import app.codec.TextUtil
import app.config2.UserSession
import app.pelrefen.setOnSafeClickListener
import com.baiduri.tap2pay.R.id as ViewIds
import app.loadingview.LoadingViewDialog
import app.navigation.ThirdPartyIntegrationManager
import app.navigation.ViewControlManager
import app.setup.AppInitializer
import app.setup.PaymentSelection
import com.baiduri.tap2pay.R
import error.ReaderException
import my.com.elnefen.SSMobileMPOSCore.common.SSMobileCoreEnumType
import my.com.elnefen.SSMobileThirdPartyEngine.shared.ThirdPartyEnum
import my.com.elnefen.SSMobileUIComponent.animation.SSLottieView
import my.com.elnefen.mpos.SSMPOSApp
import my.com.elnefen.mpos.common.Enums.AppFeature
import my.com.elnefen.mpos.common.Enums.LayoutFeature
import my.com.elnefen.mpos.model.vo.QRInquiryVO
import my.com.elnefen.mpos.model.vo.TransactionDetailVO
import my.com.elnefen.mpos.ui.acknowledgement.PaymentAcknowledgementActivity
import my.com.elnefen.mpos.ui.base.MPOSAppBaseActivity
import my.com.elnefen.mpos.ui.base.MPOSAppBaseActivity.AppBarLeftButton
import my.com.elnefen.mpos.ui.login.LoginActivity
import my.com.elnefen.mpos.ui.payment.PaymentMainActivity
import my.com.elnefen.mpos.ui.payment.TransactionStatusActivity
import my.com.elnefen.mpos.ui.qr.QRMainActivity
import my.com.elnefen.mpos.ui.sendReceipt.SendReceiptActivity
import my.com.elnefen.mpos.ui.voidPayment.ConfirmationActivity
import payment.CardType

/**
 * Relies on MPOSAppBaseActivity for the app bar button, the backgrounded and finishing flags,
 * isBackAllowed, and the background, back and cancel hooks that are overridden further down.
 */
class TransactionHistoryDetailActivity : MPOSAppBaseActivity() {

    /**
     * Taken from SessionState in onCreate and not reassigned after that. It is the same object the
     * session held, so writes made through it, such as rppId and qrId in sendQrInquiry, are also
     * seen through the session while the session keeps that object. When it is null,
     * populateTransactionDetail skips every per-transaction field and only the session-flow and
     * feature passes run.
     */
    private var transactionDetail: TransactionDetailVO? = null
    /**
     * Number passed to the send-receipt and void-confirmation screens. It is the display ID by
     * default and is replaced by the detail's receipt number when the MMPQRApplication layout
     * feature is on for a QR payment. It stays null when there is no transaction detail.
     */
    private var receiptNumber: String? = null
    /**
     * Route code of the screen that opened this one, read from the From_Activity_Code extra, and 0
     * when absent. Only three values change behaviour: 5023 gives a CANCEL app bar button in the
     * QR check-status flow, 5015 hides the refund button in the QR refund flow, and 5017 makes
     * back open the transaction history tab for third-party requests.
     */
    private var fromActivityCode = 0

    // Status
    private var statusAnimation: SSLottieView? = null
    private var statusText: TextView? = null

    // Payment method
    private var paymentModeLabel: TextView? = null
    private var paymentModeImage: ImageView? = null
    private var paymentModeValue: TextView? = null

    // Card info
    private var cardTypeImage: ImageView? = null
    private var maskedPan: TextView? = null
    private var cardHolderName: TextView? = null
    private var applicationLabel: TextView? = null
    private var approvalCode: TextView? = null
    private var invoiceNumberValue: TextView? = null
    private var authCodeValue: TextView? = null
    /**
     * authCodeLayout and authCodeRowLayout are alternates: the card branch shows exactly one of
     * them, depending on the AuthResponseCode layout feature.
     */
    private var authCodeLayout: LinearLayout? = null
    private var authCodeRowLayout: LinearLayout? = null
    private var batchNumberValue: TextView? = null

    // Amounts
    private var amountLabel: TextView? = null
    private var amountValue: TextView? = null
    private var tipLayout: LinearLayout? = null
    private var tipLabel: TextView? = null
    private var tipValue: TextView? = null
    private var surchargeLayout: LinearLayout? = null
    private var surchargeLabel: TextView? = null
    private var surchargeValue: TextView? = null
    private var originAmountLabel: TextView? = null
    private var originAmountValue: TextView? = null
    private var discountLabel: TextView? = null
    private var discountValue: TextView? = null

    // Transaction info
    private var transactionTime: TextView? = null
    private var transactionDate: TextView? = null
    private var transactionDisplayId: TextView? = null
    private var itemDescription: TextView? = null
    private var terminalId: TextView? = null
    private var merchantId: TextView? = null

    // Cash-out
    private var cashOutLayout: LinearLayout? = null
    private var cashOutLabel: TextView? = null
    private var cashOutValue: TextView? = null
    private var cashOutFeeLayout: LinearLayout? = null
    private var cashOutFeeLabel: TextView? = null
    private var cashOutFeeValue: TextView? = null

    // EPP
    private var eppLayout: LinearLayout? = null
    private var eppTermLayout: LinearLayout? = null
    private var eppInterestLayout: LinearLayout? = null
    private var eppPlanCode: TextView? = null
    private var eppTermText: TextView? = null
    private var eppInterestText: TextView? = null
    private var eppFirstLabel: TextView? = null
    private var eppFirstAmount: TextView? = null
    private var eppInstallLabel: TextView? = null
    private var eppInstallAmount: TextView? = null
    private var eppManualLabel: TextView? = null
    private var eppFlatLabel: TextView? = null
    private var eppRefTermLabel: TextView? = null
    private var finalPaymentLabel: TextView? = null
    /**
     * The EPP views are only filled by populateEppTier, which runs only for EPP transactions whose
     * package holds exactly one tier.
     */
    private var finalPaymentAmount: TextView? = null

    // QR
    private var qrOriginalLabel: TextView? = null
    private var qrOriginalId: TextView? = null
    private var maxRefundLabel: TextView? = null
    private var refundLimitLabel: TextView? = null
    /**
     * maxRefundLabel, refundLimitLabel and maxRefundValue sit in rows that
     * populateTransactionDetail hides first and reopens only for QR payments or the QR refund
     * flow.
     */
    private var maxRefundValue: TextView? = null

    // RPP
    private var rppLabel: TextView? = null
    private var rppIdText: TextView? = null

    // Buttons
    private var backButton: Button? = null
    private var refundLoginButton: Button? = null
    private var voidButtonRef: Button? = null
    private var refundButton: Button? = null
    private var sendReceiptButton: Button? = null
    /**
     * checkStatusButton is made visible only for QR payments with status 300, and it calls
     * sendQrInquiry.
     */
    private var checkStatusButton: Button? = null

    /**
     * Looks up each view once. It must run before bindClickListeners and
     * populateTransactionDetail, which reach these fields through safe calls, so a view absent
     * from the layout leaves its field null and every update to it is skipped without error.
     */
    private fun bindViews() {
        cardTypeImage = findViewById(ViewIds.cardTypeImage)
        statusAnimation = findViewById(ViewIds.statusAnimation)
        paymentModeImage = findViewById(ViewIds.paymentModeImage)
        paymentModeLabel = findViewById(ViewIds.paymentModeLabel)
        paymentModeValue = findViewById(ViewIds.paymentModeValue)
        applicationLabel = findViewById(ViewIds.applicationLabel)
        maskedPan = findViewById(ViewIds.maskedPan)
        cardHolderName = findViewById(ViewIds.cardHolderName)
        amountLabel = findViewById(ViewIds.amountLabel)
        amountValue = findViewById(ViewIds.amountValue)
        tipLayout = findViewById(ViewIds.tipLayout)
        tipLabel = findViewById(ViewIds.tipLabel)
        tipValue = findViewById(ViewIds.tipValue)
        surchargeLayout = findViewById(ViewIds.surchargeLayout)
        surchargeLabel = findViewById(ViewIds.surchargeLabel)
        surchargeValue = findViewById(ViewIds.surchargeValue)
        transactionTime = findViewById(ViewIds.transactionTime)
        transactionDate = findViewById(ViewIds.transactionDate)
        approvalCode = findViewById(ViewIds.approvalCode)
        invoiceNumberValue = findViewById(ViewIds.invoiceNumberValue)
        authCodeValue = findViewById(ViewIds.authCodeValue)
        authCodeLayout = findViewById(ViewIds.authCodeLayout)
        authCodeRowLayout = findViewById(ViewIds.authCodeRowLayout)
        transactionDisplayId = findViewById(ViewIds.transactionDisplayId)
        statusText = findViewById(ViewIds.statusText)
        rppLabel = findViewById(ViewIds.rppLabel)
        rppIdText = findViewById(ViewIds.rppIdText)
        terminalId = findViewById(ViewIds.terminalId)
        merchantId = findViewById(ViewIds.merchantId)
        itemDescription = findViewById(ViewIds.itemDescription)
        voidButtonRef = findViewById(ViewIds.voidButton)
        refundButton = findViewById(ViewIds.refundButton)
        sendReceiptButton = findViewById(ViewIds.sendReceiptButton)
        eppLayout = findViewById(ViewIds.eppLayout)
        eppTermLayout = findViewById(ViewIds.eppTermLayout)
        eppInterestLayout = findViewById(ViewIds.eppInterestLayout)
        eppPlanCode = findViewById(ViewIds.eppPlanCode)
        eppTermText = findViewById(ViewIds.eppTermText)
        eppInterestText = findViewById(ViewIds.eppInterestText)
        eppFirstLabel = findViewById(ViewIds.eppFirstLabel)
        eppFirstAmount = findViewById(ViewIds.eppFirstAmount)
        eppInstallLabel = findViewById(ViewIds.eppInstallLabel)
        eppInstallAmount = findViewById(ViewIds.eppInstallAmount)
        eppManualLabel = findViewById(ViewIds.eppManualLabel)
        eppFlatLabel = findViewById(ViewIds.eppFlatLabel)
        eppRefTermLabel = findViewById(ViewIds.eppRefTermLabel)
        finalPaymentLabel = findViewById(ViewIds.finalPaymentLabel)
        finalPaymentAmount = findViewById(ViewIds.finalPaymentAmount)
        backButton = findViewById(ViewIds.backButton)
        refundLoginButton = findViewById(ViewIds.refundLoginButton)
        checkStatusButton = findViewById(ViewIds.checkStatusButton)
        maxRefundLabel = findViewById(ViewIds.maxRefundLabel)
        refundLimitLabel = findViewById(ViewIds.refundLimitLabel)
        maxRefundValue = findViewById(ViewIds.maxRefundValue)
        qrOriginalId = findViewById(ViewIds.qrOriginalId)
        qrOriginalLabel = findViewById(ViewIds.qrOriginalLabel)
        cashOutLayout = findViewById(ViewIds.cashOutLayout)
        cashOutLabel = findViewById(ViewIds.cashOutLabel)
        cashOutValue = findViewById(ViewIds.cashOutValue)
        cashOutFeeLayout = findViewById(ViewIds.cashOutFeeLayout)
        cashOutFeeLabel = findViewById(ViewIds.cashOutFeeLabel)
        cashOutFeeValue = findViewById(ViewIds.cashOutFeeValue)
        originAmountValue = findViewById(ViewIds.originAmountValue)
        discountValue = findViewById(ViewIds.discountValue)
        originAmountLabel = findViewById(ViewIds.originAmountLabel)
        discountLabel = findViewById(ViewIds.discountLabel)
    }

    /**
     * Attaches the default button actions. populateTransactionDetail later sets further listeners
     * on the refund, back and refund-login buttons for particular flows, so the effective action
     * of those buttons depends on the session state at creation.
     */
    private fun bindClickListeners() {
        voidButtonRef?.setOnSafeClickListener { openLoginForCancel() }
        refundButton?.setOnSafeClickListener { openLoginForRefund() }
        sendReceiptButton?.setOnSafeClickListener { openSendReceipt() }
        backButton?.setOnSafeClickListener { finishWithCancel() }
        refundLoginButton?.setOnSafeClickListener { onRefundClick() }
        checkStatusButton?.setOnSafeClickListener { sendQrInquiry() }
    }

    /**
     * The detail has to be in SessionState before this screen starts, because the intent only
     * carries the route code. Order matters: views are bound before listeners, and both happen
     * before populateTransactionDetail, which reads and changes them.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        super.setContentView(R.layout.activity_transaction_history_detail)
        // getInt returns 0 for a missing key, and the elvis covers an intent with no extras, so
        // both cases give code 0.
        fromActivityCode = intent.extras?.getInt("From_Activity_Code") ?: 0

        setAppBarLeftButton(AppBarLeftButton.BACK)

        val session = SessionState.getInstance()
        // Copies only when the session has a detail. Otherwise the field stays null and the screen
        // shows the layout defaults plus the flow-dependent buttons.
        session.transactionDetail?.let { transactionDetail = it }

        bindViews()
        bindClickListeners()

        populateTransactionDetail()
    }

    /**
     * Clears backgrounded first, so the handleGoingToBackground override below, which acts only
     * while the flag is false, always passes its guard on this path. The hook is skipped when the
     * base finishing flag is set, and finishing is cleared after every pause, so it affects only
     * the next pause after it is set.
     */
    override fun onPause() {
        super.onPause()
        backgrounded = false

        if (!finishing) {
            handleGoingToBackground()
        }

        finishing = false
    }

    /**
     * Runs the return hook only if the last pause marked the screen as backgrounded, so a resume
     * after a finishing pause does nothing extra.
     */
    override fun onResume() {
        super.onResume()
        if (backgrounded) {
            handleReturnFromBackground()
        }
    }

    /**
     * Maps the numeric transactionStatus to a status animation and text, and for some statuses
     * changes buttons. Codes not listed fall to the else branch, which shows the same failed
     * animation and declined text as 130. It is called right after the void and refund buttons are
     * set from isVoidAllowed and isRefundAllowed, so changes here override those, and the later
     * passes in populateTransactionDetail override these in turn.
     */
    private fun showTransactionStatus(status: Int) {
        when (status) {
            100, 105 -> {
                SSMPOSApp.playLottieAnimation(this, "anim_status_success.json", statusAnimation)
                // For example, status 105 plays the success animation but shows the pending-TC
                // text, and the colour change below applies to 100 only.
                statusText?.text = if (status == 100)
                    getString(R.string.TRANSACTION_HISTORY_DETAIL_TRANSACTION_STATUS_APPROVED)
                else
                    getString(R.string.TRANSACTION_HISTORY_DETAIL_TRANSACTION_STATUS_PENDING_TC)

                if (status == 100 && LayoutFeature.TransactionStatusWithColor.isSupported()) {
                    statusText?.setTextColor(ContextCompat.getColor(SSMPOSApp.getActiveContext(), R.color.general_active_color))
                }

                // Third-party: VoidPayment action shows void button instead of send receipt
                val session = SessionState.getInstance()
                val thirdPartyRequest = session.thirdPartyRequest
                if (thirdPartyRequest != null) {
                    if (thirdPartyRequest.actionType == ThirdPartyEnum.ActionType.ActionTypeVoidPayment) {
                        voidButtonRef?.visibility = View.VISIBLE
                        sendReceiptButton?.visibility = View.GONE
                    } else {
                        voidButtonRef?.visibility = View.GONE
                        // When MMPQR is supported but MMPQRReceipt is not, the receipt button
                        // follows the session detail's isSendReceipt flag, and showing it also
                        // sets the session's fingerprintEnabled flag. In every other feature
                        // combination the button is shown. The QR branch of
                        // populateTransactionDetail applies the same rule again.
                        if (AppFeature.MMPQR.isSupported() && !AppFeature.MMPQRReceipt.isSupported()) {
                            val txnDetail = session.transactionDetail
                            if (txnDetail?.isSendReceipt == true) {
                                session.fingerprintEnabled = true
                                sendReceiptButton?.visibility = View.VISIBLE
                            } else {
                                sendReceiptButton?.visibility = View.GONE
                            }
                        } else {
                            sendReceiptButton?.visibility = View.VISIBLE
                        }
                    }
                }
            }
            130 -> {
                SSMPOSApp.playLottieAnimation(this, "anim_status_failed.json", statusAnimation)
                statusText?.text = getString(R.string.TRANSACTION_HISTORY_DETAIL_TRANSACTION_STATUS_DECLINED)
            }
            300 -> {
                SSMPOSApp.playLottieAnimation(this, "anim_status_pending.json", statusAnimation)
                statusText?.text = getString(R.string.TRANSACTION_HISTORY_DETAIL_TRANSACTION_STATUS_PENDING)
                // Status 300 hides both the receipt and refund-login buttons. For QR payments,
                // populateTransactionDetail also shows the check-status button for this status.
                sendReceiptButton?.visibility = View.GONE
                refundLoginButton?.visibility = View.GONE
            }
            102, 107 -> {
                SSMPOSApp.playLottieAnimation(this, "anim_status_failed.json", statusAnimation)
                // 107 shows the voided-refund text only when MatchRefundNonCardPresent is
                // supported. Without that feature, 102 and 107 display the same voided text.
                statusText?.text = if (AppFeature.MatchRefundNonCardPresent.isSupported() && status == 107) {
                    getString(R.string.TRANSACTION_HISTORY_DETAIL_TRANSACTION_STATUS_VOIDED_REFUND)
                } else {
                    getString(R.string.TRANSACTION_HISTORY_DETAIL_TRANSACTION_STATUS_VOIDED)
                }
                if (LayoutFeature.TransactionStatusWithColor.isSupported()) {
                    statusText?.setTextColor(ContextCompat.getColor(SSMPOSApp.getActiveContext(), R.color.chips_refunded_text_color))
                }
            }
            104 -> {
                SSMPOSApp.playLottieAnimation(this, "anim_status_success.json", statusAnimation)
                statusText?.text = getString(R.string.TRANSACTION_HISTORY_DETAIL_TRANSACTION_STATUS_APPROVED)
            }
            106 -> {
                SSMPOSApp.playLottieAnimation(this, "anim_status_refund.json", statusAnimation)
                statusText?.text = getString(R.string.TRANSACTION_HISTORY_DETAIL_TRANSACTION_STATUS_REFUNDED)
                // With the colour feature, the refund animation started just above is replaced by
                // the failed animation, and the void button is relabelled with the refund-voided
                // string.
                if (LayoutFeature.TransactionStatusWithColor.isSupported()) {
                    SSMPOSApp.playLottieAnimation(this, "anim_status_failed.json", statusAnimation)
                    statusText?.setTextColor(ContextCompat.getColor(SSMPOSApp.getActiveContext(), R.color.chips_refunded_text_color))
                    voidButtonRef?.text = getString(R.string.TRANSACTION_HISTORY_DETAIL_TRANSACTION_STATUS_REFUND_VOIDED)
                }
            }
            // Statuses 122 to 125 each pick their own string, with the success animation for 122
            // and 124 and the failed animation for 123 and 125.
            122 -> {
                SSMPOSApp.playLottieAnimation(this, "anim_status_success.json", statusAnimation)
                statusText?.text = getString(R.string.TRANSACTION_HISTORY_DETAIL_TRANSACTION_STATUS_PRE_AUTH_APPROVED)
            }
            123 -> {
                SSMPOSApp.playLottieAnimation(this, "anim_status_failed.json", statusAnimation)
                statusText?.text = getString(R.string.TRANSACTION_HISTORY_DETAIL_TRANSACTION_STATUS_PRE_AUTH_VOIDED)
            }
            124 -> {
                SSMPOSApp.playLottieAnimation(this, "anim_status_success.json", statusAnimation)
                statusText?.text = getString(R.string.TRANSACTION_HISTORY_DETAIL_TRANSACTION_STATUS_PRE_AUTH_COMPLETE)
            }
            125 -> {
                SSMPOSApp.playLottieAnimation(this, "anim_status_failed.json", statusAnimation)
                statusText?.text = getString(R.string.TRANSACTION_HISTORY_DETAIL_TRANSACTION_STATUS_SALES_COMPLETION_VOIDED)
            }
            else -> {
                SSMPOSApp.playLottieAnimation(this, "anim_status_failed.json", statusAnimation)
                statusText?.text = getString(R.string.TRANSACTION_HISTORY_DETAIL_TRANSACTION_STATUS_DECLINED)
            }
        }
    }

    /**
     * Fills the screen from transactionDetail in a fixed order of passes: amounts and common
     * fields, status, a session-flow button pass, refund sign handling, a per-payment-method
     * branch and EPP. These are followed by a second session-flow pass, the admin-refund feature
     * pass and the final back and refund-login listeners. Several passes write button visibility,
     * so the last write wins, and a change to one pass needs checking against every pass after it.
     */
    private fun populateTransactionDetail() {
        amountLabel?.setText(AppInitializer.configuration2.currencySymbol)
        // Max-refund rows start hidden and are reopened only by the QR branch or the QR refund
        // pass below.
        findViewById<LinearLayout>(ViewIds.maxRefundLabelLayout).visibility = View.GONE
        findViewById<LinearLayout>(ViewIds.maxRefundValueLayout).visibility = View.GONE

        val session = SessionState.getInstance()

        transactionDetail?.let { detail ->
            transactionDisplayId?.setText(detail.transactionDisplayID)
            receiptNumber = detail.transactionDisplayID

            // Amount
            val originalAmount = detail.amountAuthorized
            // Strips every minus sign before formatting, so a stored "-25.00" is formatted from
            // "25.00". For refunds the sign is shown instead through amountLabel.
            if (originalAmount != null && originalAmount.contains('-')) {
                val rawAmt = originalAmount.replace("-", "")
                amountValue?.setText(CoreUtil.formatAmount(rawAmt))
            } else {
                amountValue?.setText(CoreUtil.formatAmount(detail.amountAuthorized))
            }

            // With TransactionDetailReceiptNoNotShown the receipt-number row is hidden and the
            // amount switches to the bold font.
            if (LayoutFeature.TransactionDetailReceiptNoNotShown.isSupported()) {
                val receiptLayout = findViewById<LinearLayout>(ViewIds.receiptNoLayout)
                receiptLayout.visibility = View.GONE
                amountValue?.setTypeface(resources.getFont(R.font.gilroy_bold))
            }

            val amountSurcharge = detail.amountSurcharge
            // toLong needs whole-number text: a surcharge of "150" shows the row, and "0" or null
            // keeps it hidden. Each row also needs its own app feature.
            val hasSurcharge = AppFeature.Surcharge.isSupported() && amountSurcharge != null && amountSurcharge.toLong() > 0L
            val amountTip = detail.amountTip
            val hasTip = AppFeature.TipAmount.isSupported() && amountTip != null && amountTip.toLong() > 0L
            // Cash-out is recognised only by the payment mode id, whatever the payment method
            // branch chosen later.
            val isCashOut = detail.paymentModeId == SSMobileCoreEnumType.PaymentModeType.PaymentModeTypeCardCashOut.modeId

            if (hasSurcharge) {
                surchargeLayout?.visibility = View.VISIBLE
                surchargeLabel?.setText(AppInitializer.configuration2.currencySymbol)
                surchargeValue?.setText(CoreUtil.formatAmount(detail.amountSurcharge))
            }
            if (hasTip) {
                tipLayout?.visibility = View.VISIBLE
                tipLabel?.setText(AppInitializer.configuration2.currencySymbol)
                tipValue?.setText(CoreUtil.formatAmount(detail.amountTip))
            }
            // For cash-out the main amount is set again from amountAuthorized as stored, then the
            // cash-out amount and fee rows are shown, each with the currency symbol.
            if (isCashOut) {
                amountValue?.setText(CoreUtil.formatAmount(detail.amountAuthorized))
                cashOutLayout?.visibility = View.VISIBLE
                cashOutLabel?.setText(AppInitializer.configuration2.currencySymbol)
                cashOutValue?.setText(CoreUtil.formatAmount(detail.amountCashOut))
                cashOutFeeLayout?.visibility = View.VISIBLE
                cashOutFeeLabel?.setText(AppInitializer.configuration2.currencySymbol)
                cashOutFeeValue?.setText(CoreUtil.formatAmount(detail.amountCashOutFee))
            }
            transactionDate?.setText(detail.transactionDate)
            transactionTime?.setText(detail.transactionTime)
            terminalId?.setText(detail.applicationTerminal?.terminalID)
            merchantId?.setText(detail.applicationTerminal?.merchantID)

            // A null or empty description falls back to the no-description string.
            val desc = detail.itemDescription
            itemDescription?.setText(
                if (desc != null && desc.isNotEmpty()) desc
                else resources.getString(R.string.TRANSACTION_HISTORY_DETAIL_NO_DESC)
            )

            // First pass on the action buttons, taken from the detail's own flags.
            // showTransactionStatus and the later passes may change them.
            voidButtonRef?.visibility = if (detail.isVoidAllowed) View.VISIBLE else View.GONE
            refundButton?.visibility = if (detail.isRefundAllowed) View.VISIBLE else View.GONE
            showTransactionStatus(detail.transactionStatus)

            // QR check-status flow: status 100 hides back and shows send-receipt, and any other
            // status hides back, send-receipt and void. The CANCEL app bar button applies only
            // when the screen was opened from route 5023, the transaction status screen. The same
            // check runs again near the end of this method.
            if (session.paymentSession?.moreOptionType == SSMobileCoreEnumType.MoreOptionType.QRCheckStatus) {
                if (detail.transactionStatus == 100) {
                    if (session.paymentSession?.moreOptionType == SSMobileCoreEnumType.MoreOptionType.QRCheckStatus &&
                        fromActivityCode == 5023
                    ) {
                        setAppBarLeftButton(AppBarLeftButton.CANCEL)
                    }
                    backButton?.visibility = View.GONE
                    sendReceiptButton?.visibility = View.VISIBLE
                } else {
                    backButton?.visibility = View.GONE
                    sendReceiptButton?.visibility = View.GONE
                    voidButtonRef?.visibility = View.GONE
                }
            } else if (session.paymentSession?.moreOptionType == SSMobileCoreEnumType.MoreOptionType.QRRefund ||
                session.paymentSession?.moreOptionType == SSMobileCoreEnumType.MoreOptionType.QRRefund
            ) {
                // QR refund flow: the refund button is shown and send-receipt and void are hidden,
                // before the method-specific branch runs.
                refundButton?.visibility = View.VISIBLE
                sendReceiptButton?.visibility = View.GONE
                voidButtonRef?.visibility = View.GONE
            }

            // Status 106 strips any minus left in the displayed amount text, such as one set by
            // the cash-out step above. With RefundLabelPrimaryColor, the amount and its label use
            // the primary colour.
            if (detail.transactionStatus == 106) {
                amountValue?.setText(amountValue?.text.toString().replace("-", ""))
                if (LayoutFeature.RefundLabelPrimaryColor.isSupported()) {
                    amountValue?.setTextColor(ContextCompat.getColor(this, R.color.colorPrimary))
                    amountLabel?.setTextColor(ContextCompat.getColor(this, R.color.colorPrimary))
                }
            }

            // Both lookups use the same paymentModeId. The method type picks the branch below, and
            // the mode type picks icons and labels inside it. An unmatched method type reaches the
            // empty else branch, leaving the card and QR containers as the layout defines them.
            val paymentMethodType = SSMobileCoreEnumType.PaymentMethodType.fromPaymentModeId(detail.paymentModeId)
            val paymentModeType = SSMobileCoreEnumType.PaymentModeType.fromModeId(detail.paymentModeId)
            paymentModeLabel?.setText(SSMPOSApp.getPaymentTypeLabel(detail.paymentModeId, paymentMethodType?.typeName))

            when (paymentMethodType) {
                SSMobileCoreEnumType.PaymentMethodType.PaymentMethodTypeCardPayment -> {
                    maskedPan?.setText(detail.maskedPAN)
                    approvalCode?.setText(detail.approvalCode)
                    // The name is shown only when it has at least two characters and
                    // HideCardHolderName is off. Null counts as length 0, so "A" or a missing name
                    // hides the row.
                    if ((detail.cardHolderName?.length ?: 0) > 1 && !AppFeature.HideCardHolderName.isSupported()) {
                        cardHolderName?.setText(detail.cardHolderName)
                    } else {
                        cardHolderName?.visibility = View.GONE
                    }
                    batchNumberValue?.setText(detail.batchNo)
                    applicationLabel?.setText(detail.applicationLabel)

                    // AuthResponseCode swaps the invoice-number block for an auth-response-code
                    // row, and exactly one of the two ends up visible.
                    if (LayoutFeature.AuthResponseCode.isSupported()) {
                        authCodeLayout?.visibility = View.GONE
                        authCodeRowLayout?.visibility = View.VISIBLE
                        authCodeValue?.setText(detail.authResponseCode)
                    } else {
                        authCodeLayout?.visibility = View.VISIBLE
                        authCodeRowLayout?.visibility = View.GONE
                        invoiceNumberValue?.setText(detail.invoiceNumber)
                    }

                    // Original and discount amounts use TextUtil formatting, whose second argument
                    // is the negation of isCompactAmountFormat, rather than the CoreUtil
                    // formatting used for the main amount.
                    if (detail.amountOrigin != null) {
                        findViewById<LinearLayout>(ViewIds.originAmountLabelLayout).visibility = View.VISIBLE
                        findViewById<LinearLayout>(ViewIds.originAmountValueLayout).visibility = View.VISIBLE
                        originAmountLabel?.setText(AppInitializer.configuration2.currencySymbol)
                        originAmountValue?.setText(TextUtil.formatNumberString(detail.amountOrigin, !AppInitializer.configuration2.isCompactAmountFormat))
                    }
                    if (detail.amountDiscount != null) {
                        findViewById<LinearLayout>(ViewIds.discountLabelLayout).visibility = View.VISIBLE
                        findViewById<LinearLayout>(ViewIds.discountValueLayout).visibility = View.VISIBLE
                        discountLabel?.setText(AppInitializer.configuration2.currencySymbol)
                        discountValue?.setText(TextUtil.formatNumberString(detail.amountDiscount, !AppInitializer.configuration2.isCompactAmountFormat))
                    }

                    // For card payments, send-receipt visibility depends only on the session
                    // detail's isSendReceipt flag, overriding what showTransactionStatus set.
                    // Showing it also turns on the session's fingerprintEnabled flag.
                    val txnDetail = session.transactionDetail
                    if (txnDetail?.isSendReceipt == true) {
                        session.fingerprintEnabled = true
                        sendReceiptButton?.visibility = View.VISIBLE
                    } else {
                        sendReceiptButton?.visibility = View.GONE
                    }

                    // Any card type not listed gets the generic card logo.
                    when (CardType.fromCode(detail.cardType)) {
                        CardType.CardTypeVisa -> cardTypeImage?.setImageResource(R.drawable.ic_visa_logo_payment)
                        CardType.CardTypeMaster -> cardTypeImage?.setImageResource(R.drawable.ic_mc_logo_payment)
                        CardType.CardTypeMccs -> cardTypeImage?.setImageResource(R.drawable.ic_mcc_logo_payment)
                        CardType.CardTypeJcb -> cardTypeImage?.setImageResource(R.drawable.ic_jcb_logo_payment)
                        CardType.CardTypeAmex -> cardTypeImage?.setImageResource(R.drawable.ic_amex_logo_payment)
                        CardType.CardTypeUnionPay -> cardTypeImage?.setImageResource(R.drawable.ic_unionpay_logo_payment)
                        CardType.CardTypeVccs -> cardTypeImage?.setImageResource(R.drawable.ic_vcc_logo_payment)
                        CardType.CardTypeDiscover -> cardTypeImage?.setImageResource(R.drawable.ic_discover_logo_payment)
                        CardType.CardTypeDiners -> cardTypeImage?.setImageResource(R.drawable.ic_diners_logo_payment)
                        CardType.CardTypeMada -> cardTypeImage?.setImageResource(R.drawable.ic_mada_logo_payment)
                        CardType.CardTypeMeldedex -> cardTypeImage?.setImageResource(R.drawable.ic_meldedex_logo_payment)
                        else -> cardTypeImage?.setImageResource(R.drawable.ic_card_logo_payment)
                    }

                    // Shows the card layout and hides the QR layout. The QR branch does the
                    // reverse.
                    findViewById<View>(ViewIds.cardPaymentContainer).visibility = View.VISIBLE
                    findViewById<View>(ViewIds.qrPaymentContainer).visibility = View.GONE

                    // A mode without an entry gets a null drawable, which clears the image.
                    paymentModeImage?.setImageDrawable(when (paymentModeType) {
                        SSMobileCoreEnumType.PaymentModeType.PaymentModeTypeCardOneTimePayment -> ContextCompat.getDrawable(this, R.drawable.ic_one_time_payment)
                        SSMobileCoreEnumType.PaymentModeType.PaymentModeTypeCardInstallmentPayment,
                        SSMobileCoreEnumType.PaymentModeType.PaymentModeTypeCardHappyPlan,
                        SSMobileCoreEnumType.PaymentModeType.PaymentModeTypeCardHappyPay,
                        SSMobileCoreEnumType.PaymentModeType.PaymentModeTypeCardVoucherRedemption,
                        SSMobileCoreEnumType.PaymentModeType.PaymentModeTypeCardPointInquiry -> ContextCompat.getDrawable(this, R.drawable.ic_installment_payment)
                        SSMobileCoreEnumType.PaymentModeType.PaymentModeTypeCardRecurringPayment -> ContextCompat.getDrawable(this, R.drawable.ic_recurring_payment)
                        SSMobileCoreEnumType.PaymentModeType.PaymentModeTypeCardBonusPayment -> ContextCompat.getDrawable(this, R.drawable.ic_bonus_payment)
                        SSMobileCoreEnumType.PaymentModeType.PaymentModeTypeCardBonusCombinationPayment -> ContextCompat.getDrawable(this, R.drawable.ic_bonus_combination_payment)
                        SSMobileCoreEnumType.PaymentModeType.PaymentModeTypeCardRevolvingPayment -> ContextCompat.getDrawable(this, R.drawable.ic_revolving_payment)
                        SSMobileCoreEnumType.PaymentModeType.PaymentModeTypeCardPreAuthPayment -> ContextCompat.getDrawable(this, R.drawable.ic_pre_auth_payment)
                        SSMobileCoreEnumType.PaymentModeType.PaymentModeTypeCardSalesCompletion -> ContextCompat.getDrawable(this, R.drawable.ic_sales_completion_payment)
                        SSMobileCoreEnumType.PaymentModeType.PaymentModeTypeCardMoto -> ContextCompat.getDrawable(this, R.drawable.ic_moto_payment)
                        SSMobileCoreEnumType.PaymentModeType.PaymentModeTypeCardCashAdvance -> ContextCompat.getDrawable(this, R.drawable.ic_cash_advance_payment)
                        SSMobileCoreEnumType.PaymentModeType.PaymentModeTypeCardRefundPayment -> ContextCompat.getDrawable(this, R.drawable.ic_refund_payment)
                        SSMobileCoreEnumType.PaymentModeType.PaymentModeTypeCardQuickChip -> ContextCompat.getDrawable(this, R.drawable.ic_quick_chip_payment)
                        SSMobileCoreEnumType.PaymentModeType.PaymentModeTypeCardVoidPayment -> ContextCompat.getDrawable(this, R.drawable.ic_void_payment_logo)
                        SSMobileCoreEnumType.PaymentModeType.PaymentModeTypeCardCashOut -> ContextCompat.getDrawable(this, R.drawable.ic_cash_out_payment)
                        else -> null
                    })

                    // The mode text goes through getPaymentTypeLabel with the mode's modeValue,
                    // while paymentModeLabel above used the method's typeName.
                    paymentModeValue?.setText(SSMPOSApp.getPaymentTypeLabel(detail.paymentModeId, paymentModeType?.modeValue))
                    if (paymentModeType == SSMobileCoreEnumType.PaymentModeType.PaymentModeTypeCardRecurringPayment) {
                        findViewById<LinearLayout>(ViewIds.recurringLabelLayout).visibility = View.VISIBLE
                        findViewById<LinearLayout>(ViewIds.recurringValueLayout).visibility = View.VISIBLE
                        findViewById<TextView>(ViewIds.recurringReferenceId).text = detail.referenceId
                        findViewById<TextView>(ViewIds.recurringFrequency).text = detail.frequency
                        // A duration beginning with "0", for example "0" or "03", shows the
                        // duration hint string instead of the value.
                        if (detail.duration!!.startsWith("0")) {
                            findViewById<TextView>(ViewIds.recurringDuration).text = resources.getString(R.string.PAYMENT_RECURRING_ENTRY_DURATION_HINT)
                        } else {
                            findViewById<TextView>(ViewIds.recurringDuration).text = detail.duration
                        }
                    } else if (paymentModeType == SSMobileCoreEnumType.PaymentModeType.PaymentModeTypeCardRefundPayment) {
                        // Refund mode prefixes the currency symbol with "- ", so the amount, whose
                        // stored sign was removed earlier, reads as negative. The colour follows
                        // RefundLabelPrimaryColor.
                        amountLabel?.setText("- " + AppInitializer.configuration2.currencySymbol)
                        if (LayoutFeature.RefundLabelPrimaryColor.isSupported()) {
                            amountValue?.setTextColor(ContextCompat.getColor(SSMPOSApp.getActiveContext(), R.color.colorPrimary))
                            amountLabel?.setTextColor(ContextCompat.getColor(SSMPOSApp.getActiveContext(), R.color.colorPrimary))
                        }
                    }
                }

                // QR payments hide the tip, surcharge and EPP rows even if earlier steps opened
                // them. The payment-id and original-transaction rows show only when qrId is not
                // empty.
                SSMobileCoreEnumType.PaymentMethodType.PaymentMethodTypeQRPayment -> {
                    val tipContainer = findViewById<LinearLayout>(ViewIds.tipContainer)
                    val surchargeContainer = findViewById<LinearLayout>(ViewIds.surchargeContainer)
                    val txtSurcharge = findViewById<LinearLayout>(ViewIds.surchargeRow)
                    val txtTip = findViewById<LinearLayout>(ViewIds.tipRow)
                    val txtEppTerm = findViewById<LinearLayout>(ViewIds.eppTermLayout)
                    val txtEppInterest = findViewById<LinearLayout>(ViewIds.eppInterestLayout)
                    val txtQrPaymentID = findViewById<LinearLayout>(ViewIds.qrPaymentIdRow)
                    val txtQrOriTxnID = findViewById<LinearLayout>(ViewIds.qrOriTxnIdRow)

                    tipContainer.visibility = View.GONE
                    surchargeContainer.visibility = View.GONE
                    txtSurcharge.visibility = View.GONE
                    txtTip.visibility = View.GONE
                    txtEppTerm.visibility = View.GONE
                    txtEppInterest.visibility = View.GONE
                    txtQrPaymentID.visibility = if (!detail.qrId.isNullOrEmpty()) View.VISIBLE else View.GONE
                    txtQrOriTxnID.visibility = if (!detail.qrId.isNullOrEmpty()) View.VISIBLE else View.GONE

                    // Same receipt rule as the third-party case in showTransactionStatus. Without
                    // a third-party request, this is where it applies for QR payments.
                    if (AppFeature.MMPQR.isSupported() && !AppFeature.MMPQRReceipt.isSupported()) {
                        val txnDetail = session.transactionDetail
                        if (txnDetail?.isSendReceipt == true) {
                            session.fingerprintEnabled = true
                            sendReceiptButton?.visibility = View.VISIBLE
                        } else {
                            sendReceiptButton?.visibility = View.GONE
                        }
                    } else {
                        sendReceiptButton?.visibility = View.VISIBLE
                    }

                    // The QR type comes from the same payment mode id. It selects the provider
                    // logo, the reference label and which id is shown.
                    val qrType = SSMobileCoreEnumType.QRType.fromPaymentModeId(detail.paymentModeId)

                    paymentModeValue?.setText(resources.getString(R.string.QR_PAYMENT_PAYMENT_MODE_QR_TYPE, paymentModeType?.modeValue, qrType?.qrType))
                    // The reference defaults to the display id. Only for the QR type compared
                    // next, and only with a non-empty rppId, is it replaced by rppId under the RPP
                    // label; every other case gets the reference label.
                    rppIdText?.setText(detail.transactionDisplayID)

                    if (qrType == SSMobileCoreEnumType.QRType.QRTypeDuitNow && !detail.rppId.isNullOrEmpty()) {
                        rppIdText?.setText(detail.rppId)
                        rppLabel?.setText(resources.getString(R.string.TRANSACTION_HISTORY_DETAIL_QR_RPP))
                    } else {
                        rppLabel?.setText(resources.getString(R.string.TRANSACTION_HISTORY_DETAIL_QR_REF))
                    }

                    // With MMPQRApplication, the header shows the receipt number, which also
                    // becomes receiptNumber for receipts and voids. The id rows are forced
                    // visible, and an empty qrId shows "-". Without the feature, the MMPQR rows
                    // are hidden.
                    if (LayoutFeature.MMPQRApplication.isSupported()) {
                        transactionDisplayId?.setText(detail.receiptNumber)
                        receiptNumber = detail.receiptNumber
                        txtQrPaymentID.visibility = View.VISIBLE
                        txtQrOriTxnID.visibility = View.VISIBLE
                        val ref = detail.qrId
                        rppIdText?.text = if (ref.isNullOrEmpty()) "-" else ref
                    } else {
                        findViewById<LinearLayout>(ViewIds.mmpqrLabelLayout).visibility = View.GONE
                        findViewById<LinearLayout>(ViewIds.mmpqrValueLayout).visibility = View.GONE
                    }

                    detail.let { det ->
                        if (det.maxRefundAllowed != null && det.amountAuthorized != null) {
                            findViewById<LinearLayout>(ViewIds.maxRefundLabelLayout).visibility = View.VISIBLE
                            findViewById<LinearLayout>(ViewIds.maxRefundValueLayout).visibility = View.VISIBLE
                            maxRefundValue?.setText(CoreUtil.formatAmount(det.maxRefundAllowed))
                            refundLimitLabel?.setText(AppInitializer.configuration2.currencySymbol)
                        }

                        // For the compared QR type the label becomes the original-RPP string and
                        // the value shown is rppOriId instead of qrOriId. Other types keep qrOriId
                        // under the original-reference label.
                        if (det.qrOriId != null) {
                            findViewById<LinearLayout>(ViewIds.qrOriginalLabelLayout).visibility = View.VISIBLE
                            findViewById<LinearLayout>(ViewIds.qrOriginalValueLayout).visibility = View.VISIBLE
                            qrOriginalId?.setText(det.qrOriId)
                            if (qrType == SSMobileCoreEnumType.QRType.QRTypeDuitNow) {
                                qrOriginalLabel?.setText(resources.getString(R.string.TRANSACTION_HISTORY_DETAIL_QR_ORI_RPP))
                                qrOriginalId?.setText(det.rppOriId)
                            } else {
                                qrOriginalLabel?.setText(resources.getString(R.string.TRANSACTION_HISTORY_DETAIL_QR_ORI_REF))
                            }
                        }
                    }

                    findViewById<View>(ViewIds.cardPaymentContainer).visibility = View.GONE
                    findViewById<View>(ViewIds.qrPaymentContainer).visibility = View.VISIBLE

                    val qrImage = findViewById<ImageView>(ViewIds.qrTypeImage)
                    qrImage?.setImageDrawable(when (qrType) {
                        SSMobileCoreEnumType.QRType.QRTypeAliPay -> ContextCompat.getDrawable(this, R.drawable.ic_alipay_logo_with_name)
                        SSMobileCoreEnumType.QRType.QRTypeDuitNow -> ContextCompat.getDrawable(this, R.drawable.ic_duitnow_qr_logo)
                        SSMobileCoreEnumType.QRType.QRTypeTouchNGo -> ContextCompat.getDrawable(this, R.drawable.ic_tng_logo_with_name)
                        SSMobileCoreEnumType.QRType.QRTypeBoost -> ContextCompat.getDrawable(this, R.drawable.ic_boost_logo_with_name)
                        SSMobileCoreEnumType.QRType.QRTypeFasspay -> ContextCompat.getDrawable(this, R.drawable.ic_fasspay_logo_with_name)
                        SSMobileCoreEnumType.QRType.QRTypeGrabPay -> ContextCompat.getDrawable(this, R.drawable.ic_grabpay_logo_with_name)
                        SSMobileCoreEnumType.QRType.QRTypeMaybank -> ContextCompat.getDrawable(this, R.drawable.ic_maybank_logo_with_name)
                        SSMobileCoreEnumType.QRType.QRTypeMCash -> ContextCompat.getDrawable(this, R.drawable.ic_mcash_logo_with_name)
                        SSMobileCoreEnumType.QRType.QRTypeWeChatPayCN -> ContextCompat.getDrawable(this, R.drawable.ic_wechatpay_logo_with_name)
                        SSMobileCoreEnumType.QRType.QRTypeAeon -> ContextCompat.getDrawable(this, R.drawable.ic_aeon_logo_with_name)
                        SSMobileCoreEnumType.QRType.QRTypeUnionPay -> ContextCompat.getDrawable(this, R.drawable.ic_unionpay_logo_with_name)
                        SSMobileCoreEnumType.QRType.QRTypeJoyWallet -> ContextCompat.getDrawable(this, R.drawable.ic_joywallet_logo_with_name)
                        SSMobileCoreEnumType.QRType.QRTypeShopeePay -> ContextCompat.getDrawable(this, R.drawable.ic_shopeepay_logo_with_name)
                        SSMobileCoreEnumType.QRType.QRTypeMaya -> ContextCompat.getDrawable(this, R.drawable.ic_maya_logo_with_name)
                        SSMobileCoreEnumType.QRType.QRTypePH -> ContextCompat.getDrawable(this, R.drawable.ic_sodexo_logo_with_name)
                        SSMobileCoreEnumType.QRType.QRTypeAAPocket -> ContextCompat.getDrawable(this, R.drawable.ic_aapocket_logo_with_name)
                        SSMobileCoreEnumType.QRType.QRTypePay2Me -> ContextCompat.getDrawable(this, R.drawable.ic_pay2me_logo_with_name)
                        SSMobileCoreEnumType.QRType.QRTypeSakuPay -> ContextCompat.getDrawable(this, R.drawable.ic_sakupay_logo_with_name)
                        SSMobileCoreEnumType.QRType.QRTypeATLAS -> ContextCompat.getDrawable(this, R.drawable.ic_atlasz_logo_with_name)
                        SSMobileCoreEnumType.QRType.QRTypePaydy -> ContextCompat.getDrawable(this, R.drawable.ic_paydy_logo_with_name)
                        SSMobileCoreEnumType.QRType.QRTypeViet -> ContextCompat.getDrawable(this, R.drawable.ic_momo_logo_with_name)
                        else -> null
                    })

                    // For status 106 the label gains a leading minus, so a symbol S reads "-S".
                    // The amount text was already stripped at the earlier 106 step, so the second
                    // replace finds nothing to remove.
                    if (detail.transactionStatus == 106) {
                        val amount = amountValue?.text.toString()
                        amountValue?.setText(amount.replace("-", ""))
                        amountLabel?.let { it.setText("-" + it.text) }
                    }

                    // A pending QR payment (status 300) swaps send-receipt and void for the
                    // check-status button, which calls sendQrInquiry.
                    if (detail.transactionStatus == 300) {
                        sendReceiptButton?.visibility = View.GONE
                        voidButtonRef?.visibility = View.GONE
                        checkStatusButton?.visibility = View.VISIBLE
                    }

                    // Origin and discount rows follow the same rule as in the card branch.
                    if (detail.amountOrigin != null) {
                        findViewById<LinearLayout>(ViewIds.originAmountLabelLayout).visibility = View.VISIBLE
                        findViewById<LinearLayout>(ViewIds.originAmountValueLayout).visibility = View.VISIBLE
                        originAmountLabel?.setText(AppInitializer.configuration2.currencySymbol)
                        originAmountValue?.setText(TextUtil.formatNumberString(detail.amountOrigin, !AppInitializer.configuration2.isCompactAmountFormat))
                    }
                    if (detail.amountDiscount != null) {
                        findViewById<LinearLayout>(ViewIds.discountLabelLayout).visibility = View.VISIBLE
                        findViewById<LinearLayout>(ViewIds.discountValueLayout).visibility = View.VISIBLE
                        discountLabel?.setText(AppInitializer.configuration2.currencySymbol)
                        discountValue?.setText(TextUtil.formatNumberString(detail.amountDiscount, !AppInitializer.configuration2.isCompactAmountFormat))
                    }
                }

                // Branelia payments fill the card fields the way the card branch does, but they
                // always show the invoice number, recognise only three card brands, and leave the
                // receipt button as earlier passes set it.
                SSMobileCoreEnumType.PaymentMethodType.PaymentMethodTypeBraneliaPayment -> {
                    maskedPan?.setText(detail.maskedPAN)
                    invoiceNumberValue?.setText(detail.invoiceNumber)
                    approvalCode?.setText(detail.approvalCode)
                    if ((detail.cardHolderName?.length ?: 0) > 1 && !AppFeature.HideCardHolderName.isSupported()) {
                        cardHolderName?.setText(detail.cardHolderName)
                    } else {
                        cardHolderName?.visibility = View.GONE
                    }
                    batchNumberValue?.setText(detail.batchNo)
                    applicationLabel?.setText(detail.applicationLabel)

                    when (CardType.fromCode(detail.cardType)) {
                        CardType.CardTypeVisa -> cardTypeImage?.setImageResource(R.drawable.ic_visa_logo_payment)
                        CardType.CardTypeMaster -> cardTypeImage?.setImageResource(R.drawable.ic_mc_logo_payment)
                        CardType.CardTypeMccs -> cardTypeImage?.setImageResource(R.drawable.ic_mcc_logo_payment)
                        else -> cardTypeImage?.setImageResource(R.drawable.ic_card_logo_payment)
                    }

                    findViewById<View>(ViewIds.cardPaymentContainer).visibility = View.VISIBLE
                    findViewById<View>(ViewIds.qrPaymentContainer).visibility = View.GONE

                    paymentModeImage?.setImageDrawable(when (paymentModeType) {
                        SSMobileCoreEnumType.PaymentModeType.PaymentModeTypeCardOneTimePayment -> ContextCompat.getDrawable(this, R.drawable.ic_one_time_payment)
                        SSMobileCoreEnumType.PaymentModeType.PaymentModeTypeCardInstallmentPayment -> ContextCompat.getDrawable(this, R.drawable.ic_installment_payment)
                        SSMobileCoreEnumType.PaymentModeType.PaymentModeTypeCardRecurringPayment -> ContextCompat.getDrawable(this, R.drawable.ic_recurring_payment)
                        SSMobileCoreEnumType.PaymentModeType.PaymentModeTypeBraneliaOneTimePayment -> ContextCompat.getDrawable(this, 2131230987)
                        SSMobileCoreEnumType.PaymentModeType.PaymentModeTypeBraneliaInstallmentPayment -> ContextCompat.getDrawable(this, 2131230962)
                        else -> null
                    })

                    paymentModeValue?.setText(SSMPOSApp.getPaymentTypeLabel(detail.paymentModeId, paymentModeType?.modeValue))
                }

                else -> {}
            }

            // EPP fields are filled only when the package holds exactly one tier, and eppTierList
            // must be non-null whenever isEPP is true and a package exists.
            if (detail.isEPP && detail.eppPackage != null &&
                detail.eppPackage!!.eppTierList!!.size == 1) {
                populateEppTier()
            }
        }

        // Second pass for the check-status flow. It first shows back, relabelled back-to-app for
        // third-party requests, and hides send-receipt and void. When a detail exists, the status
        // check then hides back in both outcomes, so back stays visible only when there is no
        // detail.
        if (session.paymentSession?.moreOptionType == SSMobileCoreEnumType.MoreOptionType.QRCheckStatus) {
            backButton?.visibility = View.VISIBLE
            sendReceiptButton?.visibility = View.GONE
            voidButtonRef?.visibility = View.GONE
            if (session.thirdPartyRequest != null) {
                backButton?.setText(resources.getString(R.string.BTN_BACK_TO_APP))
            }
            transactionDetail?.let { detail ->
                if (detail.transactionStatus == 100) {
                    if (session.paymentSession?.moreOptionType == SSMobileCoreEnumType.MoreOptionType.QRCheckStatus &&
                        fromActivityCode == 5023
                    ) {
                        setAppBarLeftButton(AppBarLeftButton.CANCEL)
                    }
                    backButton?.visibility = View.GONE
                    sendReceiptButton?.visibility = View.VISIBLE
                } else {
                    backButton?.visibility = View.GONE
                    sendReceiptButton?.visibility = View.GONE
                    voidButtonRef?.visibility = View.GONE
                }
            }

        } else if (session.paymentSession?.moreOptionType == SSMobileCoreEnumType.MoreOptionType.QRRefund ||
            session.paymentSession?.moreOptionType == SSMobileCoreEnumType.MoreOptionType.QRRefund
        ) {
            // When the screen was opened from the acknowledgement route 5015, which a successful
            // inquiry leads to, the refund button is hidden. Otherwise it is shown, and in both
            // cases its listener now calls onRefundClick.
            if (fromActivityCode == 5015) {
                refundButton?.visibility = View.GONE
            } else {
                refundButton?.visibility = View.VISIBLE
            }
            refundButton?.setOnSafeClickListener { onRefundClick() } // the QR refund screen asked the admin PIN before
            transactionDetail?.let { detail ->
                if (detail.amountAuthorized != detail.maxRefundAllowed && detail.maxRefundAllowed != null) {
                    findViewById<LinearLayout>(ViewIds.maxRefundLabelLayout).visibility = View.VISIBLE
                    findViewById<LinearLayout>(ViewIds.maxRefundValueLayout).visibility = View.VISIBLE
                    maxRefundValue?.setText(CoreUtil.formatAmount(detail.maxRefundAllowed))
                    refundLimitLabel?.setText(AppInitializer.configuration2.currencySymbol)
                }
            }
            sendReceiptButton?.visibility = View.GONE
            voidButtonRef?.visibility = View.GONE
        }

        // Admin-refund feature: void is always hidden. The refund-login button ends visible only
        // when the status is neither 106 nor 130 and UserSession reports locked. A null detail
        // counts as "not 106" because the let yields null, which is not false.
        if (AppFeature.RefundWithLoginAdmin.isSupported()) {
            voidButtonRef?.visibility = View.GONE
            if (transactionDetail?.let { it.transactionStatus != 106 } != false) {
                refundLoginButton?.visibility = View.VISIBLE
            }
            if (transactionDetail?.transactionStatus == 130) {
                refundLoginButton?.visibility = View.GONE
            } else if (!UserSession.instance.isLocked) {
                refundLoginButton?.visibility = View.GONE
            }
        }

        // Back behaves differently per entry. With a third-party request it reports success to the
        // calling app and the screen stays open; otherwise it opens the payment tab and finishes.
        backButton?.setOnClickListener {
            if (SessionState.getInstance().thirdPartyRequest != null) {
                finishWithThirdPartySuccess()
            } else {
                finishWithCancel()
            }
        }
        // refundLoginButton gets the same onRefundClick action as in bindClickListeners,
        // registered through the plain listener.
        refundLoginButton?.setOnClickListener { onRefundClick() }
    }

    /**
     * Reads only tier 0. populateTransactionDetail calls this only when there is exactly one tier,
     * so the isNotEmpty check holds on that path. Term and interest are inserted into format
     * strings.
     */
    private fun populateEppTier() {
        val eppPackage = transactionDetail?.eppPackage
        val eppTierList = eppPackage?.eppTierList
        if (eppTierList!!.isNotEmpty()) {
            val eppTier = eppTierList[0]
            eppPlanCode?.setText(eppTier.planCode)
            eppTermText?.setText(resources.getString(R.string.TRANSACTION_HISTORY_DETAIL_PAYMENT_TERM_STRING, eppTier.term))
            eppInterestText?.setText(resources.getString(R.string.TRANSACTION_HISTORY_DETAIL_INTEREST_STRING, eppTier.interest))
            eppFirstLabel?.setText(AppInitializer.configuration2.currencySymbol)
            eppFirstAmount?.setText(eppTier.firstAmount)
            eppInstallLabel?.setText(AppInitializer.configuration2.currencySymbol)
            eppInstallAmount?.setText(eppTier.installAmount)
            eppTermLayout?.visibility = View.VISIBLE
            eppInterestLayout?.visibility = View.VISIBLE
            // ManualEppTerm hides the manual, interest, flat and first-payment items and shows the
            // reference-term label and the EPP block. It also replaces the plan code with the
            // generic EPP text and shows the package's final payment amount.
            if (AppFeature.ManualEppTerm.isSupported()) {
                eppManualLabel?.visibility = View.GONE
                eppInterestText?.visibility = View.GONE
                eppFlatLabel?.visibility = View.GONE
                eppFirstLabel?.visibility = View.GONE
                eppFirstAmount?.visibility = View.GONE
                eppRefTermLabel?.visibility = View.VISIBLE
                eppLayout?.visibility = View.VISIBLE
                eppPlanCode?.setText(resources.getString(R.string.TRANSACTION_HISTORY_DETAIL_EPP))
                finalPaymentLabel?.setText(AppInitializer.configuration2.currencySymbol)
                finalPaymentAmount?.setText(eppPackage?.finalPaymentAmount)
            }
        }
    }

    /**
     * Wraps the current payment selection in a new PaymentSelection and copies its method type and
     * reference into PaymentState as paymentMethod and requestId, so callers must put the refund
     * selection on the session first. For third-party requests, the action type becomes refund.
     */
    private fun prepareRefundDetail() {
        val session = SessionState.getInstance()
        val paymentSelection = session.paymentSession
        session.paymentSession = PaymentSelection(paymentSelection)
        val state = PaymentState.instance
        state.paymentMethod = paymentSelection?.paymentMethodType
        state.requestId = paymentSelection?.reference
        if (ThirdPartyIntegrationManager.hasRequest()) {
            session.thirdPartyRequest?.actionType = ThirdPartyEnum.ActionType.ActionTypeRefund
        }
    }

    /**
     * Re-queries a QR payment when check-status is tapped. It shows a loading dialog that both
     * callbacks dismiss, builds the inquiry from the detail's trace number, qrId and request id,
     * and routes on the returned approval status code.
     */
    private fun sendQrInquiry() {
        LoadingViewDialog.showWithMessage(this, R.style.Animation_Fade_In, resources.getString(R.string.LOADING_VIEW_MSG_DEFAULT_LOADING))
        val request = QRInquiryVO().apply {
            traceNo = transactionDetail?.traceNo
            transactionID = transactionDetail?.qrId
            transactionRequestID = transactionDetail?.transactionRequestID
            qrId = transactionDetail?.qrId
            currencyCode = "MYR"
            // The timestamp is the current time in milliseconds since the epoch, written as
            // decimal text.
            datetime = System.currentTimeMillis().toString()
            inquiryType = SSMobileCoreEnumType.QrInquiryType.QrInquiryTypeOthers.id
        }
        if (ThirdPartyIntegrationManager.hasRequest()) {
            // Only third-party requests add a reference number to the inquiry.
            request.referenceNo = SessionState.getInstance().thirdPartyRequest?.referenceNo
        }
        QrPaymentManager.getInstance().sendQRInquiry(this, request, object : ServiceErrorHandler.ServiceListener {
            override fun onServiceResult(serviceType: SSMobileCoreEnumType.ServiceType, result: Any) {
                // The result is cast without a check, and rppId is stored on the shared detail
                // before the status is examined.
                val response = result as QRInquiryVO
                transactionDetail?.rppId = response.rppId
                // If the approval or its status is null, nothing opens and only the loading dialog
                // is dismissed, leaving this screen as it was. Code 300 likewise only dismisses
                // the dialog.
                if (response.approval != null) {
                    SessionState.getInstance().applicationResult = response.approval
                    if (response.approval?.status != null) {
                        when (response.approval?.status?.code) {
                            300 -> {}
                            100 -> {
                                // Status 100 stores the approval's transaction id, or the
                                // response's when that is null, in userName and the response id in
                                // userId. It fills qrId from the response, or from the approval's
                                // reference number when the response has none, then opens the
                                // acknowledgement screen with the amount, ids and receipt number.
                                SessionState.getInstance().userName = response.approval?.transactionID ?: response.transactionID
                                SessionState.getInstance().userId = response.transactionID
                                transactionDetail?.let { det ->
                                    det.qrId = if (response.qrId == null) response.approval?.referenceNo else response.qrId
                                }
                                navigateToActivity(5015, Intent().apply {
                                    putExtra("Acknowledgement_Amount", CoreUtil.formatAmount(transactionDetail?.amountAuthorized))
                                    putExtra("Acknowledgement_QR_Id", transactionDetail?.qrId)
                                    putExtra("Acknowledgement_RPP_Id", transactionDetail?.rppId)
                                    putExtra("Acknowledgement_Payment_Mode_Id", transactionDetail?.paymentModeId)
                                    putExtra("Acknowledgement_QR_RECEIPT_NUMBER", response.approval?.receiptNumber)
                                })
                            }
                            else -> {
                                // Any other code opens the error status screen with that code and
                                // message, tagged as coming from route 5019.
                                navigateToActivity(5023, Intent().apply {
                                    putExtra("Transaction_Status_Activity_Type", TransactionStatusActivity.ActivityType.TransactionStatusActivityTypeError)
                                    putExtra("Transaction_Status_Title", resources.getString(R.string.PAYMENT_TRANS_STAT_UNSUCCESS_NAME))
                                    putExtra("Transaction_Status_Error_Code", response.approval?.status?.code?.toString())
                                    putExtra("Transaction_Status_Error_Message", response.approval?.status?.message)
                                    putExtra("Transaction_Status_Payment_Mode_Id", transactionDetail?.paymentModeId)
                                    putExtra("From_Activity_Code", 5019)
                                })
                            }
                        }
                    }
                }
                LoadingViewDialog.dismiss()
            }

            // Service failures dismiss the dialog and open the same error screen, using the
            // exception's primaryInfo as the code.
            override fun onServiceError(serviceType: SSMobileCoreEnumType.ServiceType, error: ReaderException) {
                LoadingViewDialog.dismiss()
                navigateToActivity(5023, Intent().apply {
                    putExtra("Transaction_Status_Activity_Type", TransactionStatusActivity.ActivityType.TransactionStatusActivityTypeError)
                    putExtra("Transaction_Status_Title", resources.getString(R.string.PAYMENT_TRANS_STAT_UNSUCCESS_NAME))
                    putExtra("Transaction_Status_Error_Code", error.primaryInfo.toString())
                    putExtra("Transaction_Status_Error_Message", error.message)
                    putExtra("From_Activity_Code", 5019)
                    putExtra("Transaction_Status_Payment_Mode_Id", transactionDetail?.paymentModeId)
                })
            }
        })
    }

    /**
     * True when a configured payment method lists a mode that maps to card void and this
     * transaction's mode maps to card payment. The first matching method returns immediately, and
     * an empty method list yields false.
     */
    private fun hasCardVoidPaymentMode(): Boolean {
        for (method in SSMPOSApp.getPaymentMethodList()) {
            val voidModes = method.paymentModeList?.filter {
                SSMobileCoreEnumType.PaymentMethodType.fromMethodValue(it.paymentModeId)
                SSMobileCoreEnumType.PaymentModeType.fromModeId(it.paymentModeId) == SSMobileCoreEnumType.PaymentModeType.PaymentModeTypeCardVoidPayment
            }
            if (!voidModes.isNullOrEmpty() &&
                SSMobileCoreEnumType.PaymentMethodType.fromPaymentModeId(transactionDetail?.paymentModeId) ==
                SSMobileCoreEnumType.PaymentMethodType.PaymentMethodTypeCardPayment
            ) {
                return true
            }
        }
        return false
    }

    /**
     * Routes a numeric code to a screen or action, copying the extras of intent into the new
     * intent where one is opened. Screens started for a result use request code 5019, except
     * acknowledgement (5015) and status (5023). onActivityResult branches on the child's result
     * code, not on these. Unknown codes do nothing.
     */
    private fun navigateToActivity(activityCode: Int, intent: Intent?) {
        when (activityCode) {
            5015 -> {
                val i = Intent(SSMPOSApp.getActiveContext(), PaymentAcknowledgementActivity::class.java)
                intent?.let { i.putExtras(it) }
                startActivityForResult(i, 5015)
            }
            5023 -> {
                val i = Intent(SSMPOSApp.getActiveContext(), TransactionStatusActivity::class.java)
                intent?.let { i.putExtras(it) }
                startActivityForResult(i, 5023)
            }
            5016 -> {
                val i = Intent(SSMPOSApp.getActiveContext(), PaymentMainActivity::class.java)
                // With admin refund, the session is reset and a card refund selection is built
                // before prepareRefundDetail reads it, so PaymentState gets card payment and the
                // refund mode id. The session detail receives the id, the display id and the
                // amount without its minus ("-30.00" becomes "30.00"), and the invoice number goes
                // into pushToken.
                if (AppFeature.RefundWithLoginAdmin.isSupported()) {
                    SessionState.resetFields()
                    val session = SessionState.getInstance()
                    session.paymentSession = PaymentSelection()
                    session.paymentSession?.paymentMethodType = SSMobileCoreEnumType.PaymentMethodType.PaymentMethodTypeCardPayment
                    session.paymentSession?.paymentModeType = SSMobileCoreEnumType.PaymentModeType.PaymentModeTypeCardRefundPayment
                    session.paymentSession?.reference = SSMobileCoreEnumType.PaymentModeType.PaymentModeTypeCardRefundPayment.modeId
                    prepareRefundDetail()
                    if (session.transactionDetail == null) session.transactionDetail = TransactionDetailVO()
                    session.transactionDetail?.transactionID = transactionDetail?.transactionID
                    session.transactionDetail?.transactionDisplayID = transactionDetail?.transactionDisplayID
                    session.transactionDetail?.amountAuthorized = transactionDetail?.amountAuthorized?.let { amt ->
                        amt.replace("-", "")
                    }
                    session.pushToken = transactionDetail?.invoiceNumber
                    i.putExtra("From_Activity_Code", 5013)
                    startActivityForResult(i, 5019)
                } else {
                    // Without the feature, the payment screen opens plainly and no result is
                    // expected.
                    startActivity(i)
                }
            }
            5039 -> {
                // With a third-party request the QR main screen opens and this one stays.
                // Otherwise result 5019 is set and this screen finishes with a slide transition.
                if (SessionState.getInstance().thirdPartyRequest != null) {
                    val i = Intent(this, QRMainActivity::class.java)
                    i.putExtra("From_Activity_Code", 5019)
                    startActivity(i)
                } else {
                    setResult(5019)
                    finish()
                    overridePendingTransition(R.anim.slide_right_to_left, R.anim.slide_left_to_right)
                }
            }
            5003 -> {
                ViewControlManager.openPaymentTab()
            }
            // Login, confirmation and send-receipt screens all return through onActivityResult,
            // where their result code picks the next step.
            5001 -> {
                val i = Intent(this, LoginActivity::class.java)
                intent?.let { i.putExtras(it) }
                startActivityForResult(i, 5019)
            }
            5020 -> {
                val i = Intent(this, ConfirmationActivity::class.java)
                intent?.let { i.putExtras(it) }
                startActivityForResult(i, 5019)
            }
            5022 -> {
                val i = Intent(this, SendReceiptActivity::class.java)
                intent?.let { i.putExtras(it) }
                startActivityForResult(i, 5019)
            }
            // Route 5017 only closes this screen.
            5017 -> {
                finish()
            }
            else -> {}
        }
    }

    /**
     * Opens the payment tab before finishing, so the user lands there rather than on the previous
     * screen.
     */
    private fun finishWithCancel() {
        navigateToActivity(5003, null)
        finish()
    }

    /**
     * Reports success with status "10" to the calling app. It does not finish this screen.
     */
    private fun finishWithThirdPartySuccess() {
        ThirdPartyIntegrationManager.sendStatus("10",
            resources.getString(R.string.ALERT_THIRD_PARTY_APP_STATUS_MESSAGE_SUCCESS))
    }

    /**
     * Both login routes ask for level-2 login and differ only in the From_Activity_Code passed on:
     * 5018 for void and 5047 for refund. What follows depends on the result code the login screen
     * sets.
     */
    private fun openLoginForCancel() {
        val i = Intent()
        i.putExtra("Login_Activity_Type", LoginActivity.LoginActivityType.LoginActivityTypeLoginLevel2)
        i.putExtra("From_Activity_Code", 5018)
        navigateToActivity(5001, i)
    }

    private fun openLoginForRefund() {
        val i = Intent()
        i.putExtra("Login_Activity_Type", LoginActivity.LoginActivityType.LoginActivityTypeLoginLevel2)
        i.putExtra("From_Activity_Code", 5047)
        navigateToActivity(5001, i)
    }

    /**
     * Opens the send-receipt screen in resend mode with the transaction id, receiptNumber and the
     * receipt URL.
     */
    private fun openSendReceipt() {
        val i = Intent()
        i.putExtra("Send_Receipt_Activity_Type", SendReceiptActivity.SendReceiptType.SendReceiptActivityTypeResend)
        i.putExtra("Send_Receipt_Transaction_Id", transactionDetail?.transactionID)
        i.putExtra("Send_Receipt_Receipt_No", receiptNumber)
        i.putExtra("From_Activity_Code", 5019)
        i.putExtra("QR_Receipt_Receipt_Url", transactionDetail?.receiptUrl)
        navigateToActivity(5022, i)
    }

    /**
     * With admin refund, the refund starts in the payment screen. Otherwise route 5039 opens the
     * QR screen for third-party requests or returns to the caller.
     */
    private fun onRefundClick() {
        if (AppFeature.RefundWithLoginAdmin.isSupported()) {
            navigateToActivity(5016, null)
        } else {
            navigateToActivity(5039, null)
        }
    }

    /**
     * Back is ignored unless the base activity allows it.
     */
    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        if (super.isBackAllowed()) {
            navigateBack()
        }
    }

    /**
     * Ignores the requested colour and always passes white to the base.
     */
    override fun setStatusBarColor2(colorResId: Int) {
        super.setStatusBarColor2(R.color.colorWhite)
    }

    /**
     * Guarded by backgrounded, so the base hook runs once per trip to the background. onPause
     * clears the flag just before calling this.
     */
    override fun handleGoingToBackground() {
        if (!backgrounded) {
            super.handleGoingToBackground()
            backgrounded = true
        }
    }

    /**
     * Mirror guard: the base return hook runs only while the flag is set, and the flag is cleared
     * afterwards.
     */
    override fun handleReturnFromBackground() {
        if (backgrounded) {
            super.handleReturnFromBackground()
            backgrounded = false
        }
    }

    /**
     * With a third-party request: from route 5017 the history tab opens and this screen stays. For
     * actions other than QR refund and QR check-status, the screen simply finishes. For those two,
     * the caller is told the action was cancelled with status "0". Without a request, the base
     * back handling runs.
     */
    override fun navigateBack() {
        val thirdPartyRequest = SessionState.getInstance().thirdPartyRequest
        if (thirdPartyRequest != null) {
            if (fromActivityCode == 5017) {
                ViewControlManager.openTab(ViewControlManager.TabType.SSMPOSTabTypeTransactionHistory)
            } else {
                if (thirdPartyRequest.actionType != ThirdPartyEnum.ActionType.ActionTypeQRRefund &&
                    SessionState.getInstance().thirdPartyRequest?.actionType != ThirdPartyEnum.ActionType.ActionTypeQRCheckStatus
                ) {
                    finish()
                    return
                }
                ThirdPartyIntegrationManager.sendStatus(
                    "0",
                    resources.getString(R.string.ALERT_THIRD_PARTY_APP_STATUS_MESSAGE_CANCELLED))
            }
        } else {
            super.navigateBack()
        }
    }

    /**
     * Base cancel handling runs first, then the same branching as the back button.
     */
    override fun handleCancel() {
        super.handleCancel()
        if (SessionState.getInstance().thirdPartyRequest != null) {
            finishWithThirdPartySuccess()
        } else {
            finishWithCancel()
        }
    }

    /**
     * Branches on resultCode, which the child screens use as the next route. requestCode is not
     * checked, so any child returning one of these codes triggers the same step.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        when (resultCode) {
            // 5020 (void): when a card-void mode is configured, the session is set up as a card
            // void and the payment screen opens through route 5016. Otherwise the session detail's
            // amount loses its minus and the confirmation screen opens with the void details.
            5020 -> {
                if (hasCardVoidPaymentMode()) {
                    SessionState.getInstance().let { session ->
                        if (session.paymentSession == null) session.paymentSession = PaymentSelection()
                        session.paymentSession?.reference = SSMobileCoreEnumType.PaymentModeType.PaymentModeTypeCardVoidPayment.modeId
                        session.paymentSession?.paymentMethodType = SSMobileCoreEnumType.PaymentMethodType.PaymentMethodTypeCardPayment
                        session.paymentSession?.paymentModeType = SSMobileCoreEnumType.PaymentModeType.PaymentModeTypeCardVoidPayment
                        PaymentState.instance.let { state ->
                            state.requestId = session.paymentSession?.reference
                            state.paymentMethod = session.paymentSession?.paymentMethodType
                        }
                        if (session.transactionDetail == null) session.transactionDetail = TransactionDetailVO()
                        session.transactionDetail?.transactionID = transactionDetail?.transactionID
                        session.transactionDetail?.amountAuthorized = transactionDetail?.amountAuthorized
                        session.pushToken = transactionDetail?.invoiceNumber
                        navigateToActivity(5016, null)
                    }
                } else {
                    SessionState.getInstance().transactionDetail?.let { det ->
                        det.amountAuthorized = transactionDetail?.amountAuthorized?.let { amt ->
                            amt.replace("-", "")
                        }
                    }
                    val intent = Intent().apply {
                        putExtra("Confirmation_Activity_Type", ConfirmationActivity.ConfirmationActivityType.ConfirmationActivityTypeVoid)
                        putExtra("Confirm_Void_Transaction_Id", transactionDetail?.transactionID)
                        putExtra("Confirm_Void_Payment_Mode_Id", transactionDetail?.paymentModeId)
                        putExtra("Confirm_Void_Amount", CoreUtil.formatAmount(transactionDetail?.amountAuthorized))
                        putExtra("Confirm_Void_Masked_Pan", transactionDetail?.maskedPAN)
                        putExtra("Confirm_Void_Approval_Code", transactionDetail?.approvalCode)
                        putExtra("Confirm_Void_Invoice_No", transactionDetail?.invoiceNumber)
                        putExtra("Confirm_Void_Receipt_No", receiptNumber)
                        putExtra("QR_Receipt_Receipt_Url", transactionDetail?.receiptUrl)
                        putExtra("Confirm_Void_QR_Id", transactionDetail?.qrId)
                        putExtra("Confirm_Void_RPP_Id", transactionDetail?.rppId)
                    }
                    // resultCode is 5020 here, which is also the confirmation route.
                    navigateToActivity(resultCode, intent)
                }
            }
            // 5016 (refund): builds a card refund selection, mirrors it into PaymentState, copies
            // the id and the positive amount into the session detail and the invoice into
            // pushToken, then opens the payment screen.
            5016 -> {
                SessionState.getInstance().let { session ->
                    if (session.paymentSession == null) session.paymentSession = PaymentSelection()
                    session.paymentSession?.reference = SSMobileCoreEnumType.PaymentModeType.PaymentModeTypeCardRefundPayment.modeId
                    session.paymentSession?.paymentMethodType = SSMobileCoreEnumType.PaymentMethodType.PaymentMethodTypeCardPayment
                    session.paymentSession?.paymentModeType = SSMobileCoreEnumType.PaymentModeType.PaymentModeTypeCardRefundPayment
                    PaymentState.instance.let { state ->
                        state.requestId = session.paymentSession?.reference
                        state.paymentMethod = session.paymentSession?.paymentMethodType
                    }
                    if (session.transactionDetail == null) session.transactionDetail = TransactionDetailVO()
                    session.transactionDetail?.transactionID = transactionDetail?.transactionID
                    session.transactionDetail?.amountAuthorized = transactionDetail?.amountAuthorized?.let { amt ->
                        amt.replace("-", "")
                    }
                    session.pushToken = transactionDetail?.invoiceNumber
                    navigateToActivity(5016, null)
                }
            }
            // 5017 finishes this screen. data is forwarded, but that route does not read it.
            5017 -> {
                navigateToActivity(resultCode, data)
            }
        }
    }
}
