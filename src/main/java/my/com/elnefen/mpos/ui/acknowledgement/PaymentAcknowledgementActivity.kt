/*
 * Shows the result screen after a card, QR or Branelia payment, refund or void, and reports the
 * outcome through ThirdPartyIntegrationManager when a third-party request is held in SessionState.
 * onCreate binds the views, reads the intent extras, starts the auto-complete timer for
 * third-party requests, may show an error alert, then renders the details and wires the buttons.
 * That order matters: bindPaymentDetails runs after the timer and decides the final state of the
 * Done and back-to-home buttons. Most data is read from the SessionState singleton, and this
 * screen also writes to it when it fetches sales detail and clears the Branelia coupon. A
 * main-looper runnable completes the acknowledgement, the pause and resume hooks remove and
 * re-post it, and the completed flag limits completion to one run.
 */
package my.com.elnefen.mpos.ui.acknowledgement

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import app.attestation.CoreUtil
import app.auth2.ServiceErrorHandler
import app.auth2.SessionState
import app.auth2.TransactionService
import app.pelrefen.setOnSafeClickListener
import app.loadingview.LoadingViewDialog
import app.navigation.ThirdPartyIntegrationManager
import app.navigation.ViewControlManager
import app.setup.AppInitializer
import app.ui.dialog.AlertDialogManager
import app.ui.dialog.AlertDialogType
import com.baiduri.tap2pay.R
import cardreader.BaseDeviceManager
import error.ErrorType
import error.ReaderException
import my.com.elnefen.SSMobileMPOSCore.common.SSMobileCoreEnumType
import my.com.elnefen.SSMobileUIComponent.animation.SSLottieView
import my.com.elnefen.mpos.SSMPOSApp
import my.com.elnefen.mpos.common.Enums
import my.com.elnefen.mpos.model.vo.SalesHistoryDetailVO
import my.com.elnefen.mpos.ui.base.MPOSAppBaseActivity
import my.com.elnefen.mpos.ui.sendReceipt.SendReceiptActivity
import my.com.elnefen.mpos.ui.transactionHistory.TransactionHistoryDetailActivity
import java.util.concurrent.TimeUnit

/**
 * Acknowledgement page shown after a payment.
 *
 * Shows the amount, the payment method/mode summary (card approval code or QR reference)
 * and the success image or animation (`anim_acknowledgement.json`).
 *
 * For third-party integration requests the acknowledgement is completed automatically
 * once the request's `returnTimeout` expires.
 */
class PaymentAcknowledgementActivity : MPOSAppBaseActivity() {
    /**
     * View references filled by bindViews. They are nullable and always used through ?., so an id
     * missing from the layout leaves its field null and that view's updates are skipped instead of
     * throwing.
     */
    var titleText: TextView? = null
    var subtitleText: TextView? = null
    var amountText: TextView? = null
    var paymentModeIcon: ImageView? = null
    var qrIcon: ImageView? = null
    var paymentMethodLabel: TextView? = null
    var paymentModeText: TextView? = null
    var cardSection: ConstraintLayout? = null
    var referenceText: TextView? = null
    var referenceRow: ConstraintLayout? = null
    var qrIdText: TextView? = null
    var qrRefLabel: TextView? = null
    var paymentModeRow: ConstraintLayout? = null
    var qrRow: ConstraintLayout? = null
    var actionRow: ConstraintLayout? = null
    var okButton: Button? = null
    var backToHomeButton: Button? = null
    var sendReceiptButton: Button? = null
    var doneButton: Button? = null
    var refundMessageText: TextView? = null
    var lottieView: SSLottieView? = null
    var successImage: ImageView? = null
    var customSuccessImage: AppCompatImageView? = null
    var paymentMethodRow: RelativeLayout? = null
    var couponSubRow: RelativeLayout? = null
    var discountRow: ConstraintLayout? = null
    var discountAmountRow: ConstraintLayout? = null
    var finalAmountRow: ConstraintLayout? = null
    var discountAmountText: TextView? = null
    var finalAmountText: TextView? = null
    var discountNoteText: TextView? = null
    var finalNoteText: TextView? = null
    var finalLabel: TextView? = null
    var discountLabel: TextView? = null
    var receiptSection: ConstraintLayout? = null
    var sendReceiptLayout: LinearLayout? = null
    var confirmRefundRow: ConstraintLayout? = null
    var partialRefundRow: ConstraintLayout? = null
    var partialTopRow: RelativeLayout? = null
    var partialBottomRow: RelativeLayout? = null
    var partialRefundLabel: TextView? = null
    var partialRefundAmount: TextView? = null
    var partialRefundNote: TextView? = null

    /**
     * Values that readExtras copies from the launching intent. bindPaymentDetails,
     * fetchSalesDetail and navigateTo read them to choose rows, labels and request ids.
     */
    var eReceiptEnabled = false
    var amount: String? = null
    var approvalCode: String? = null
    var qrId: String? = null
    var rppId: String? = null
    var qrReceiptNumber: String? = null
    var paymentModeId: String? = null
    /**
     * Created only in onCreate when a third-party request exists. startAutoCompleteTimer does
     * nothing while this is null, so ordinary payments never auto-complete.
     */
    var handler: Handler? = null
    /**
     * The last runnable posted by startAutoCompleteTimer. handleGoingToBackground removes it and
     * handleReturnFromBackground posts it again.
     */
    var runnable: Runnable? = null
    /**
     * Delay of the last scheduled completion in milliseconds. handleReturnFromBackground re-posts
     * with this full value rather than the time left, so a run paused after 5 of 8 seconds waits
     * another 8 seconds after resuming.
     */
    private var autoCompleteDelayMs = 0L
    /**
     * Set by finishAcknowledgement before any side effect. It also stops
     * handleReturnFromBackground from re-posting the timer after completion.
     */
    var completed = false
    /**
     * Compared by navigateBackIfResendOrVoid and by the third-party button logic at the end of
     * bindPaymentDetails. While it is null, neither Resend nor Void matches and those branches
     * fall through.
     */
    var sendReceiptType: SendReceiptActivity.SendReceiptType? = null
    var fromActivityCode = 0
    var errorCode: String? = null
    var errorMessage: String? = null

