/*
 * Shows a confirmation screen for one of three flows: voiding a payment, refunding a matched
 * payment, or settling credit transactions. When the user confirms, it calls the transaction
 * service and then opens a success or status screen. onCreate runs a fixed sequence: bind the
 * views, read the flow type and its values from intent extras into fields, set visibility, text
 * and icons for that flow, then wire the buttons. Void and refund share one request method and are
 * told apart by the refundFlow flag, which the layout step sets; settlement has its own request.
 * Results reach TransactionStatusActivity as extras, and some values are relayed through the
 * SessionState instance, which the void handler writes and the status builder reads.
 */
package my.com.elnefen.mpos.ui.voidPayment

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.baiduri.tap2pay.R
import com.google.android.material.button.MaterialButton
import app.setup.AppInitializer
import error.ErrorType
import error.ReaderException
import app.loadingview.LoadingViewDialog
import my.com.elnefen.SSMobileMPOSCore.common.SSMobileCoreEnumType.PaymentMethodType
import my.com.elnefen.SSMobileMPOSCore.common.SSMobileCoreEnumType.PaymentModeType
import my.com.elnefen.SSMobileMPOSCore.common.SSMobileCoreEnumType.QRType
import my.com.elnefen.SSMobileMPOSCore.common.SSMobileCoreEnumType.ServiceType
import my.com.elnefen.mpos.SSMPOSApp
import my.com.elnefen.mpos.common.Enums
import my.com.elnefen.mpos.model.vo.ApplicationResultVO
import my.com.elnefen.mpos.model.vo.CreditSettlementInfoVO
import my.com.elnefen.mpos.model.vo.ServiceVO
import my.com.elnefen.mpos.model.vo.SettlementReceiptDetailVO
import my.com.elnefen.mpos.model.vo.TransactionDetailVO
import my.com.elnefen.mpos.model.vo.VoidPaymentVO
import my.com.elnefen.mpos.ui.acknowledgement.SuccessfulScreenActivity
import my.com.elnefen.mpos.ui.base.MPOSAppBaseActivity
import my.com.elnefen.mpos.ui.payment.TransactionStatusActivity
import adapter.BaseRecyclerAdapter
import app.list.RowViewHolder
import app.auth2.ServiceErrorHandler
import app.auth2.SessionState
import app.auth2.TransactionService
import app.transactionhistory.SettlementReceiptViewHolder
import app.navigation.ThirdPartyIntegrationManager
import app.attestation.CoreUtil
import com.baiduri.tap2pay.R.id as ViewIds
import java.io.Serializable

/**
 * ConfirmationActivity presents the confirmation UI for several flows:
 * - Void payment confirmation
 * - Match/refund confirmation
 * - Settlement confirmation
 * The activity reads extras, populates views and opens success/status screens.
 */
class ConfirmationActivity: MPOSAppBaseActivity() {

    /**
     * Selects which flow the screen shows. It arrives as the "Confirmation_Activity_Type" extra
     * and drives the branch taken in both readIntentExtras and updateLayoutForType.
     */
    enum class ConfirmationActivityType {
        ConfirmationActivityTypeVoid,

        ConfirmationActivityTypeMatchRefund,

        ConfirmationActivityTypeSettlement;
    }

    /**
     * View references are filled by bindViews. Every later use of these fields goes through a safe
     * call, so an id missing from the layout is skipped rather than dereferenced.
     */
    private var titleView: TextView? = null
    private var subtitleView: TextView? = null
    private var totalAmountView: TextView? = null
    private var amountView: TextView? = null
    private var cardLayout: ConstraintLayout? = null
    private var paymentModeIcon: ImageView? = null
    private var qrIcon: ImageView? = null
    private var maskedPanView: TextView? = null
    private var approvalCodeView: TextView? = null
    private var invoiceNoView: TextView? = null
    private var qrIdView: TextView? = null
    private var receiptNoView: TextView? = null
    /**
     * Confirms a void or a refund. Both this button and retryButton route to onVoidConfirm, and
     * the request itself decides between void and refund.
     */
    private var primaryButton: Button? = null

    private var settlementLayout: ConstraintLayout? = null
    private var settlementList: RecyclerView? = null
    private var settlementTotalView: TextView? = null
    private var settlementButton: Button? = null

    private var qrLabelView: TextView? = null
    private var refundDetailLayout: LinearLayout? = null
    private var refundInfoLayout: RelativeLayout? = null
    private var paymentMethodLabel: TextView? = null
    private var paymentModeLabel: TextView? = null
    /**
     * Shown only in the non-card-present refund layout. There it replaces the hidden primary
     * button as the trigger for the refund request.
     */
    private var retryButton: Button? = null
    private var settlementDivider: View? = null

    /**
     * Set in readIntentExtras, where a missing type extra throws at the non-null cast. After
     * onCreate it therefore holds one of the three enum values.
     */
    private var currentType: ConfirmationActivityType? = null