    // Return timeout in seconds of the third-party request, 0 if there is none.
    // When returnTimeout is -1, the acknowledgement is completed immediately.
    val returnTimeout: Int = SessionState.getInstance().thirdPartyRequest?.returnTimeout ?: 0

    /**
     * Completes the acknowledgement at most once. It calls ThirdPartyIntegrationManager, clears
     * any Branelia coupon and disconnects a paused card reader. It is called by the Done button and
     * by the auto-complete timer; later calls return immediately.
     */
    fun finishAcknowledgement() {
        // The flag is set before the response is sent, so a tap on Done racing the timer (both on
        // the main looper) produces a single response and a single coupon clear.
        if (completed) return // Guard against double completion
        completed = true

        // A void reports a status with the success message. Every other payment builds the full
        // response instead. Only one of the two is sent.
        if (ThirdPartyIntegrationManager.isVoidPayment()) {
            ThirdPartyIntegrationManager.sendStatus("10", getString(R.string.ALERT_THIRD_PARTY_APP_STATUS_MESSAGE_SUCCESS))
        } else {
            ThirdPartyIntegrationManager.buildResponse()
        }

        // Branelia: Clear coupon after completion
        if (SessionState.getInstance().braneliaCoupon?.couponCode != null) {
            SessionState.clearBraneliaCoupon()
        }

        // Only a paused reader is disconnected; a reader in any other state stays connected after
        // completion.
        if (BaseDeviceManager.getInstance().isPaused) {
            BaseDeviceManager.getInstance().disconnect()
        }
    }

    /**
     * Session fields are reset before the Branelia coupon is checked and cleared, and then the
     * payment tab is opened.
     */
    fun returnToHome() {
        SessionState.resetFields()
        // Branelia: Clear coupon after return to home
        if (SessionState.getInstance().braneliaCoupon?.couponCode != null) {
            SessionState.clearBraneliaCoupon()
        }
        // Routed through navigateTo, which opens the payment tab via ViewControlManager without
        // finishing this activity.
        navigateTo(5003)
    }

    fun openSendReceipt() {
        // navigateTo builds the SendReceiptActivity intent from the current SessionState
        // transaction ids and starts it for a result.
        navigateTo(5022)
    }

    /**
     * Loads the sales detail of this transaction and opens the transaction history detail.
     */
    fun onOkClicked() {
        fetchSalesDetail()
    }

    fun readExtras() {
        // The extras bundle may be null. Every read then falls back through ?: or ?. to null,
        // false or 0, so the screen renders with no amount and no payment mode instead of
        // crashing.
        val extras = intent.extras
        eReceiptEnabled = extras?.getBoolean("Acknowledgement_Is_EReceipt_Enabled", false) ?: false
        amount = extras?.getString("Acknowledgement_Amount")
        approvalCode = extras?.getString("Acknowledgement_Approval_Code")
        qrId = extras?.getString("Acknowledgement_QR_Id")
        rppId = extras?.getString("Acknowledgement_RPP_Id")
        qrReceiptNumber = extras?.getString("Acknowledgement_QR_RECEIPT_NUMBER")
        paymentModeId = extras?.getString("Acknowledgement_Payment_Mode_Id")
        // Defaults to 0 both when the bundle is missing and when the key is absent, because getInt
        // itself returns 0 for a missing key.
        fromActivityCode = extras?.getInt("From_Activity_Code") ?: 0
        errorCode = extras?.getString("Acknowledgement_Error_Code")
        errorMessage = extras?.getString("Acknoeledgement_Error_Message")
    }

    // Binds every view referenced by the layout before any data is rendered.
    fun bindViews() {
        titleText = findViewById(R.id.titleText)
        subtitleText = findViewById(R.id.subtitleText)
        amountText = findViewById(R.id.amountText)
        paymentModeIcon = findViewById(R.id.paymentModeIcon)
        qrIcon = findViewById(R.id.qrIcon)
        paymentMethodLabel = findViewById(R.id.paymentMethodLabel)
        paymentModeText = findViewById(R.id.paymentModeText)
        cardSection = findViewById(R.id.cardSection)
        referenceText = findViewById(R.id.referenceText)
        referenceRow = findViewById(R.id.referenceRow)
        qrIdText = findViewById(R.id.qrIdText)
        qrRefLabel = findViewById(R.id.qrRefLabel)
        paymentModeRow = findViewById(R.id.paymentModeRow)
        qrRow = findViewById(R.id.qrRow)
        actionRow = findViewById(R.id.actionRow)
        okButton = findViewById(R.id.ok_button)
        // The back-to-home and send-receipt buttons come from different view ids depending on
        // SendReceiptAfterAcknowledgement, so the layout keeps both id pairs and the other pair is hidden.
        val pairs = listOf(R.id.backToHomeMaterialButton, R.id.sendReceiptMaterialButton, R.id.btnBackToHomeMaterialButton, R.id.btnSendReceiptMaterialButton)
        (if (Enums.AppFeature.SendReceiptAfterAcknowledgement.isSupported) pairs.drop(2) else pairs.take(2)).forEach { findViewById<View>(it).visibility = View.GONE }
        // With SendReceiptAfterAcknowledgement on, drop(2) has just hidden
        // btnBackToHomeMaterialButton and btnSendReceiptMaterialButton, so the fields bind
        // backToHomeMaterialButton and sendReceiptMaterialButton. With it off, take(2) hid that
        // pair and the btn-prefixed pair is bound. All four ids must be present, because the
        // hiding step dereferences each lookup directly.
        backToHomeButton = if (Enums.AppFeature.SendReceiptAfterAcknowledgement.isSupported) {
            findViewById(R.id.backToHomeMaterialButton)
        } else {
            findViewById(R.id.btnBackToHomeMaterialButton)
        }
        sendReceiptButton = if (Enums.AppFeature.SendReceiptAfterAcknowledgement.isSupported) {
            findViewById(R.id.sendReceiptMaterialButton)
        } else {
            findViewById(R.id.btnSendReceiptMaterialButton)
        }

        // One Done button serves every layout variant. Its visibility is settled at the end of
        // bindPaymentDetails for third-party requests.
        doneButton = findViewById(R.id.doneMaterialButton)
        refundMessageText = findViewById(R.id.refundMessageText)
        lottieView = findViewById(R.id.lottieView)
        successImage = findViewById(R.id.successImage)
        customSuccessImage = findViewById(R.id.successCustomImage)
        paymentMethodRow = findViewById(R.id.paymentMethodRelativeLayout)
        couponSubRow = findViewById(R.id.couponSubRelativeLayout)
        discountRow = findViewById(R.id.discountRelativeLayout)
        discountAmountRow = findViewById(R.id.discountAmountRelativeLayout)
        finalAmountRow = findViewById(R.id.finalAmountRelativeLayout)
        discountAmountText = findViewById(R.id.discountAmountText)
        finalAmountText = findViewById(R.id.finalAmountText)
        discountNoteText = findViewById(R.id.discountMessageText)
        finalNoteText = findViewById(R.id.finalDiscountMessageText)
        finalLabel = findViewById(R.id.finalLabelText)
        discountLabel = findViewById(R.id.discountLabelText)
        receiptSection = findViewById(R.id.receiptRelativeLayout)
        sendReceiptLayout = findViewById(R.id.sendReceiptRelativeLayout)
        confirmRefundRow = findViewById(R.id.transactionReferenceRelativeRow)
        partialRefundRow = findViewById(R.id.partialRefundContainer)
        partialTopRow = findViewById(R.id.refundLabelRelativeLayout)
        partialBottomRow = findViewById(R.id.refundAmountRelativeLayout)
        partialRefundLabel = findViewById(R.id.partialRefundLabelText)
        partialRefundAmount = findViewById(R.id.partialRefundAmountText)
        partialRefundNote = findViewById(R.id.partialRefundConfirmText)
    }