    /**
     * Transaction values are filled per flow from flow-specific extra keys. Fields a flow does not
     * read stay null; for example, a refund leaves qrId, receiptNo and rppId null, and
     * openTransactionStatus forwards them as null extras.
     */
    private var transactionId: String? = null
    private var paymentModeId: String? = null
    private var maskedPan: String? = null
    private var approvalCode: String? = null
    private var invoiceNo: String? = null
    private var qrId: String? = null
    private var receiptNo: String? = null
    private var receiptUrl: String? = null
    /**
     * Display string for the amount. Void and settlement keep it as received, refund formats it
     * through CoreUtil.formatAmount, and it is also sent on as Transaction_Status_Amount on
     * success.
     */
    private var amount: String? = null
    private var rppId: String? = null
    /**
     * Keeps the unformatted refund extra, which requestVoidPayment sends as the refund amount. The
     * formatted copy in amount is used for display only.
     */
    private var refundAmount: String? = null
    /**
     * Set to true only in the match-refund branch of updateLayoutForType, not when extras are
     * read. requestVoidPayment and openTransactionStatus rely on it to tell a refund from a void,
     * so the layout step must run before any request.
     */
    private var refundFlow: Boolean = false

    /**
     * Settlement values are used only when currentType is settlement. On success the total count
     * and the detail list are forwarded to the status screen.
     */
    private var settlementTotalTrx: String? = null
    private var settlementDetails: List<SettlementReceiptDetailVO>? = null
    private var settlementInfo: CreditSettlementInfoVO? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_confirmation)

        setAppBarLeftButton(MPOSAppBaseActivity.AppBarLeftButton.BACK)
        // On tablets the toolbar background is replaced with a light grey drawable taken from a
        // color resource.
        if (resources.getBoolean(R.bool.is_tablet)) {
            val toolbar = findViewById<Toolbar>(ViewIds.toolbar)
            toolbar.background = ContextCompat.getDrawable(this, R.color.card_view_bg_light_grey)
        }

        // The order matters. Views must be bound before the layout step writes to them, extras
        // must be read before the layout picks a branch, and listeners are attached last, once
        // refundFlow is settled.
        bindViews()
        readIntentExtras()
        updateLayoutForType()
        bindClickListeners()
    }

    /**
     * When the session holds a third-party request, going back reports a cancelled status with
     * code "0" through ThirdPartyIntegrationManager instead of the default back navigation.
     */
    override fun navigateBack() {
        if (SessionState.getInstance().thirdPartyRequest != null) {
            ThirdPartyIntegrationManager.sendStatus(
                "0",
                resources
                    .getString(R.string.ALERT_THIRD_PARTY_APP_STATUS_MESSAGE_CANCELLED)
            )
        } else {
            super.navigateBack()
        }
    }

    /**
     * Entry point for the settlement button; it starts the settlement request directly.
     */
    fun onSettlementConfirm() {
        requestSettlement()
    }

    /**
     * Entry point for both the primary and retry buttons. Whether a void or a refund is sent is
     * decided inside requestVoidPayment from refundFlow.
     */
    fun onVoidConfirm() {
        requestVoidPayment()
    }

    /**
     * Reads intent extras to determine which confirmation flow is requested
     * and populate local fields required for the UI and service calls.
     */
    fun readIntentExtras() {
        // The extras bundle may be null. The safe calls below then yield null values, but the type
        // read on the next line does not accept null.
        val extras = intent.extras
        // Casting to a non-null type means a missing or differently typed
        // "Confirmation_Activity_Type" extra throws here. Every caller starting this activity must
        // therefore supply it.
        currentType = extras?.get("Confirmation_Activity_Type")
                as ConfirmationActivityType

        when (currentType) {
            ConfirmationActivityType.ConfirmationActivityTypeVoid -> {
                transactionId = extras?.getString("Confirm_Void_Transaction_Id")
                paymentModeId = extras?.getString("Confirm_Void_Payment_Mode_Id")
                amount = extras?.getString("Confirm_Void_Amount")
                maskedPan = extras?.getString("Confirm_Void_Masked_Pan")
                approvalCode = extras?.getString("Confirm_Void_Approval_Code")
                invoiceNo = extras?.getString("Confirm_Void_Invoice_No")
                qrId = extras?.getString("Confirm_Void_QR_Id")
                receiptNo = extras?.getString("Confirm_Void_Receipt_No")
                // Unlike its neighbours, the receipt URL is read under a QR receipt key rather
                // than a Confirm_Void key.
                receiptUrl = extras?.getString("QR_Receipt_Receipt_Url")
                rppId = extras?.getString("Confirm_Void_RPP_Id")
            }

            ConfirmationActivityType.ConfirmationActivityTypeSettlement -> {
                amount = extras?.getString("Confirm_Settlement_Total_Amount")
                settlementTotalTrx = extras?.getString("Confirm_Settlement_Total_Trx")
                // Each serializable extra must be a list of SettlementReceiptDetailVO or a
                // CreditSettlementInfoVO. When an extra is absent, its field becomes null through
                // the nullable cast.
                settlementDetails = extras?.getSerializable("Confirm_Settlement_Detail_List") as List<SettlementReceiptDetailVO>?
                settlementInfo = extras?.getSerializable("Confirm_Settlement_INFO_VO") as CreditSettlementInfoVO?
            }

            ConfirmationActivityType.ConfirmationActivityTypeMatchRefund -> {
                transactionId = extras?.getString("Confirm_Refund_Transaction_Id")
                paymentModeId = extras?.getString("Confirm_Refund_Payment_Mode_Id")
                // The refund amount extra is read twice: a formatted copy goes into amount for
                // display, and the raw copy goes into refundAmount for the service request.
                amount = CoreUtil.formatAmount(extras?.getString("Confirm_Refund_Amount"))
                refundAmount = extras?.getString("Confirm_Refund_Amount")
                maskedPan = extras?.getString("Confirm_Refund_Masked_Pan")
                approvalCode = extras?.getString("Confirm_Refund_Approval_Code")
                invoiceNo = extras?.getString("Confirm_Refund_Invoice_No")
            }

            else -> {}
        }
    }

    /**
     * Bind references to UI elements on the layout to simplify later updates.
     */
    fun bindViews() {
        // Each lookup is typed by the field it is assigned to. An id absent from the inflated
        // layout returns null, which the nullable fields hold without failing.
        titleView = findViewById(ViewIds.title)
        subtitleView = findViewById(ViewIds.subtitle)
        totalAmountView = findViewById(ViewIds.currency)
        amountView = findViewById(ViewIds.amount)
        cardLayout = findViewById(ViewIds.cardInfoLayout)
        paymentModeIcon = findViewById(ViewIds.paymentModeIcon)
        qrIcon = findViewById(ViewIds.qrTypeIcon)
        maskedPanView = findViewById(ViewIds.maskedPan)
        approvalCodeView = findViewById(ViewIds.approvalCode)
        invoiceNoView = findViewById(ViewIds.invoiceNo)
        qrIdView = findViewById(ViewIds.qrId)
        receiptNoView = findViewById(ViewIds.receiptNo)
        primaryButton = findViewById<MaterialButton>(ViewIds.confirmButton)

        settlementLayout = findViewById(ViewIds.settlementLayout)
        settlementTotalView = findViewById(ViewIds.settlementTotalTrx)
        settlementButton = findViewById<MaterialButton>(ViewIds.settlementButton)
        settlementList = findViewById(ViewIds.settlementList)
        settlementDivider = findViewById(ViewIds.settlementDivider)

        qrLabelView = findViewById(ViewIds.qrLabel)
        refundDetailLayout = findViewById(ViewIds.refundMethodLayout)
        refundInfoLayout = findViewById(ViewIds.refundModeLayout)
        paymentMethodLabel = findViewById(ViewIds.paymentMethodLabel)
        paymentModeLabel = findViewById(ViewIds.paymentModeLabel)
        // The layout's refund button is stored as retryButton. bindClickListeners gives it the
        // same handler as the primary button.
        retryButton = findViewById<MaterialButton>(ViewIds.refundButton)
    }

    /** Prepare settlement detail list. */
    fun setupSettlementList() {
        // Lays the rows out vertically with default animations. Focus is turned off on the list so
        // it does not take focus from the rest of the screen.
        settlementList?.layoutManager = LinearLayoutManager(this)
        settlementList?.itemAnimator = DefaultItemAnimator()
        // The adapter wraps settlementDetails exactly as read from extras. This method is called
        // only from the settlement branch, and only when the SettlementMenu feature is supported.
        val adapter = SettlementDetailAdapter(settlementDetails)
        settlementList?.adapter = adapter
        settlementList?.isFocusable = false
    }

    /**
     * Update the UI layout based on the current confirmation type and the
     * data provided via extras. This toggles visibility and icons.
     */
    fun updateLayoutForType() {
        // The currency label depends only on paymentModeId, not on currentType. For the card
        // refund mode it is prefixed with "- ", so a symbol S shows as "- S" beside the amount.
        if (PaymentModeType.fromModeId(paymentModeId) == PaymentModeType.PaymentModeTypeCardRefundPayment) {
            totalAmountView?.text = "- " + AppInitializer.configuration2.currencySymbol
            // With RefundLabelPrimaryColor supported, both the currency label and the amount take
            // the primary color. Otherwise they keep their layout colors.
            if (Enums.LayoutFeature.RefundLabelPrimaryColor.isSupported()) {
                totalAmountView?.setTextColor(ContextCompat.getColor(this, R.color.colorPrimary))
                amountView?.setTextColor(ContextCompat.getColor(this, R.color.colorPrimary))
            }
        } else
            totalAmountView?.text = AppInitializer.configuration2.currencySymbol

        // The amount text is set for every flow before the type-specific branch runs.
        amountView?.text = amount
        when (currentType) {
            // Void flow: the card panel, the confirm button and the bottom panel are made visible.
            ConfirmationActivityType.ConfirmationActivityTypeVoid -> {
                cardLayout?.visibility = View.VISIBLE
                primaryButton?.visibility = View.VISIBLE
                findViewById<RelativeLayout>(ViewIds.bottomPanel)?.visibility = View.VISIBLE

                // The title depends on the transactionDetail held in the session. If its status is
                // 106 and MatchRefundNonCardPresent is supported, the void-refund title and button
                // label are used. In every other case the title is the void payment title and the
                // button keeps its layout text.
                val transactionDetail = SessionState.getInstance().transactionDetail
                if (transactionDetail != null &&
                    transactionDetail.transactionStatus == 106 &&
                    Enums.AppFeature.MatchRefundNonCardPresent.isSupported()
                ) {
                    titleView?.text = resources.getString(R.string.CONFIRM_VOID_REFUND_TITLE)
                    primaryButton?.text =
                        resources.getString(R.string.TRANSACTION_HISTORY_DETAIL_TRANSACTION_STATUS_REFUND_VOIDED)
                } else
                    titleView?.text = resources.getString(R.string.CONFIRM_VOID_PAYMENT_TITLE)
                subtitleView?.text = resources.getString(R.string.CONFIRM_VOID_PAYMENT_SUBTITLE)
                // Check payment method and display accordingly
                when (PaymentMethodType.fromPaymentModeId(paymentModeId)) {
                    PaymentMethodType.PaymentMethodTypeCardPayment -> {
                        findViewById<ConstraintLayout>(ViewIds.cardDetailLayout).visibility = View.VISIBLE
                        findViewById<ConstraintLayout>(ViewIds.cardModeRow)?.visibility =
                            View.VISIBLE
                        findViewById<ConstraintLayout>(ViewIds.cardApprovalRow)?.visibility =
                            View.VISIBLE
                        findViewById<ConstraintLayout>(ViewIds.qrIdRow)?.visibility = View.GONE
                        findViewById<ConstraintLayout>(ViewIds.qrTypeRow)?.visibility = View.GONE

                        // The mode icon is chosen from the mode id. Any mode not listed sets a
                        // null drawable, which clears whatever icon the layout had.
                        paymentModeIcon?.let {
                            val drawable =
                                when (PaymentModeType.fromModeId(paymentModeId)) {
                                    PaymentModeType.PaymentModeTypeCardOneTimePayment -> {
                                        ContextCompat.getDrawable(this, R.drawable.ic_credit_card_green_32px)
                                    }

                                    PaymentModeType.PaymentModeTypeCardInstallmentPayment -> {
                                        ContextCompat.getDrawable(this, R.drawable.ic_installment_payment_32px)
                                    }

                                    PaymentModeType.PaymentModeTypeCardRecurringPayment -> {
                                        ContextCompat.getDrawable(this, R.drawable.ic_recurring_payment_green_32px)
                                    }

                                    PaymentModeType.PaymentModeTypeCardRefundPayment -> {
                                        ContextCompat.getDrawable(this, R.drawable.ic_refund_payment_green_32px)
                                    }

                                    PaymentModeType.PaymentModeTypeCardQuickChip -> {
                                        ContextCompat.getDrawable(this, R.drawable.ic_quick_chip_n_5_green)
                                    }

                                    PaymentModeType.PaymentModeTypeCardCashOut -> {
                                        ContextCompat.getDrawable(this, R.drawable.ic_cash_out_green)
                                    }

                                    else -> {
                                        null
                                    }
                                }
                            it.setImageDrawable(drawable)
                        }
                    }

                    PaymentMethodType.PaymentMethodTypeQRPayment -> {
                        findViewById<ConstraintLayout>(ViewIds.cardDetailLayout).visibility = View.GONE
                        findViewById<ConstraintLayout>(ViewIds.cardModeRow)?.visibility =
                            View.GONE
                        findViewById<ConstraintLayout>(ViewIds.cardApprovalRow)?.visibility =
                            View.GONE
                        // The QR id row and the QR detail block are shown only when qrId is
                        // non-empty. For example, a qrId of "" hides both.
                        findViewById<ConstraintLayout>(ViewIds.qrIdRow)?.visibility =
                            if (!qrId.isNullOrEmpty()) View.VISIBLE else View.GONE
                        findViewById<LinearLayout>(ViewIds.qrDetailLayout)?.visibility =
                            if (!qrId.isNullOrEmpty()) View.VISIBLE else View.GONE
                        findViewById<ConstraintLayout>(ViewIds.qrTypeRow)?.visibility = View.VISIBLE

                        // When MMPQR is supported and a receipt number exists, the detail block
                        // and the receipt row are shown even if qrId is empty. This overrides the
                        // visibility set just above.
                        if (Enums.AppFeature.MMPQR.isSupported() && !receiptNo.isNullOrEmpty()) {
                            findViewById<LinearLayout>(ViewIds.qrDetailLayout)?.visibility = View.VISIBLE
                            findViewById<ConstraintLayout>(ViewIds.receiptNoRow).visibility = View.VISIBLE
                            receiptNoView?.text = receiptNo
                        }
                        qrIdView?.text = qrId
                        // With MMPQRApplication supported, the QR id row is hidden after its text
                        // has been set, whatever qrId holds.
                        if (Enums.LayoutFeature.MMPQRApplication.isSupported()) {
                            findViewById<ConstraintLayout>(ViewIds.qrIdRow).visibility = View.GONE
                        }

                        // An RPP id, when present, is shown in place of the QR reference
                        if (!rppId.isNullOrEmpty()) {
                            qrIdView?.text = rppId
                            qrLabelView?.text = resources.getString(R.string.TRANSACTION_HISTORY_DETAIL_QR_RPP)
                        } else
                            qrLabelView?.text = resources.getString(R.string.TRANSACTION_HISTORY_DETAIL_QR_REF)

                        // The QR brand icon follows the QRType derived from the mode id. The two
                        // WeChat types share one drawable, and any unlisted type clears the icon.
                        qrIcon?.let {
                            val drawable =
                                when (QRType.fromPaymentModeId(paymentModeId)) {
                                    QRType.QRTypeAliPay -> ContextCompat.getDrawable(this, 2131231017)
                                    QRType.QRTypeDuitNow -> ContextCompat.getDrawable(this, 2131231023)
                                    QRType.QRTypeTouchNGo -> ContextCompat.getDrawable(this, 2131231040)
                                    QRType.QRTypeBoost -> ContextCompat.getDrawable(this, 2131231020)
                                    QRType.QRTypeFasspay -> ContextCompat.getDrawable(this, 2131231024)
                                    QRType.QRTypeGrabPay -> ContextCompat.getDrawable(this, 2131231025)
                                    QRType.QRTypeMaybank -> ContextCompat.getDrawable(this, 2131231027)
                                    QRType.QRTypeMCash -> ContextCompat.getDrawable(this, 2131231028)
                                    QRType.QRTypeWechat,
                                    QRType.QRTypeWeChatPayCN -> ContextCompat.getDrawable(this, 2131231043)
                                    QRType.QRTypeAeon -> ContextCompat.getDrawable(this, 2131231016)
                                    QRType.QRTypeUnionPay -> ContextCompat.getDrawable(this, 2131231041)
                                    QRType.QRTypeJoyWallet -> ContextCompat.getDrawable(this, 2131231032)
                                    QRType.QRTypeShopeePay -> ContextCompat.getDrawable(this, 2131231039)
                                    QRType.QRTypeMaya -> ContextCompat.getDrawable(this, 2131231026)
                                    QRType.QRTypePH -> ContextCompat.getDrawable(this, 2131231036)
                                    QRType.QRTypeAAPocket -> ContextCompat.getDrawable(this, 2131231015)
                                    QRType.QRTypePay2Me -> ContextCompat.getDrawable(this, 2131231030)
                                    QRType.QRTypeSakuPay -> ContextCompat.getDrawable(this, 2131231038)
                                    QRType.QRTypeATLAS -> ContextCompat.getDrawable(this, 2131231018)
                                    QRType.QRTypePaydy -> ContextCompat.getDrawable(this, 2131231031)
                                    QRType.QRTypeViet -> ContextCompat.getDrawable(this, 2131231042)
                                    else -> null
                                }
                            it.setImageDrawable(drawable)
                        }
                    }

                    // Branelia payments reuse the card rows and pick between two icons by mode.
                    // Any other Branelia mode clears the icon.
                    PaymentMethodType.PaymentMethodTypeBraneliaPayment -> {
                        findViewById<ConstraintLayout>(ViewIds.cardDetailLayout).visibility = View.VISIBLE
                        findViewById<ConstraintLayout>(ViewIds.cardModeRow)?.visibility =
                            View.VISIBLE
                        findViewById<ConstraintLayout>(ViewIds.cardApprovalRow)?.visibility =
                            View.VISIBLE
                        findViewById<ConstraintLayout>(ViewIds.qrIdRow)?.visibility = View.GONE
                        findViewById<ConstraintLayout>(ViewIds.qrTypeRow)?.visibility = View.GONE

                        paymentModeIcon?.let {
                            val drawable =
                                when (PaymentModeType.fromModeId(paymentModeId)) {
                                    PaymentModeType.PaymentModeTypeBraneliaOneTimePayment -> {
                                        ContextCompat.getDrawable(this, 2131230987)
                                    }

                                    PaymentModeType.PaymentModeTypeBraneliaInstallmentPayment -> {
                                        ContextCompat.getDrawable(this, 2131230962)
                                    }

                                    else -> {
                                        null
                                    }
                                }
                            it.setImageDrawable(drawable)
                        }
                    }

                    else -> {}
                }

                // After the method-specific branch, the card text fields are set for every void. A
                // null approval code is shown as "-".
                maskedPanView?.text = maskedPan
                approvalCodeView?.text = approvalCode ?: "-"
                invoiceNoView?.text = invoiceNo
            }

            // Settlement flow: shows the settlement layout and button, the titles and the total
            // transaction count. The detail list and divider appear only when SettlementMenu is
            // supported.
            ConfirmationActivityType.ConfirmationActivityTypeSettlement -> {
                settlementLayout?.visibility = View.VISIBLE
                settlementButton?.visibility = View.VISIBLE
                titleView?.text = resources.getString(R.string.CONFIRM_SETTLEMENT_TITLE)
                subtitleView?.text = resources.getString(R.string.CONFIRM_SETTLEMENT_SUBTITLE)
                settlementTotalView?.text = settlementTotalTrx

                if (Enums.LayoutFeature.SettlementMenu.isSupported()) {
                    settlementList?.visibility = View.VISIBLE
                    settlementDivider?.visibility = View.VISIBLE
                    setupSettlementList()
                }
            }

            // Match-refund flow. Setting refundFlow here is what makes the later request carry
            // refund data and the status screen use refund titles.
            ConfirmationActivityType.ConfirmationActivityTypeMatchRefund -> {
                cardLayout?.visibility = View.VISIBLE
                primaryButton?.visibility = View.VISIBLE
                findViewById<RelativeLayout>(ViewIds.bottomPanel)?.visibility = View.VISIBLE
                refundFlow = true
                titleView?.text = resources.getString(R.string.CONFIRM_REFUND_PAYMENT_TITLE)
                subtitleView?.text = resources.getString(R.string.CONFIRM_REFUND_PAYMENT_SUBTITLE)
                primaryButton?.text =
                    resources.getString(R.string.BTN_TRANSACTION_HISTORY_REFUND_PAYMENT)
                // Check payment method and display accordingly
                if (PaymentMethodType.fromPaymentModeId(paymentModeId) == PaymentMethodType.PaymentMethodTypeCardPayment) {
                    findViewById<ConstraintLayout>(ViewIds.cardDetailLayout).visibility = View.VISIBLE
                    findViewById<ConstraintLayout>(ViewIds.cardModeRow)?.visibility =
                        View.VISIBLE
                    findViewById<ConstraintLayout>(ViewIds.cardApprovalRow)?.visibility =
                        View.VISIBLE
                    findViewById<ConstraintLayout>(ViewIds.qrIdRow)?.visibility = View.GONE
                    findViewById<ConstraintLayout>(ViewIds.qrTypeRow)?.visibility = View.GONE

                    paymentModeIcon?.let {
                        val drawable =
                            when (PaymentModeType.fromModeId(paymentModeId)) {
                                PaymentModeType.PaymentModeTypeCardOneTimePayment -> {
                                    ContextCompat.getDrawable(this, R.drawable.ic_credit_card_green_32px)
                                }

                                PaymentModeType.PaymentModeTypeCardInstallmentPayment -> {
                                    ContextCompat.getDrawable(this, R.drawable.ic_installment_payment_32px)
                                }

                                PaymentModeType.PaymentModeTypeCardRecurringPayment -> {
                                    ContextCompat.getDrawable(this, R.drawable.ic_recurring_payment_green_32px)
                                }

                                PaymentModeType.PaymentModeTypeCardRefundPayment -> {
                                    ContextCompat.getDrawable(this, R.drawable.ic_refund_payment_green_32px)
                                }

                                PaymentModeType.PaymentModeTypeCardQuickChip -> {
                                    ContextCompat.getDrawable(this, R.drawable.ic_quick_chip_n_5_green)
                                }

                                else -> {
                                    null
                                }
                            }
                        it.setImageDrawable(drawable)
                    }
                }

                maskedPanView?.text = maskedPan
                // Unlike the void branch, a null approval code is not replaced with a dash here.
                approvalCodeView?.text = approvalCode
                invoiceNoView?.text = invoiceNo
                // Non-card-present refunds switch to the refund method and mode layouts and hide
                // the card rows and the primary button. The retry button becomes the refund
                // trigger. The reference text shows whatever pushToken the session holds at this
                // moment; requestVoidPayment writes that field after a successful refund.
                if (Enums.AppFeature.MatchRefundNonCardPresent.isSupported()) {
                    refundDetailLayout?.visibility = View.VISIBLE
                    refundInfoLayout?.visibility = View.VISIBLE
                    primaryButton?.visibility = View.GONE
                    maskedPanView?.visibility = View.GONE
                    findViewById<ConstraintLayout>(ViewIds.cardDetailLayout).visibility = View.GONE
                    findViewById<ConstraintLayout>(ViewIds.cardModeRow)?.visibility =
                        View.GONE
                    findViewById<ConstraintLayout>(ViewIds.cardApprovalRow)?.visibility =
                        View.GONE
                    findViewById<LinearLayout>(ViewIds.refundAccountLayout)?.visibility = View.VISIBLE
                    findViewById<TextView>(ViewIds.refundReferenceText)?.text = SessionState.getInstance().pushToken
                    paymentMethodLabel?.text = resources.getString(R.string.CONFIRM_REFUND_PAYMENT_METHOD)
                    paymentModeLabel?.text = resources.getString(R.string.CONFIRM_REFUND_PAYMENT_MODE)
                    retryButton?.visibility = View.VISIBLE
                }
            }

            else -> {}
        }
    }

    /**
     * Back navigation runs only when the base class allows it. Otherwise the press is ignored.
     */
    override fun onBackPressed() {
        if (super.isBackAllowed()) {
            navigateBack()
        }
    }

    /**
     * The inherited backgrounded flag makes the base handler run once per move to the background,
     * even if this method is called repeatedly.
     */
    override fun handleGoingToBackground() {
        if (!backgrounded) {
            super.handleGoingToBackground()
            backgrounded = true
        }
    }

    /**
     * Mirrors handleGoingToBackground. The base return handling runs only when a background move
     * was recorded, and the flag is then cleared.
     */
    override fun handleReturnFromBackground() {
        if (backgrounded) {
            super.handleReturnFromBackground()
            backgrounded = false
        }
    }

    /**
     * backgrounded is cleared first, so when the activity is not finishing the base
     * going-to-background call always runs and sets it again. The inherited finishing flag is
     * reset afterwards so it affects only this one pause.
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
     * After a pause that recorded a background move, resuming runs the base return handling, which
     * clears the flag.
     */
    override fun onResume() {
        super.onResume()
        if (backgrounded) {
            handleReturnFromBackground()
        }
    }

    /**
     * Call settlement credit service. On success either opens an in-app
     * successful screen (if the feature is enabled) or the transaction status screen.
     */
    fun requestSettlement() {
        // The button is disabled before the request so a second tap cannot start a duplicate
        // settlement. It is re-enabled only after a non-business error, so the user can retry.
        settlementButton?.isEnabled = false
        // The loading dialog opens before the service call, and each callback dismisses it before
        // any navigation.
        LoadingViewDialog.showWithMessage(
            this@ConfirmationActivity,
            R.style.Animation_Fade_In,
            getString(R.string.CONFIRMATION_LOADING_CONNECTING_TO_BANK)
        )
        val service = ServiceVO()
        // For a third-party request, the service object carries that request's auth token and
        // marks it mandatory. Otherwise ServiceVO is sent with its defaults.
        if (ThirdPartyIntegrationManager.hasRequest()) {
            service.authToken = SessionState.getInstance().thirdPartyRequest?.authToken
            service.isAuthTokenMandatory = true
        }
        TransactionService.getInstance().fetchCreditSettlement(
            this@ConfirmationActivity,
            service,
            object : ServiceErrorHandler.ServiceListener {
                override fun onServiceResult(
                    serviceType: ServiceType,
                    responseObject: Any
                ) {
                    LoadingViewDialog.dismiss()
                    // On success, SuccessfulScreenAfterCreditSettled selects the in-app success
                    // screen; otherwise the status screen opens with code 5021, which
                    // openTransactionStatus treats as settlement. The settlement button stays
                    // disabled after success.
                    if (Enums.LayoutFeature.SuccessfulScreenAfterCreditSettled.isSupported())
                        openSuccessScreen()
                    else
                        openTransactionStatus(
                            5021,
                            null
                        )
                }

                override fun onServiceError(
                    serviceType: ServiceType,
                    error: ReaderException
                ) {
                    LoadingViewDialog.dismiss()
                    // Only business errors open the status screen. Any other error type
                    // dismisses the loading dialog and re-enables the button so the user can retry.
                    if (error.errorType == ErrorType.SSErrorTypeBusiness) {
                        openTransactionStatus(5021, error)
                    } else {
                        settlementButton?.isEnabled = true
                    }
                }
            })
    }

    private fun openSuccessScreen() {
        // Launches the success screen with the CreditSettled type, for a result under request code
        // 5005.
        val intent = Intent(this@ConfirmationActivity, SuccessfulScreenActivity::class.java)
        intent.putExtra(
            "Successful_Screen_Type",
            SuccessfulScreenActivity.SuccessfulScreenType.CreditSettled
        )
        startActivityForResult(intent, 5005)
    }

    /**
     * Open the TransactionStatusActivity with appropriate extras depending on
     * whether the operation succeeded or failed.
     */
    private fun openTransactionStatus(transactionCode: Int, error: ReaderException?) {
        val intent = Intent(this@ConfirmationActivity, TransactionStatusActivity::class.java)
        // The code, 5021 for settlement and 5020 for void or refund, is passed on and also selects
        // the titles and extras below.
        intent.putExtra("From_Activity_Code", transactionCode)
        if (error != null) {
            // On error the title follows the flow: refund, settlement (5021), or else void.
            if (refundFlow)
                intent.putExtra(
                    "Transaction_Status_Title",
                    getString(R.string.REFUND_FAILED_TITLE)
                )
            else
                intent.putExtra(
                    "Transaction_Status_Title",
                    getString(if (transactionCode == 5021) R.string.SETTLEMENT_FAILED_TITLE else R.string.VOID_FAILED_TITLE)
                )
            // Error screens receive the error type, the code from getPrimaryInfo and the exception
            // message.
            intent.putExtra(
                "Transaction_Status_Activity_Type",
                TransactionStatusActivity.ActivityType.TransactionStatusActivityTypeError
            )
            intent.putExtra("Transaction_Status_Error_Code", error.getPrimaryInfo())
            intent.putExtra("Transaction_Status_Error_Message", error.message)
        } else {
            // Success path: the type, the display amount and a flow-specific title and details are
            // added.
            intent.putExtra(
                "Transaction_Status_Activity_Type",
                TransactionStatusActivity.ActivityType.TransactionStatusActivityTypeSuccess
            )

            intent.putExtra("Transaction_Status_Amount", amount)
            // The session's offline mode flag becomes true exactly when a third-party request is
            // present, and false otherwise. This happens on every success.
            SessionState.getInstance().isOfflineMode =
                SessionState.getInstance().thirdPartyRequest != null
            // For settlement (5021), the accepted title, the total count and the detail list are
            // added. The list is cast to Serializable so it can travel as an extra.
            if (transactionCode == 5021) {
                intent.putExtra(
                    "Transaction_Status_Title",
                    getString(R.string.TRANSACTION_STATUS_TITLE_SETTLEMENT_ACCEPTED)
                )

                intent.putExtra("Transaction_Status_Total_Trx", settlementTotalTrx)
                intent.putExtra(
                    "Confirm_Settlement_Detail_List",
                    settlementDetails as Serializable?
                )
            } else if (transactionCode == 5020) {
                // For 5020, a refund gets the refund title. A void gets the void-refund title when
                // the session detail has status 106, and the plain void title otherwise. For
                // example, refundFlow false with status 106 gives the void-refund title.
                if (refundFlow)
                    intent.putExtra(
                        "Transaction_Status_Title",
                        getString(R.string.TRANSACTION_STATUS_TITLE_REFUND_SUCCESSFUL)
                    )
                else {
                    val transactionDetail = SessionState.getInstance().transactionDetail
                    if (transactionDetail != null &&
                        transactionDetail.transactionStatus == 106
                    )
                        intent.putExtra(
                            "Transaction_Status_Title",
                            getString(R.string.TRANSACTION_STATUS_TITLE_VOID_REFUND_SUCCESSFUL)
                        )
                    else
                        intent.putExtra(
                            "Transaction_Status_Title",
                            getString(R.string.TRANSACTION_STATUS_TITLE_VOID_SUCCESSFUL)
                        )
                }
                // The transaction fields read from extras are forwarded, including nulls for
                // fields this flow did not read.
                intent.putExtra("Transaction_Status_Trx_Id", transactionId)
                intent.putExtra("Transaction_Status_Payment_Mode_Id", paymentModeId)
                intent.putExtra("Transaction_Status_Card_No", maskedPan)
                intent.putExtra("Transaction_Status_Approval_Code", approvalCode)
                intent.putExtra("Transaction_Status_Invoice_No", invoiceNo)
                intent.putExtra("Transaction_Status_QR_Id", qrId)
                intent.putExtra(
                    "Send_Receipt_Receipt_No",
                    receiptNo
                )

                // The receipt URL comes from session.lastMessage, which the void success handler
                // sets from the response's receiptUrl just before calling this method.
                intent.putExtra("QR_Receipt_Receipt_Url", SessionState.getInstance().lastMessage)
                intent.putExtra("Transaction_Status_Rpp_Id", rppId)
            }
        }
        startActivity(intent)
    }

    /** Attach click listeners for primary buttons in the layout. */
    fun bindClickListeners() {
        // Primary and retry both lead to requestVoidPayment, and settlement leads to
        // requestSettlement. Listeners are set even on buttons that stay hidden for the current
        // flow.
        primaryButton?.setOnClickListener { onVoidConfirm() }
        settlementButton?.setOnClickListener { onSettlementConfirm() }
        retryButton?.setOnClickListener { onVoidConfirm() }
    }

    /**
     * Call void payment service; refunds also carry location data. On a
     * response, open transaction status screen.
     */
    fun requestVoidPayment() {
        // The loading dialog is shown for the whole round trip. Each callback dismisses it.
        LoadingViewDialog.showWithMessage(
            this@ConfirmationActivity,
            R.style.Animation_Fade_In,
            getString(R.string.CONFIRMATION_LOADING_CONNECTING_TO_BANK)
        )
        // The request is built from the transaction id and the mode id read from extras.
        val voidPayment = VoidPaymentVO()
        voidPayment.transactionID = transactionId
        voidPayment.paymentModeId = paymentModeId
        // As in settlement, a third-party request adds its auth token and marks the token
        // mandatory.
        if (ThirdPartyIntegrationManager.hasRequest()) {
            voidPayment.authToken = SessionState.getInstance().thirdPartyRequest?.authToken
            voidPayment.isAuthTokenMandatory = true
        }
        // A refund also sends the raw refund amount, the current latitude, longitude and altitude,
        // and the refund flag. It also turns off the session's auto refresh.
        if (refundFlow) {
            voidPayment.amount = refundAmount
            voidPayment.latitude = SSMPOSApp.getLocationProvider().latitude
            voidPayment.longitude = SSMPOSApp.getLocationProvider().longitude
            voidPayment.altitude = SSMPOSApp.getLocationProvider().altitude
            voidPayment.isRefund = true
            SessionState.getInstance().isAutoRefresh = false
        }
        TransactionService.getInstance().voidPayment(
            this@ConfirmationActivity,
            voidPayment,
            object : ServiceErrorHandler.ServiceListener {
                override fun onServiceResult(
                    serviceType: ServiceType,
                    responseObject: Any
                ) {
                    // Ensures the session holds a transaction detail. An existing one is kept, so
                    // the status 106 check in openTransactionStatus sees the detail that was
                    // already in the session.
                    val session: SessionState = SessionState.getInstance()
                    if (session.transactionDetail == null) {
                        session.transactionDetail = TransactionDetailVO()
                    }
                    // A response of another type gives null here, and every session field below
                    // then falls back to null or false.
                    val voidPayment = responseObject as? VoidPaymentVO
                    session.fingerprintEnabled = voidPayment?.isSendReceipt ?: false
                    // A non-empty txID from the response detail is copied into session.userName
                    // and session.userId.
                    if(!voidPayment?.transactionDetail?.txID.isNullOrEmpty())
                    {
                        session.userName = voidPayment?.transactionDetail?.txID
                        session.userId = voidPayment?.transactionDetail?.txID
                    }
                    // The receipt URL stored here is read back as the QR_Receipt_Receipt_Url extra
                    // when the status screen opens.
                    session.lastMessage = voidPayment?.receiptUrl
                    session.userId = voidPayment?.transactionDetail?.transactionDisplayID
                    // Refund success also stores the response's transaction ID and rrefNo in the
                    // session. When a detail is present, it builds an ApplicationResultVO with the
                    // card type (-1 when absent), the masked PAN and the trace number.
                    if (refundFlow) {
                        session.userName =
                            voidPayment?.transactionDetail?.transactionID
                        session.pushToken =
                            voidPayment?.transactionDetail?.rrefNo
                        if (voidPayment?.transactionDetail != null) {
                            val applicationResult = ApplicationResultVO()
                            applicationResult.cardType =
                                voidPayment.transactionDetail?.cardType
                                    ?: -1
                            applicationResult.pan =
                                voidPayment.transactionDetail?.maskedPAN
                            applicationResult.traceNo =
                                voidPayment.transactionDetail?.traceNo
                            session.applicationResult = applicationResult
                        }
                    }

                    // The status screen opens with code 5020 before the loading dialog is
                    // dismissed.
                    openTransactionStatus(5020, null)

                    LoadingViewDialog.dismiss()
                }

                override fun onServiceError(
                    serviceType: ServiceType,
                    error: ReaderException
                ) {
                    // Only business errors open a failure status screen. Any other error just
                    // dismisses the dialog and leaves this screen unchanged, so the user can tap
                    // again.
                    if (error.errorType == ErrorType.SSErrorTypeBusiness) {
                        openTransactionStatus(5020, error)
                    }
                    LoadingViewDialog.dismiss()
                }
            })
    }

    /**
     * Adapter for settlement detail entries displayed in a RecyclerView.
     */
    class SettlementDetailAdapter(items: List<SettlementReceiptDetailVO>?) :
        BaseRecyclerAdapter<SettlementReceiptDetailVO>(
            items
        ) {
        override fun createRowViewHolder(
            parent: ViewGroup,
            viewType: Int
        ): RowViewHolder<SettlementReceiptDetailVO> {
            return SettlementReceiptViewHolder(this, parent, true)
        }

        override fun onRowClicked(item: SettlementReceiptDetailVO) {}
        override fun onRowSelectionChanged(item: SettlementReceiptDetailVO, isChecked: Boolean) {}
    }
}