    /**
     * Marks the screen as backgrounded and removes a pending auto-completion callback
     * of a third-party request.
     */
    override fun handleGoingToBackground() {
        // onPause resets backgrounded to false just before calling this, so each pause that is not
        // a finish runs this body once and marks the screen backgrounded.
        if (!backgrounded) {
            super.handleGoingToBackground()
            backgrounded = true

            // Only the pending callback is removed; runnable and autoCompleteDelayMs are kept so
            // handleReturnFromBackground can post the same completion again.
            if (SessionState.getInstance().thirdPartyRequest != null && handler != null && runnable != null) {
                handler?.removeCallbacks(runnable!!)
            }
        }
    }

    // Returns to the payment tab when the receipt flow was a resend or a void.
    fun navigateBackIfResendOrVoid() {
        // Only Resend and Void send the user back to the payment tab; a Payment receipt type or
        // null leaves the screen open.
        if (sendReceiptType == SendReceiptActivity.SendReceiptType.SendReceiptActivityTypeResend ||
            sendReceiptType == SendReceiptActivity.SendReceiptType.SendReceiptActivityTypeVoid
        ) {
            navigateTo(5003)
        }
    }

    // Renders the amount, refund, coupon, card/QR/partial refund details, icons and button states.
    fun bindPaymentDetails() {
        // Refund is decided from paymentModeId alone. It also drives the amount sign, the Branelia
        // one-time check and the MatchRefundNonCardPresent branch below.
        val isRefund =
            SSMobileCoreEnumType.PaymentModeType.fromModeId(paymentModeId) ==
                SSMobileCoreEnumType.PaymentModeType.PaymentModeTypeCardRefundPayment
        val isThirdPartyIntegration = SessionState.getInstance().thirdPartyRequest != null;

        // finish() does not return from this method. Only the title branches are skipped, and the
        // rest still binds views on the finishing activity. The timer already ran
        // finishAcknowledgement for -1 in onCreate.
        if (isThirdPartyIntegration && returnTimeout == -1) {
            this.finish();
        } else if (isRefund) {
            // Refund titles get a leading minus before the currency code. The branches below may
            // recolour or replace this text.
            titleText?.text = "- ${AppInitializer.configuration2.currencyCode}"

            if (Enums.LayoutFeature.RefundLabelPrimaryColor.isSupported && !Enums.AppFeature.MatchRefundNonCardPresent.isSupported) {
                titleText?.text = "- ${AppInitializer.configuration2.currencyCode}"
                titleText?.setTextColor(ContextCompat.getColor(SSMPOSApp.getActiveContext(), R.color.colorPrimary))
                subtitleText?.setTextColor(ContextCompat.getColor(SSMPOSApp.getActiveContext(), R.color.colorPrimary))
                amountText?.setTextColor(ContextCompat.getColor(SSMPOSApp.getActiveContext(), R.color.colorPrimary))
            } else if (Enums.AppFeature.MatchRefundNonCardPresent.isSupported) {
                // With MatchRefundNonCardPresent on, the title drops the minus and shows only the
                // currency code, overriding the text set above.
                titleText?.text = AppInitializer.configuration2.currencyCode
            }

            // Only the button text changes here; its visibility is decided elsewhere.
            if (Enums.LayoutFeature.AcknowledgementRefundOkButton.isSupported) {
                backToHomeButton?.text = getString(R.string.BTN_OK)
            }
        } else {
            // Non-refund payments show the bare currency code as the title.
            titleText?.text = AppInitializer.configuration2.currencyCode
        }

        // Branelia
        val checkTerminalId = SessionState.getInstance().braneliaCoupon?.discountedAmount
        // checkTerminalId holds the coupon's discounted amount and checkMerchantCode its final
        // amount. Both are null when no coupon is stored.
        val checkMerchantCode = SessionState.getInstance().braneliaCoupon?.finalAmount
        // A coupon's discount turns on the discount row, except for refunds; its final amount
        // turns on the final amount row. These same values are formatted as the displayed amount
        // below.
        val isBraneliaOneTimePayment = checkTerminalId?.isNotEmpty() == true && !isRefund
        val isBraneliaInstallmentPayment = checkMerchantCode?.isNotEmpty() == true

        // Without a coupon code the amount comes from the first match: discounted amount
        // (non-refunds only), then final amount, then the amount extra. With a coupon code the
        // final amount is always shown, even if the discount is set.
        if (SessionState.getInstance().braneliaCoupon?.couponCode.isNullOrEmpty()) {
            if (isBraneliaOneTimePayment) {
                amountText?.text = CoreUtil.formatAmount(checkTerminalId)
            } else if (isBraneliaInstallmentPayment) {
                amountText?.text = CoreUtil.formatAmount(checkMerchantCode)
            } else {
                // The minus prefix depends on the subtitle being visible as the layout leaves it.
                // For example, a refund of "12.00" with a visible subtitle shows "- 12.00"; with a
                // hidden subtitle it shows "12.00".
                amountText?.text =
                    if (isRefund && subtitleText?.visibility == View.VISIBLE) "- $amount" else amount
            }
        } else {
            // formatAmount receives null here when the coupon has a code but no finalAmount.
            amountText?.text =
                CoreUtil.formatAmount(SessionState.getInstance().braneliaCoupon?.finalAmount)
        }

        // Both rows can show at once. A coupon with both amounts shows the discount row and the
        // final amount row, each labelled with the currency code.
        if (isBraneliaOneTimePayment || isBraneliaInstallmentPayment) {
            discountRow?.visibility = View.VISIBLE
            couponSubRow?.visibility = View.VISIBLE
            if (isBraneliaOneTimePayment) {
                discountAmountRow?.visibility = View.VISIBLE
                discountLabel?.visibility = View.VISIBLE
                discountAmountText?.text =
                    CoreUtil.formatAmount(checkTerminalId)
                discountNoteText?.text =
                    AppInitializer.configuration2.currencyCode
            }

            if (isBraneliaInstallmentPayment) {
                finalAmountRow?.visibility = View.VISIBLE
                finalLabel?.visibility = View.VISIBLE
                finalAmountText?.text = CoreUtil.formatAmount(checkMerchantCode)
                finalNoteText?.text =
                    AppInitializer.configuration2.currencyCode
            }
        }

        // Cash out
        if (SessionState.getInstance().paymentSession?.paymentModeType == SSMobileCoreEnumType.PaymentModeType.PaymentModeTypeCardCashOut) {
            val mobileNumber = SessionState.getInstance().mobileNumber?.toLong()
            val settleDate = SessionState.getInstance().settleDate?.toLong()
            val amountCashOut = if (settleDate != null) {
                mobileNumber?.plus(settleDate)
            } else {
                mobileNumber
            }

            amountText?.text = CoreUtil.formatAmount(amountCashOut.toString())
        }

        // NoImageSuccess takes priority over CustomImageSuccess; when both are on, all three
        // success views are hidden.
        if (Enums.LayoutFeature.PaymentAcknowledgementNoImageSuccess.isSupported) {
            successImage?.visibility = View.GONE
            lottieView?.visibility = View.GONE
            customSuccessImage?.visibility = View.GONE
        } else if (Enums.LayoutFeature.PaymentAcknowledgementCustomImageSuccess.isSupported) {
            successImage?.visibility = View.GONE
            lottieView?.visibility = View.GONE
            customSuccessImage?.visibility = View.VISIBLE
        } else {
            successImage?.visibility = View.VISIBLE
            lottieView?.visibility = View.VISIBLE
            customSuccessImage?.visibility = View.GONE
            // The animation plays only in the default branch. onPause, onResume and onDestroy
            // pause, resume and cancel it through the same lottieView.
            SSMPOSApp.playLottieAnimation(this, "anim_acknowledgement.json", lottieView)
        }

        // Combine PaymentMethodType & PaymentMethodCode into 1 UI
        if (Enums.LayoutFeature.GroupPaymentMethodAndCode.isSupported) {
            // When grouping is on, the method row is hidden and the method is shown only through
            // the mode text set below.
            paymentMethodRow?.visibility = View.GONE
        } else {
            paymentMethodRow?.visibility = View.VISIBLE
        }

        // The method type comes from paymentModeId. Any type other than card, QR or Branelia leaves
        // these rows as the layout defines them.
        when (SSMobileCoreEnumType.PaymentMethodType.fromPaymentModeId(paymentModeId)) {
            // The method type comes from paymentModeId; the card rows show the mode label and an
            // icon picked from the mode type.
            SSMobileCoreEnumType.PaymentMethodType.PaymentMethodTypeCardPayment -> {
                cardSection?.visibility = View.VISIBLE
                // The reference row is hidden even though its text receives the approval code, so
                // the code is set but not shown unless another step makes the row visible.
                referenceRow?.visibility = View.GONE
                referenceText?.text = approvalCode
                paymentModeText?.text = SSMPOSApp.getPaymentTypeLabel(
                    paymentModeId,
                    SSMobileCoreEnumType.PaymentModeType.fromModeId(paymentModeId)
                        ?.getModeValue(),
                );
                paymentModeRow?.visibility = View.VISIBLE
                qrRow?.visibility = View.GONE
                // A card mode outside the listed ones sets a null drawable, which clears any icon
                // the layout supplied.
                paymentModeIcon?.setImageDrawable(
                    when (SSMobileCoreEnumType.PaymentModeType.fromModeId(paymentModeId)) {
                        SSMobileCoreEnumType.PaymentModeType.PaymentModeTypeCardOneTimePayment -> ContextCompat.getDrawable(
                            this,
                            R.drawable.ic_payment_mode_btn_onetime
                        )
                        SSMobileCoreEnumType.PaymentModeType.PaymentModeTypeCardInstallmentPayment -> ContextCompat.getDrawable(
                            this,
                            R.drawable.ic_payment_mode_btn_installment
                        )
                        SSMobileCoreEnumType.PaymentModeType.PaymentModeTypeCardRecurringPayment -> ContextCompat.getDrawable(
                            this,
                            R.drawable.ic_payment_mode_btn_recurring
                        )
                        SSMobileCoreEnumType.PaymentModeType.PaymentModeTypeCardRefundPayment -> ContextCompat.getDrawable(
                            this,
                            R.drawable.ic_payment_mode_btn_refund
                        )
                        SSMobileCoreEnumType.PaymentModeType.PaymentModeTypeCardQuickChip -> ContextCompat.getDrawable(
                            this,
                            R.drawable.ic_payment_mode_quickchip
                        )
                        SSMobileCoreEnumType.PaymentModeType.PaymentModeTypeCardVoidPayment -> ContextCompat.getDrawable(
                            this,
                            R.drawable.ic_payment_mode_void_payment
                        )
                        SSMobileCoreEnumType.PaymentModeType.PaymentModeTypeCardCashOut -> ContextCompat.getDrawable(
                            this,
                            R.drawable.ic_payment_mode_btn_cashout
                        )
                        else -> null
                    }
                )

                // Only a card refund gets the refund message here; the more-options block below
                // may also set it.
                if (SSMobileCoreEnumType.PaymentModeType.fromModeId(paymentModeId) == SSMobileCoreEnumType.PaymentModeType.PaymentModeTypeCardRefundPayment) {
                    refundMessageText?.text = getString(R.string.ACKNOWLEDGEMENT_REFUND_MSG)
                }

                // This shows the receipt button again even if an earlier step hid it. The
                // third-party block at the end can hide it once more.
                if (Enums.AppFeature.SendReceiptAfterAcknowledgement.isSupported) {
                    receiptSection?.visibility = View.GONE
                    sendReceiptLayout?.visibility = View.VISIBLE
                    sendReceiptButton?.visibility = View.VISIBLE
                }
            }
            SSMobileCoreEnumType.PaymentMethodType.PaymentMethodTypeQRPayment -> {
                cardSection?.visibility = View.GONE
                // The QR reference row is shown only for a non-empty qrId. With MMPQRApplication
                // on, the text shows the receipt number instead of qrId.
                referenceRow?.visibility = if (qrId.isNullOrEmpty()) View.GONE else View.VISIBLE
                qrIdText?.text = if (!Enums.LayoutFeature.MMPQRApplication.isSupported) qrId else qrReceiptNumber
                // A DuitNow payment with an RPP id replaces both the label and the value, so the
                // rppId wins over qrId or the receipt number set just above.
                if (SSMobileCoreEnumType.QRType.fromPaymentModeId(paymentModeId) ==
                    SSMobileCoreEnumType.QRType.QRTypeDuitNow &&
                    !rppId.isNullOrEmpty()
                ) {
                    qrRefLabel?.text =
                        getString(R.string.TRANSACTION_HISTORY_DETAIL_QR_RPP)
                    qrIdText?.text = rppId
                } else {
                    qrRefLabel?.text =
                        if (!Enums.LayoutFeature.MMPQRApplication.isSupported) getString(R.string.TRANSACTION_HISTORY_DETAIL_QR_REF) else getString(
                            R.string.TRANSACTION_HISTORY_DETAIL_RECEIPT_NO
                        )
                }
                // The mode text combines the mode value and the QR type name; either may be null
                // when paymentModeId matches no enum value.
                paymentModeText?.text = getString(
                    R.string.QR_PAYMENT_PAYMENT_MODE_QR_TYPE,
                    SSMobileCoreEnumType.PaymentModeType.fromModeId(paymentModeId)
                        ?.getModeValue(),
                    SSMobileCoreEnumType.QRType.fromPaymentModeId(paymentModeId)
                        ?.qrType
                )
                paymentModeRow?.visibility = View.GONE
                qrRow?.visibility = View.VISIBLE
                // The icon comes from the QR type of paymentModeId. WeChat and WeChatPayCN share
                // one drawable, and an unlisted type clears the icon.
                qrIcon?.setImageDrawable(
                    when (SSMobileCoreEnumType.QRType.fromPaymentModeId(paymentModeId)) {
                        SSMobileCoreEnumType.QRType.QRTypeAliPay -> ContextCompat.getDrawable(
                            this,
                            R.drawable.ic_qr_alipay
                        )
                        SSMobileCoreEnumType.QRType.QRTypeDuitNow -> ContextCompat.getDrawable(
                            this,
                            R.drawable.ic_qr_duitnow
                        )
                        SSMobileCoreEnumType.QRType.QRTypeTouchNGo -> ContextCompat.getDrawable(
                            this,
                            R.drawable.ic_qr_tng
                        )
                        SSMobileCoreEnumType.QRType.QRTypeBoost -> ContextCompat.getDrawable(
                            this,
                            R.drawable.ic_qr_boost
                        )
                        SSMobileCoreEnumType.QRType.QRTypeFasspay -> ContextCompat.getDrawable(
                            this,
                            R.drawable.ic_qr_fasspay
                        )
                        SSMobileCoreEnumType.QRType.QRTypeGrabPay -> ContextCompat.getDrawable(
                            this,
                            R.drawable.ic_qr_grabpay
                        )
                        SSMobileCoreEnumType.QRType.QRTypeMaybank -> ContextCompat.getDrawable(
                            this,
                            R.drawable.ic_qr_maybank_qr_pay
                        )
                        SSMobileCoreEnumType.QRType.QRTypeMCash -> ContextCompat.getDrawable(
                            this,
                            R.drawable.ic_qr_mcash
                        )
                        SSMobileCoreEnumType.QRType.QRTypeWechat -> ContextCompat.getDrawable(
                            this,
                            R.drawable.ic_qr_wechat
                        )
                        SSMobileCoreEnumType.QRType.QRTypeWeChatPayCN -> ContextCompat.getDrawable(
                            this,
                            R.drawable.ic_qr_wechat
                        )
                        SSMobileCoreEnumType.QRType.QRTypeAeon -> ContextCompat.getDrawable(
                            this,
                            R.drawable.ic_qr_aeon
                        )
                        SSMobileCoreEnumType.QRType.QRTypeUnionPay -> ContextCompat.getDrawable(
                            this,
                            R.drawable.ic_qr_unionpay
                        )
                        SSMobileCoreEnumType.QRType.QRTypeJoyWallet -> ContextCompat.getDrawable(
                            this,
                            R.drawable.ic_qr_joy_wallet
                        )
                        SSMobileCoreEnumType.QRType.QRTypeShopeePay -> ContextCompat.getDrawable(
                            this,
                            R.drawable.ic_qr_shopee_pay
                        )
                        SSMobileCoreEnumType.QRType.QRTypeMaya -> ContextCompat.getDrawable(
                            this,
                            R.drawable.ic_qr_maya
                        )
                        SSMobileCoreEnumType.QRType.QRTypePH -> ContextCompat.getDrawable(
                            this,
                            R.drawable.ic_qr_ph
                        )
                        SSMobileCoreEnumType.QRType.QRTypeAAPocket -> ContextCompat.getDrawable(
                            this,
                            R.drawable.ic_qr_aa_pocket
                        )
                        SSMobileCoreEnumType.QRType.QRTypePay2Me -> ContextCompat.getDrawable(
                            this,
                            R.drawable.ic_qr_pay_to_me
                        )
                        SSMobileCoreEnumType.QRType.QRTypeSakuPay -> ContextCompat.getDrawable(
                            this,
                            R.drawable.ic_qr_saku_pay
                        )
                        SSMobileCoreEnumType.QRType.QRTypeATLAS -> ContextCompat.getDrawable(
                            this,
                            R.drawable.ic_qr_atlas
                        )
                        SSMobileCoreEnumType.QRType.QRTypeViet -> ContextCompat.getDrawable(
                            this,
                            R.drawable.ic_qr_viet
                        )
                        SSMobileCoreEnumType.QRType.QRTypePaydy -> ContextCompat.getDrawable(
                            this,
                            R.drawable.ic_qr_paydy
                        )
                        else -> null
                    }
                )

                // MMPQR
                if (Enums.AppFeature.MMPQR.isSupported && !Enums.AppFeature.MMPQRReceipt.isSupported) {
                    // This hide runs before the SendReceiptAfterAcknowledgement step below, so
                    // when both features are on, the button ends up visible.
                    sendReceiptButton?.visibility = View.GONE
                }

                if (Enums.AppFeature.SendReceiptAfterAcknowledgement.isSupported) {
                    receiptSection?.visibility = View.GONE
                    sendReceiptLayout?.visibility = View.VISIBLE
                    sendReceiptButton?.visibility = View.VISIBLE
                }
            }
            // Same rows as card payments but with Branelia icons. There is no refund message or
            // send-receipt handling in this branch.
            SSMobileCoreEnumType.PaymentMethodType.PaymentMethodTypeBraneliaPayment -> {
                // Reference and mode rows are bound as in the card branch. Branelia one-time and
                // installment modes get their own drawables, and card one-time, installment and
                // recurring reuse the card icons.
                cardSection?.visibility = View.VISIBLE
                referenceRow?.visibility = View.GONE
                referenceText?.text = approvalCode
                paymentModeText?.text = SSMPOSApp.getPaymentTypeLabel(
                    paymentModeId,
                    SSMobileCoreEnumType.PaymentModeType.fromModeId(paymentModeId)
                        ?.getModeValue(),
                )

                paymentModeRow?.visibility = View.VISIBLE
                qrRow?.visibility = View.GONE
                // Any mode not listed, including refund and void, clears the icon.
                paymentModeIcon?.setImageDrawable(
                    when (SSMobileCoreEnumType.PaymentModeType.fromModeId(paymentModeId)) {
                        SSMobileCoreEnumType.PaymentModeType.PaymentModeTypeCardOneTimePayment -> ContextCompat.getDrawable(
                            this,
                            R.drawable.ic_payment_mode_btn_onetime
                        )
                        SSMobileCoreEnumType.PaymentModeType.PaymentModeTypeCardInstallmentPayment -> ContextCompat.getDrawable(
                            this,
                            R.drawable.ic_payment_mode_btn_installment
                        )
                        SSMobileCoreEnumType.PaymentModeType.PaymentModeTypeCardRecurringPayment -> ContextCompat.getDrawable(
                            this,
                            R.drawable.ic_payment_mode_btn_recurring
                        )
                        SSMobileCoreEnumType.PaymentModeType.PaymentModeTypeBraneliaOneTimePayment -> ContextCompat.getDrawable(
                            this,
                            R.drawable.ic_payment_mode_btn_onetime_branelia
                        )
                        SSMobileCoreEnumType.PaymentModeType.PaymentModeTypeBraneliaInstallmentPayment -> ContextCompat.getDrawable(
                            this,
                            R.drawable.ic_payment_mode_btn_installment_branelia
                        )
                        else -> null
                    }
                )
            }
            else -> {}
        }

        // Payment method
        paymentMethodLabel?.text = SSMPOSApp.getPaymentTypeLabel(
            paymentModeId,
            SSMobileCoreEnumType.PaymentMethodType.fromPaymentModeId(paymentModeId)
                ?.getTypeName()
        )

        // More Options
        if (SessionState.getInstance().paymentSession?.moreOptionType != null) {
            // Runs after the method branches, so a more-options payment replaces the mode label
            // set there and resets the back-to-home text, whatever the payment type.
            paymentModeText?.text = SessionState.getInstance().paymentSession?.moreOptionType?.optionName
            refundMessageText?.text = getString(R.string.ACKNOWLEDGEMENT_REFUND_MSG)
            backToHomeButton?.text = getString(R.string.BTN_BACK_TO_HOME)
        }

        // MatchRefundAndNonCardPresent
        if (Enums.AppFeature.MatchRefundNonCardPresent.isSupported && isRefund) {
            // A refund under MatchRefundNonCardPresent replaces the method and mode labels with
            // the fixed confirm-refund strings.
            paymentMethodLabel?.text = getString(R.string.CONFIRM_REFUND_PAYMENT_METHOD)
            paymentModeText?.text = getString(R.string.CONFIRM_REFUND_PAYMENT_MODE)

            if (Enums.LayoutFeature.PartialRefund.isSupported) {
                paymentMethodLabel?.text = getString(R.string.CONFIRM_REFUND_PAYMENT_METHOD)
                paymentModeText?.text = getString(R.string.CONFIRM_REFUND_PAYMENT_MODE)

                // The partial refund rows replace the card section and the payment method row;
                // their texts are taken from SessionState and the currency code.
                confirmRefundRow?.visibility = View.VISIBLE
                partialRefundRow?.visibility = View.VISIBLE
                cardSection?.visibility = View.GONE
                paymentMethodRow?.visibility = View.GONE
                partialTopRow?.visibility = View.VISIBLE
                partialBottomRow?.visibility = View.VISIBLE

                partialRefundLabel?.text = SessionState.getInstance().pushToken
                partialRefundAmount?.text =
                    SessionState.getInstance().transactionDetail?.amountAuthorized
                partialRefundNote?.text =
                    AppInitializer.configuration2.currencyCode
            }
        }

        // This block runs last, so it decides the final button state for third-party requests and
        // overrides the hiding done earlier by startAutoCompleteTimer.
        if (SessionState.getInstance().thirdPartyRequest != null) {
            // A resend shows back-to-home instead of Done, leaving the user to navigate manually.
            if (sendReceiptType == SendReceiptActivity.SendReceiptType.SendReceiptActivityTypeResend) {
                doneButton?.visibility = View.GONE
                backToHomeButton?.visibility = View.VISIBLE
            } else {
                // Any other receipt type, including null, hides the action row and leaves only
                // Done, so the user can complete before the timer fires.
                actionRow?.visibility = View.GONE
                doneButton?.visibility = View.VISIBLE
                backToHomeButton?.visibility = View.GONE
                sendReceiptButton?.visibility = View.GONE
            }
        }
    }

    override fun handleReturnFromBackground() {
        // Runs only when handleGoingToBackground marked the screen, which keeps a plain onResume
        // from re-posting the timer.
        if (backgrounded) {
            super.handleReturnFromBackground()
            // The same runnable is posted with its full delay; after completion nothing is
            // re-posted, so the response is never sent twice.
            if (SessionState.getInstance().thirdPartyRequest != null && !completed) {
                runnable?.let { handler?.postDelayed(it, autoCompleteDelayMs) }
            }
            // Without a third-party request, returning from the background may jump to the payment
            // tab for resend or void receipts.
            if (SessionState.getInstance().thirdPartyRequest == null) {
                navigateBackIfResendOrVoid()
            }
            backgrounded = false
        }
    }

    fun fetchSalesDetail() {
        // The stale detail is cleared first, so a failed fetch leaves null rather than the
        // previous transaction's detail.
        SessionState.getInstance().transactionDetail = null
        val request = SalesHistoryDetailVO().apply {
            // The request id comes from userName under MMPQRPrint or for a card refund under
            // MatchRefundNonCardPresent, and from applicationResult.transactionID in every other
            // case.
            transactionID = if (Enums.AppFeature.MMPQRPrint.isSupported) {
                SessionState.getInstance().userName
            } else if(Enums.AppFeature.MatchRefundNonCardPresent.isSupported && SSMobileCoreEnumType.PaymentModeType.fromModeId(paymentModeId) == SSMobileCoreEnumType.PaymentModeType.PaymentModeTypeCardRefundPayment) {
                SessionState.getInstance().userName
            } else {
                SessionState.getInstance().applicationResult?.transactionID
            }
        }

        // The loading view stays up until one of the two callbacks dismisses it.
        LoadingViewDialog.show(this, R.style.Animation_Fade_In)
        val transactionService = TransactionService.getInstance()
        transactionService.fetchSalesHistoryDetail(
            this,
            request,
            object : ServiceErrorHandler.ServiceListener {
                // Business errors are shown in an alert; the loading view is hidden either way.
                override fun onServiceError(serviceType: SSMobileCoreEnumType.ServiceType, error: ReaderException) {
                    // Only business errors show an alert; every other error type just dismisses
                    // the loading view, so the user stays on this screen without a message.
                    if (error.errorType == ErrorType.SSErrorTypeBusiness) {
                        AlertDialogManager.show3(
                            SSMPOSApp.getActiveContext(),
                            null,
                            AlertDialogType.AlertDialogTypeNoAction,
                            0,
                            getString(R.string.app_name),
                            error.message,
                            getString(R.string.ALERT_BTN_OK),
                            null
                        )
                    }
                    LoadingViewDialog.dismiss()
                }

                // Stores the sales detail and opens TransactionHistoryDetailActivity.
                override fun onServiceResult(serviceType: SSMobileCoreEnumType.ServiceType, responseObject: Any) {
                    LoadingViewDialog.dismiss()
                    // A response of another type yields null, so all three SessionState fields
                    // become null but navigation still happens.
                    val result = responseObject as? SalesHistoryDetailVO

                    SessionState.getInstance().transactionDetail = result?.transactionDetail
                    SessionState.getInstance().lastMessage = result?.receiptUrl
                    SessionState.getInstance().userId = result?.transactionID
                    // Opens TransactionHistoryDetailActivity, which reads the detail from
                    // SessionState rather than from intent extras.
                    navigateTo(5019)
                }
            }
        )
    }

    /**
     * Handles the auto-completion timer logic based on returnTimeout value.
     * If returnTimeout is -1, complete immediately.
     * A positive returnTimeout schedules completion after that many seconds, at most 10 seconds;
     * otherwise completion is scheduled after 1.5 seconds.
     */
    fun startAutoCompleteTimer() {
        // handler is set only for third-party requests, so a call without one does nothing.
        if (handler != null) {
            // These hides are temporary. bindPaymentDetails runs afterwards in onCreate and shows
            // Done again for non-resend requests.
            backToHomeButton?.visibility = View.GONE
            doneButton?.visibility = View.GONE

            // TimeUnit turns 10000 ms into 10 s, so a timeout of 10 s or more waits exactly 10000
            // ms. For example, 30 becomes 10000 ms and 10 also becomes 10000 ms.
            if (returnTimeout > 0) { // do timer process
                // Ensure we don't wait too long
                if (returnTimeout >= TimeUnit.MILLISECONDS.toSeconds(10000L)) {
                    // complete with default timeout (10 seconds)
                    handler?.postDelayed(object : Runnable {
                        override fun run() {
                            finishAcknowledgement()
                            // Removing this runnable after it runs drops any copy still queued, so
                            // one post cannot be followed by a second completion.
                            handler?.removeCallbacks(this)
                        }
                    }.also { runnable = it; autoCompleteDelayMs = 10000L }, 10000L)

                } else {
                    // Seconds become milliseconds, for example returnTimeout 4 gives 4000 ms.
                    val timeoutMs = TimeUnit.MILLISECONDS.convert(
                        returnTimeout.toLong(),
                        TimeUnit.SECONDS
                    )
                    // The runnable and its delay are stored so the background hooks can remove and
                    // re-post exactly this completion.
                    handler?.postDelayed(object : Runnable {
                        override fun run() {
                            finishAcknowledgement()
                            handler?.removeCallbacks(this)
                        }
                    }.also { runnable = it; autoCompleteDelayMs = timeoutMs }, timeoutMs)
                }
            } else if (returnTimeout == -1) {
                // -1 means complete immediately
                finishAcknowledgement()
            }
            else {
                // Reached for 0 (a request without a timeout) and for negatives other than -1; for
                // example -5 completes after 1500 ms.
                handler?.postDelayed(object : Runnable {
                    override fun run() {
                        finishAcknowledgement()
                        handler?.removeCallbacks(this)
                    }
                }.also { runnable = it; autoCompleteDelayMs = 1500L }, 1500)
            }
        }
    }

    fun navigateTo(resultCode: Int) {
        when (resultCode) {
            // Payment tab
            5003 -> {
                ViewControlManager.openPaymentTab()
            }
            // Send receipt
            5022 -> {
                // The intent carries the transaction id, receipt type, source code, formatted
                // amount and payment mode reference read from SessionState, not from this screen's
                // extras.
                val sendReceiptIntent = Intent(this, SendReceiptActivity::class.java)

                var transactionTransactionReferenceID: String? = null
                // A card refund under MatchRefundNonCardPresent uses userName. Otherwise a locked
                // session sends the transactionID and an unlocked one sends the
                // transactionRequestID.
                if(Enums.AppFeature.MatchRefundNonCardPresent.isSupported && SSMobileCoreEnumType.PaymentModeType.fromModeId(paymentModeId) == SSMobileCoreEnumType.PaymentModeType.PaymentModeTypeCardRefundPayment) {
                    transactionTransactionReferenceID =
                        SessionState.getInstance().userName
                } else {
                    transactionTransactionReferenceID =
                        if(SessionState.getInstance().isLocked)
                            SessionState.getInstance().applicationResult?.transactionID
                        else
                            SessionState.getInstance().applicationResult?.transactionRequestID
                }
                sendReceiptIntent.putExtra(
                    "Send_Receipt_Transaction_Id",
                    transactionTransactionReferenceID
                )
                sendReceiptIntent.putExtra(
                    "Send_Receipt_Activity_Type",
                    SendReceiptActivity.SendReceiptType.SendReceiptActivityTypePayment
                )
                sendReceiptIntent.putExtra(
                    "From_Activity_Code",
                    5015
                )
                // The amount is formatted again from applicationResult.amountAuthorized rather
                // than reused from the amount extra.
                sendReceiptIntent.putExtra(
                    "Acknowledgement_Amount",
                    CoreUtil.formatAmount(SessionState.getInstance().applicationResult?.amountAuthorized)
                )
                sendReceiptIntent.putExtra(
                    "Acknowledgement_Payment_Mode_Id",
                    SessionState.getInstance().paymentSession?.reference
                )
                // Started for a result with request code 5014; this activity stays on the back
                // stack.
                startActivityForResult(sendReceiptIntent, 5014)
            }
            // Transaction history detail
            5019 -> {
                val detailIntent = Intent(this, TransactionHistoryDetailActivity::class.java)
                // Only the source code is passed; the detail screen reads the transaction from
                // SessionState, filled just before by fetchSalesDetail.
                detailIntent.putExtra(
                    "From_Activity_Code",
                    5015
                )
                startActivity(detailIntent)
            }
        }
    }

    fun setListeners() {
        doneButton?.setOnClickListener {
            // Done completes the acknowledgement but does not close the screen.
            finishAcknowledgement()
        }
        // Only OK uses setOnSafeClickListener; the other buttons use the plain listener.
        okButton?.setOnSafeClickListener {
            onOkClicked()
        }
        backToHomeButton?.setOnClickListener {
            returnToHome()
        }
        sendReceiptButton?.setOnClickListener {
            openSendReceipt()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must be set before bindViews, since every lookup searches the current content
        // view.
        setContentView(R.layout.activity_payment_acknowledgement)
        setAppBarLeftButton(MPOSAppBaseActivity.AppBarLeftButton.NONE)
        bindViews()
        // Extras are read after the views are bound but before the timer, because
        // bindPaymentDetails needs both.
        readExtras()

        if (SessionState.getInstance().thirdPartyRequest != null) {
            if (SessionState.getInstance().thirdPartyRequest?.getReturnTimeout() == null) {
                SessionState.getInstance().thirdPartyRequest?.getReturnTimeout()
            }

            // A main-looper handler means the completion runnable runs on the UI thread, in order
            // with button clicks.
            handler = Handler(Looper.getMainLooper())
            // Runs before bindPaymentDetails, so for a -1 timeout the acknowledgement completes
            // before the screen is rendered.
            startAutoCompleteTimer()
        }

        // The alert is shown only when both error extras are present and the code parses to 20000.
        // This activity is passed as the dialog's listener with identifier 1033.
        if (errorCode != null && errorMessage != null && errorCode!!.toInt() == 20000) {
            AlertDialogManager.show3(
                this,
                this,
                AlertDialogType.AlertDialogTypeSingleAction,
                1033,
                getString(R.string.app_name),
                errorMessage,
                getString(R.string.ALERT_BTN_OK),
                null
            )
        }

        // Rendering comes after the timer and alert, so its final button visibility wins over the
        // timer's hides.
        bindPaymentDetails()
        setListeners()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling the animation here stops playback tied to the view once the activity is
        // destroyed.
        lottieView?.cancelAnimation()
    }

    override fun onPause() {
        super.onPause()
        // Resetting the flag first lets handleGoingToBackground pass its guard on every pause. A
        // finishing pause skips it and leaves the flag false, so onResume does not re-post the
        // timer.
        backgrounded = false
        if (!finishing) {
            handleGoingToBackground()
        }

        // finishing is cleared for the next pause, and the animation pauses whether or not the
        // screen went to the background.
        finishing = false
        lottieView?.pauseAnimation()
    }

    override fun onResume() {
        super.onResume()
        // Only a pause that marked the screen backgrounded leads to re-posting the timer or
        // navigating back; the animation resumes in every case.
        if (backgrounded) {
            handleReturnFromBackground()
        }
        lottieView?.resumeAnimation()
    }
}
