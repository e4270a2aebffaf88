/*
 * Builds the payment confirmation screen and reports the merchant's choice to the host activity.
 * The screen shows the amount, method and mode, and, depending on the payment, tip, total,
 * surcharge, recurring, instalment term, cash-out, coupon, rebate, address and refund details. The
 * host must implement Listener. create or setRebateInfo stores the amount and any rebate figures,
 * then onCreateView binds cached views, wires the input listeners and calls
 * populateConfirmationView. That method reads SessionState, UserSession and AppInitializer,
 * chooses what to show by payment method type, mode type and feature flags, and wires the confirm
 * and skip buttons. Confirming can write a typed coupon and an instalment term into SessionState
 * before a Listener callback fires.
 */
package app.payment

import android.content.Context
import android.os.Bundle
import android.text.InputFilter
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import app.base.BaseFragment
import com.baiduri.tap2pay.R
import com.google.android.material.button.MaterialButton
import app.ui.dialog.AlertDialogManager
import app.ui.dialog.AlertDialogType
import util.DisplayUtils
import app.pelrefen.setOnSafeClickListener
import mpos.model.MPOSIdentifier
import com.baiduri.tap2pay.R.id as ViewIds
import my.com.elnefen.SSMobileMPOSCore.common.SSMobileCoreEnumType.PaymentModeType
import my.com.elnefen.SSMobileMPOSCore.common.SSMobileCoreEnumType.PaymentMethodType
import my.com.elnefen.SSMobileMPOSCore.common.SSMobileCoreEnumType.QRType
import my.com.elnefen.SSMobileUIComponent.widget.editText.CustomClearableEditText
import my.com.elnefen.mpos.SSMPOSApp
import my.com.elnefen.mpos.common.Enums
import my.com.elnefen.mpos.model.vo.EppPackageVO
import my.com.elnefen.mpos.model.vo.EppTierVO
import my.com.elnefen.mpos.model.vo.InstantRebateVO
import my.com.elnefen.mpos.model.vo.BraneliaCouponVO
import my.com.elnefen.mpos.ui.payment.PaymentMainActivity
import my.com.elnefen.mpos.ui.payment.qr.MMPQRPaymentActivity
import app.auth2.SessionState
import app.setup.AppInitializer
import app.config2.UserSession
import app.attestation.CoreUtil

/**
 * The fragment keeps only display state of its own. Payment data comes from the SessionState
 * singleton each time the view is populated, so changing the session between a hide and a show
 * changes what the next show displays.
 */
class PaymentConfirmationFragment : BaseFragment() {

    /**
     * Set in onAttach from the host context and cleared in onDetach. Every callback is invoked
     * with a safe call, so a click after detach does nothing.
     */
    private var listener: Listener? = null
    /**
     * Raw amount string from the caller, shown as given in txtAmount and txtCouponOriginalAmount,
     * with no formatting applied here. A null argument to create or setRebateInfo leaves the
     * earlier value in place.
     */
    private var amount: String? = null
    /**
     * Filled from SessionState's email property when the tip row is shown, and read only to choose
     * the tip button's label.
     */
    private var tipAmount: String? = null
    /**
     * Cached views found in bindViews. They may be null if the inflated layout lacks the id, which
     * is why most uses go through safe calls.
     */
    private var couponCodeInput: EditText? = null
    private var lineSeparatorView: View? = null
    private var paymentAmountLayout: View? = null
    private var couponDetailsLayout: View? = null
    private var linearLayoutContainer: View? = null

    /**
     * Bound only when the instalment term row is shown. The confirm handler dereferences it with
     * !! whenever eppTermEnabled is true, so the two must be set together.
     */
    private var termInput: EditText? = null
    /**
     * Set to true in the installment branch and never reset within this class. Once set, every
     * later confirm click validates the term.
     */
    private var eppTermEnabled = false

    /**
     * These hold display-formatted strings from formatAmount. They stay empty, or null for
     * originalAmount, until a discount is applied.
     */
    private var originalAmount: String? = null
    private var discountAmount = ""
    private var roundingAmount = ""
    private var netAmount = ""
    /**
     * Nullable, and always compared with == true, so null and false behave the same throughout.
     */
    private var discountApplied: Boolean? = false

    /**
     * Callbacks the host activity must provide. onConfirmPayment is used for a normal confirm.
     * onPaymentConfirmed(true) is used when a rebate is applied. onPaymentConfirmed(false) comes
     * from the skip button, which is shown only alongside a rebate.
     */
    interface Listener {
        fun onConfirmPayment()
        fun onTipAmountClicked()
        fun onSurchargeRateClicked()
        fun onPaymentConfirmed(discountApplied: Boolean?)
    }

    /**
     * Holds the factory used to build the fragment with its initial amount and rebate values.
     */
    companion object {
        /**
         * Builds a new fragment with the same rules as setRebateInfo. The rebate fields are copied
         * only when discountApplied is true. Each value from vo passes through
         * CoreUtil.formatAmount, so the fields hold display strings rather than numbers.
         */
        fun create(
            amount: String? = null,
            vo: InstantRebateVO? = null,
            discountApplied: Boolean? = null
        ): PaymentConfirmationFragment {

            return PaymentConfirmationFragment().apply {
                if (amount != null) {
                    this.amount = amount
                }
                // With false or null, all four rebate strings keep their defaults and
                // discountApplied stays false, so the view shows the plain amount.
                if (discountApplied == true) {
                    originalAmount = CoreUtil.formatAmount(vo?.amount)
                    netAmount = CoreUtil.formatAmount(vo?.amountNet)
                    this.discountAmount = CoreUtil.formatAmount(vo?.amountDiscount)
                    roundingAmount = CoreUtil.formatAmount(vo?.roundingAdjustment)
                    this.discountApplied = discountApplied
                }
            }
        }
    }

    /**
     * Updates an existing instance and returns it for chaining. The values are read only by
     * populateConfirmationView, so a call made after the view exists takes effect the next time
     * the fragment is shown. Passing discountApplied false or null does not clear rebate values or
     * the flag set by an earlier call.
     */
    fun setRebateInfo(
        amount: String? = null,
        vo: InstantRebateVO? = null,
        discountApplied: Boolean? = null
    ): PaymentConfirmationFragment {

        if (amount != null) {
            this.amount = amount
        }

        if (discountApplied == true) {
            originalAmount = CoreUtil.formatAmount(vo?.amount)
            netAmount = CoreUtil.formatAmount(vo?.amountNet)
            this.discountAmount = CoreUtil.formatAmount(vo?.amountDiscount)
            roundingAmount = CoreUtil.formatAmount(vo?.roundingAdjustment)
            this.discountApplied = discountApplied
        }

        return this
    }

    /* ========================= UI LOGIC ========================= */

    private fun populateConfirmationView(rootView: View) {
        // Fills every dynamic part of the layout in order: method and mode labels, the amount, a
        // branch per payment method type, the address, button handlers, the subtitle, and finally
        // the refund overrides. The method runs again on each show, so it both sets and clears
        // visibility where the layout default would otherwise linger. Any session field it needs
        // may be null; most lookups go through safe calls.
        val ss_paymentSession = SessionState.getInstance().paymentSession
        val ss_configuration = AppInitializer

        val reference = ss_paymentSession?.reference
        val ss_paymentMethodType = ss_paymentSession?.paymentMethodType
        val ss_paymentModeType = ss_paymentSession?.paymentModeType
        val ss_qrType = ss_paymentSession?.qrType

        // The payment method label combines the session reference with the method type name. Both
        // may be null when no payment session exists.
        rootView.findViewById<TextView>(ViewIds.txtPaymentMethod).text =
            SSMPOSApp.getPaymentTypeLabel(reference, ss_paymentMethodType?.typeName)

        // With custom QR subtitles enabled, a QR payment always gets the one-time payment wording
        // with the QR type filled in, whatever the actual mode is.
        if (Enums.AppFeature.QRPaymentEntryCustomSubtitles.isSupported() &&
            ss_paymentMethodType == PaymentMethodType.PaymentMethodTypeQRPayment
        ) {
            ss_paymentSession?.let {
                rootView.findViewById<TextView>(ViewIds.txtPaymentMode).text =
                    resources.getString(
                        R.string.QR_LBL_ONE_TIME_PAYMENT,
                        it.qrType?.qrType
                    )
            }
        } else {
            // Otherwise, with no QR type the mode label comes from the same label lookup as the
            // method. With a QR type, the mode value and QR type are combined through a format
            // string.
            rootView.findViewById<TextView>(ViewIds.txtPaymentMode).text =
                if (ss_qrType == null) {
                    SSMPOSApp.getPaymentTypeLabel(
                        reference,
                        ss_paymentSession?.paymentModeType?.modeValue
                    )
                } else {
                    resources.getString(
                        R.string.QR_PAYMENT_PAYMENT_MODE_QR_TYPE,
                        ss_paymentSession?.paymentModeType?.modeValue,
                        ss_qrType.qrType
                    )
                }
        }

        // The currency symbol comes from the app configuration. The amount beside it is written
        // before the branches below, which may overwrite it with netAmount.
        rootView.findViewById<TextView>(ViewIds.txtCurrency).text = ss_configuration.configuration2.currencySymbol
        rootView.findViewById<TextView>(ViewIds.txtAmount).text = amount

        // Only card, QR and Branelia methods change the layout further. Any other method type
        // keeps the basic labels set above.
        when (ss_paymentMethodType) {

            // The card branch handles refund titles, the card icon, the rebate display, recurring
            // details, coupon scanning, tip, total, surcharge, instalment term and cash-out.
            PaymentMethodType.PaymentMethodTypeCardPayment -> {

                // The refund title and amount title are used only when the refund-with-admin-login
                // feature is on. The transaction ID row appears only when a transaction detail
                // exists in the session.
                if (Enums.AppFeature.RefundWithLoginAdmin.isSupported() &&
                    ss_paymentModeType == PaymentModeType.PaymentModeTypeCardRefundPayment
                ) {
                    rootView.findViewById<TextView>(ViewIds.txtTitle)
                        .text = getString(R.string.PAYMENT_CONFIRM_REFUND_TITLE)

                    rootView.findViewById<TextView>(ViewIds.txtAmountTitle)
                        .text = resources.getString(R.string.PAYMENT_CONFIRM_REFUND_AMOUNT)

                    SessionState.getInstance().transactionDetail?.let {
                        rootView.findViewById<View>(ViewIds.dividerTransactionId)?.visibility = View.VISIBLE
                        rootView.findViewById<LinearLayout>(ViewIds.layoutTransactionId)?.visibility = View.VISIBLE

                        rootView.findViewById<TextView>(ViewIds.txtTransactionId)?.text =
                            it.transactionDisplayID
                    }
                }

                // Card payments show the payment-type image container and hide the QR-type one.
                // The QR branch does the reverse.
                rootView.findViewById<ConstraintLayout>(R.id.layout_payment_confirmation_imgPayment).visibility =
                    View.VISIBLE

                rootView.findViewById<ConstraintLayout>(R.id.layout_payment_confirmation_imgQRType).visibility =
                    View.GONE

                // With a rebate, the big amount becomes the net amount, the rebate breakdown
                // replaces the normal amount details, and the confirm button text changes. The
                // skip button also appears so the merchant can pay without the discount.
                if (discountApplied == true) {
                    rootView.findViewById<TextView>(ViewIds.txtAmount).text = netAmount
                    rootView.findViewById<TextView>(ViewIds.txtOriginalAmount).text = originalAmount
                    rootView.findViewById<TextView>(ViewIds.txtDiscountAmount).text = discountAmount
                    rootView.findViewById<TextView>(ViewIds.txtRoundingAdjustment).text = roundingAmount

                    rootView.findViewById<LinearLayout>(ViewIds.layoutRebateDetails).visibility = View.VISIBLE
                    rootView.findViewById<LinearLayout>(ViewIds.layoutAmountDetails).visibility = View.GONE

                    rootView.findViewById<MaterialButton>(ViewIds.btnSkipPayment).visibility = View.VISIBLE
                    rootView.findViewById<MaterialButton>(ViewIds.btnConfirmPayment)
                        .setText(R.string.PAYMENT_BTN_PROCEED_DISCOUNT)
                }

                // Each listed card or Branelia mode maps to a fixed drawable resource. Any other
                // mode, for example PaymentModeTypeCardVoidPayment, passes null, which clears the
                // image.
                rootView.findViewById<ImageView>(R.id.cardView_payment_imgViewPayment).setImageDrawable(
                    when (ss_paymentModeType) {
                        PaymentModeType.PaymentModeTypeCardOneTimePayment ->
                            ContextCompat.getDrawable(requireContext(), 2131230985)

                        PaymentModeType.PaymentModeTypeCardInstallmentPayment ->
                            ContextCompat.getDrawable(requireContext(), 2131230960)

                        PaymentModeType.PaymentModeTypeCardRecurringPayment ->
                            ContextCompat.getDrawable(requireContext(), 2131231059)

                        PaymentModeType.PaymentModeTypeCardRefundPayment ->
                            ContextCompat.getDrawable(requireContext(), 2131231063)

                        PaymentModeType.PaymentModeTypeCardQuickChip ->
                            ContextCompat.getDrawable(requireContext(), 2131231054)

                        PaymentModeType.PaymentModeTypeBraneliaOneTimePayment ->
                            ContextCompat.getDrawable(requireContext(), 2131230987)

                        PaymentModeType.PaymentModeTypeBraneliaInstallmentPayment ->
                            ContextCompat.getDrawable(requireContext(), 2131230962)

                        PaymentModeType.PaymentModeTypeCardCashOut ->
                            ContextCompat.getDrawable(requireContext(), 2131230919)

                        else -> null
                    }
                )

                // Recurring details are shown only when the mode is recurring and the session
                // holds a recurring payment. The !! below relies on the session value not changing
                // between these two reads.
                if (ss_paymentModeType == PaymentModeType.PaymentModeTypeCardRecurringPayment &&
                    SessionState.getInstance().recurringPayment != null
                ) {
                    val ss_recurringPayment = SessionState.getInstance().recurringPayment!!

                    rootView.findViewById<View>(ViewIds.dividerRecurring).visibility = View.VISIBLE
                    rootView.findViewById<LinearLayout>(ViewIds.layoutRecurring).visibility = View.VISIBLE

                    rootView.findViewById<TextView>(ViewIds.txtRecurringMid).text =
                        ss_recurringPayment.recurringMid

                    rootView.findViewById<TextView>(ViewIds.txtRecurringReferenceId).text =
                        ss_recurringPayment.referenceId

                    rootView.findViewById<TextView>(ViewIds.txtRecurringFrequency).text =
                        ss_recurringPayment.frequency

                    // A blank or null duration is treated as open-ended: the duration field shows
                    // the hint text and the summary uses the unlimited-amount wording built from
                    // the frequency.
                    val duration = ss_recurringPayment.duration

                    if (duration.isNullOrBlank()) {
                        rootView.findViewById<TextView>(ViewIds.txtRecurringDuration).text =
                            resources.getString(R.string.PAYMENT_RECURRING_ENTRY_DURATION_HINT)

                        rootView.findViewById<TextView>(ViewIds.txtRecurringSummary).text =
                            String.format(
                                resources.getString(
                                    R.string.PAYMENT_RECURRING_CONFIRMATION_UNLIMITED_AMOUNT_FREQUENCY
                                ),
                                ss_recurringPayment.frequency
                            )
                    } else {
                        // A set duration is shown as entered. The amount title switches to the
                        // sum-amount wording and the summary uses the limited-amount wording with
                        // the duration filled in.
                        rootView.findViewById<TextView>(ViewIds.txtRecurringDuration).text = duration

                        rootView.findViewById<TextView>(ViewIds.txtAmountTitle).text =
                            resources.getString(R.string.PAYMENT_RECURRING_CONFIRMATION_SUM_AMOUNT)

                        rootView.findViewById<TextView>(ViewIds.txtRecurringSummary).text =
                            String.format(
                                resources.getString(
                                    R.string.PAYMENT_RECURRING_CONFIRMATION_LIMITED_AMOUNT_FREQUENCY
                                ),
                                duration
                            )
                    }
                }

                // Coupon scanning is offered only in an open user session, only when no rebate is
                // applied, and only for card one-time or installment modes.
                if (UserSession.instance.isOpenSession &&
                    discountApplied != true &&
                    (
                            ss_paymentModeType == PaymentModeType.PaymentModeTypeCardOneTimePayment ||
                                    ss_paymentModeType == PaymentModeType.PaymentModeTypeCardInstallmentPayment
                            )
                ) {
                    rootView.findViewById<ConstraintLayout>(ViewIds.layoutScanCoupon).visibility = View.VISIBLE

                    // The click handler casts the context to PaymentMainActivity, so this button
                    // works only when the fragment is hosted there. Any other host throws
                    // ClassCastException on click.
                    rootView.findViewById<ImageButton>(ViewIds.btnScanCoupon).setOnClickListener {
                        (context as PaymentMainActivity).showFragment(
                            PaymentMainActivity.FragmentType.FragmentScanCouponCode,
                            true,
                            false
                        )
                    }
                }

                // Refunds and voids (of a sale's whole amount, with no typed amount) skip tip, total and surcharge entirely.
                if (ss_paymentModeType != PaymentModeType.PaymentModeTypeCardRefundPayment && ss_paymentModeType != PaymentModeType.PaymentModeTypeCardVoidPayment) {

                    // The tip row needs the TipAmount feature and either debug printing or a
                    // non-null session token.
                    val isDebugPrint = UserSession.instance.isDebugPrint
                    val sessionToken = UserSession.instance.sessionToken
                    val shouldShowTipAmount =
                        isDebugPrint || sessionToken != null

                    if (Enums.AppFeature.TipAmount.isSupported() && shouldShowTipAmount) {

                        rootView.findViewById<LinearLayout>(ViewIds.layoutTipAmount)?.visibility = View.VISIBLE

                        // The tip value is read from the session's email property and is expected
                        // to hold a whole-number string. toLong throws NumberFormatException on
                        // anything else.
                        tipAmount = SessionState.getInstance().email

                        val btnTipAmount = rootView.findViewById<MaterialButton>(ViewIds.btn_enter_tip_amt)

                        // A tip of zero or less shows the "enter tip" prompt. Any other value,
                        // including null, shows the formatted tip with the currency symbol.
                        if (tipAmount != null && tipAmount!!.toLong() <= 0) {
                            btnTipAmount?.text =
                                resources.getString(R.string.CONFIRMATION_PAYMENT_ENTER_TIP_AMOUNT)
                        } else {
                            btnTipAmount?.text = resources.getString(
                                R.string.PAYMENT_AMOUNT_VALUE_WITH_CURRENCY,
                                ss_configuration.configuration2.currencySymbol,
                                CoreUtil.formatAmount(tipAmount)
                            )
                        }

                        // The button text set above is only a label. The tip itself is entered
                        // through the listener's onTipAmountClicked.
                        btnTipAmount?.setOnSafeClickListener {
                            listener?.onTipAmountClicked()
                        }
                    }

                    // The total row depends on the TipAmount feature alone, so it can appear even
                    // when the tip row above is hidden.
                    if (Enums.AppFeature.TipAmount.isSupported()) {

                        rootView.findViewById<LinearLayout>(ViewIds.layoutTotalAmount)?.visibility =
                            View.VISIBLE

                        rootView.findViewById<TextView>(ViewIds.txtTotalCurrency)?.text =
                            ss_configuration.configuration2.currencySymbol

                        // The base amount is parsed as a Long from the session's mobileNumber
                        // property. With no tip value, the total below falls back to this base
                        // alone.
                        val ss_mobileNumberValue = SessionState.getInstance().mobileNumber?.toLong()

                        val tipAmountValue = SessionState.getInstance().email?.toLong()

                        // Stays null when either part is missing
                        val totalAmount =
                            if (tipAmountValue != null) ss_mobileNumberValue?.plus(tipAmountValue) else ss_mobileNumberValue

                        // Only a positive tip writes the sum, as a string, into the session's
                        // merchantCode. For example, a base of 1000 and a tip of 150 store "1150".
                        // A zero or missing tip leaves merchantCode unchanged.
                        if (tipAmountValue != null && tipAmountValue > 0L) {
                            SessionState.getInstance().merchantCode =
                                ss_mobileNumberValue?.plus(tipAmountValue).toString()
                        }

                        // The total is converted to a string before formatting, matching the
                        // string input that CoreUtil.formatAmount takes elsewhere in this class.
                        rootView.findViewById<TextView>(ViewIds.txtTotalAmount)?.text =
                            CoreUtil.formatAmount(totalAmount.toString())
                    }

                    // The surcharge row depends only on its layout feature. Its button delegates
                    // to the listener and does not compute any rate here.
                    if (Enums.LayoutFeature.SurchargeRate.isSupported()) {

                        rootView.findViewById<LinearLayout>(ViewIds.layoutSurchargeRate)?.visibility =
                            View.VISIBLE

                        rootView.findViewById<Button>(ViewIds.btn_view_surcharge_rate)?.setOnSafeClickListener {
                            listener?.onSurchargeRateClicked()
                        }
                    }
                }

                // A manual instalment term is requested only for the installment mode with the
                // ManualEppTerm feature. This also arms the term validation in the confirm
                // handler.
                if (ss_paymentModeType ==
                    PaymentModeType.PaymentModeTypeCardInstallmentPayment &&
                    Enums.AppFeature.ManualEppTerm.isSupported()
                ) {
                    eppTermEnabled = true

                    rootView.findViewById<LinearLayout>(ViewIds.layoutEppTerm)?.visibility =
                        View.VISIBLE

                    rootView.findViewById<View>(ViewIds.dividerEppTerm)?.visibility =
                        View.VISIBLE

                    // The term field is looked up as CustomClearableEditText but stored as
                    // EditText. Only its text is read, in the confirm handler and in
                    // submitEppTerm.
                    termInput =
                        rootView.findViewById<CustomClearableEditText>(ViewIds.txtEppTerm)
                }

                // For cash-out, the total is the base amount from mobileNumber plus the cash-out
                // amount from settleDate. For example, 5000 plus 2000 shows a formatted 7000. A
                // missing cash-out amount leaves the total as the base.
                if (ss_paymentModeType == PaymentModeType.PaymentModeTypeCardCashOut) {

                    var totalAmount =
                        SessionState.getInstance().mobileNumber?.toLong()

                    val ss_emailValue =
                        SessionState.getInstance().settleDate?.toLong()

                    ss_emailValue?.let {
                        totalAmount = totalAmount?.plus(it)
                    }

                    rootView.findViewById<LinearLayout>(ViewIds.layoutCashOut)?.visibility =
                        View.VISIBLE

                    rootView.findViewById<LinearLayout>(ViewIds.layoutTotalAmount)?.visibility =
                        View.VISIBLE

                    // This title is a fixed literal rather than a string resource, so it does not
                    // change with the app language.
                    rootView.findViewById<TextView>(ViewIds.txtTotalAmountTitle)?.text =
                        "Total Amount"

                    rootView.findViewById<TextView>(ViewIds.txtCashOutCurrency)?.text =
                        ss_configuration.configuration2.currencySymbol

                    rootView.findViewById<TextView>(ViewIds.txtCashOutAmount)?.text =
                        CoreUtil.formatAmount(ss_emailValue.toString())

                    rootView.findViewById<TextView>(ViewIds.txtTotalCurrency)?.text =
                        ss_configuration.configuration2.currencySymbol

                    rootView.findViewById<TextView>(ViewIds.txtTotalAmount)?.text =
                        CoreUtil.formatAmount(totalAmount.toString())
                }
            }

            // The QR branch swaps the image containers, optionally shows the rebate, sets the
            // QR-type icon and offers coupon scanning.
            PaymentMethodType.PaymentMethodTypeQRPayment -> {

                rootView.findViewById<ConstraintLayout>(R.id.layout_payment_confirmation_imgPayment).visibility =
                    View.GONE

                rootView.findViewById<ConstraintLayout>(R.id.layout_payment_confirmation_imgQRType).visibility =
                    View.VISIBLE

                // The rebate breakdown appears for QR payments only under the two listed
                // application identifiers. Under any other identifier, a QR payment shows the
                // plain amount even when discountApplied is true.
                if ((ss_configuration.configuration2.applicationIdentifier == MPOSIdentifier.MPOSIdentifierAeonBayar.code ||
                            ss_configuration.configuration2.applicationIdentifier == MPOSIdentifier.MPOSIdentifierFassBayar.code) &&
                    discountApplied == true
                ) {

                    rootView.findViewById<TextView>(ViewIds.txtAmount).text =
                        netAmount

                    rootView.findViewById<TextView>(ViewIds.txtOriginalAmount).text =
                        originalAmount

                    rootView.findViewById<TextView>(ViewIds.txtDiscountAmount).text =
                        discountAmount

                    rootView.findViewById<TextView>(ViewIds.txtRoundingAdjustment).text =
                        roundingAmount

                    rootView.findViewById<LinearLayout>(ViewIds.layoutRebateDetails).visibility =
                        View.VISIBLE

                    rootView.findViewById<LinearLayout>(ViewIds.layoutAmountDetails).visibility =
                        View.GONE

                    rootView.findViewById<MaterialButton>(ViewIds.btnSkipPayment).visibility =
                        View.VISIBLE

                    rootView.findViewById<MaterialButton>(ViewIds.btnConfirmPayment)
                        .setText(R.string.PAYMENT_BTN_PROCEED_DISCOUNT)
                }

                // Each listed QR type maps to a fixed drawable resource. Two of the QR types share
                // one drawable, and any unlisted type or a null type clears the image.
                rootView.findViewById<ImageView>(R.id.cardView_payment_imgViewQRType).setImageDrawable(
                    when (ss_qrType) {
                        QRType.QRTypeAliPay ->
                            ContextCompat.getDrawable(requireContext(), 2131231017)

                        QRType.QRTypeDuitNow ->
                            ContextCompat.getDrawable(requireContext(), 2131231023)

                        QRType.QRTypeTouchNGo ->
                            ContextCompat.getDrawable(requireContext(), 2131231040)

                        QRType.QRTypeBoost ->
                            ContextCompat.getDrawable(requireContext(), 2131231020)

                        QRType.QRTypeFasspay ->
                            ContextCompat.getDrawable(requireContext(), 2131231024)

                        QRType.QRTypeGrabPay ->
                            ContextCompat.getDrawable(requireContext(), 2131231025)

                        QRType.QRTypeMaybank ->
                            ContextCompat.getDrawable(requireContext(), 2131231027)

                        QRType.QRTypeMCash ->
                            ContextCompat.getDrawable(requireContext(), 2131231028)

                        QRType.QRTypeWeChatPayCN,
                        QRType.QRTypeWechat ->
                            ContextCompat.getDrawable(requireContext(), 2131231043)

                        QRType.QRTypeAeon ->
                            ContextCompat.getDrawable(requireContext(), 2131231016)

                        QRType.QRTypeUnionPay ->
                            ContextCompat.getDrawable(requireContext(), 2131231041)

                        QRType.QRTypeJoyWallet ->
                            ContextCompat.getDrawable(requireContext(), 2131231032)

                        QRType.QRTypeShopeePay ->
                            ContextCompat.getDrawable(requireContext(), 2131231039)

                        QRType.QRTypeMaya ->
                            ContextCompat.getDrawable(requireContext(), 2131231026)

                        QRType.QRTypePH ->
                            ContextCompat.getDrawable(requireContext(), 2131231036)

                        QRType.QRTypeAAPocket ->
                            ContextCompat.getDrawable(requireContext(), 2131231015)

                        QRType.QRTypePay2Me ->
                            ContextCompat.getDrawable(requireContext(), 2131231030)

                        QRType.QRTypeSakuPay ->
                            ContextCompat.getDrawable(requireContext(), 2131231038)

                        QRType.QRTypeATLAS ->
                            ContextCompat.getDrawable(requireContext(), 2131231018)

                        QRType.QRTypePaydy ->
                            ContextCompat.getDrawable(requireContext(), 2131231031)

                        QRType.QRTypeViet ->
                            ContextCompat.getDrawable(requireContext(), 2131231042)

                        else -> null
                    }
                )

                // QR coupon scanning requires an open session, no applied rebate and the QR
                // one-time mode. As in the card branch, the click casts the host, here to
                // MMPQRPaymentActivity.
                if (UserSession.instance.isOpenSession &&
                    discountApplied != true &&
                    ss_paymentModeType == PaymentModeType.PaymentModeTypeQROneTimePayment
                ) {

                    rootView.findViewById<ConstraintLayout>(ViewIds.layoutScanCoupon).visibility =
                        View.VISIBLE

                    rootView.findViewById<ImageButton>(ViewIds.btnScanCoupon).setOnClickListener {
                        (context as MMPQRPaymentActivity).showFragment(
                            MMPQRPaymentActivity.FragmentType.FragmentQRScanCouponCode,
                            true,
                            false
                        )
                    }
                }
            }

            // The Branelia branch uses the coupon held in the session. It overwrites netAmount,
            // discountAmount and roundingAmount with the coupon's raw strings, which differ from
            // the formatted values that setRebateInfo stores.
            PaymentMethodType.PaymentMethodTypeBraneliaPayment -> {

                // Branelia payments hide the standard amount block and show coupon details instead.
                // These views come from bindViews, hence the safe calls.
                lineSeparatorView?.visibility =
                    View.GONE

                paymentAmountLayout?.visibility =
                    View.GONE

                couponDetailsLayout?.visibility =
                    View.VISIBLE

                // The scan button is hidden because a coupon is already attached. The rounding row
                // starts hidden and is revealed again only by the AMOUNT and PERCENTAGE cases.
                rootView.findViewById<ConstraintLayout>(ViewIds.layoutScanCoupon).visibility =
                    View.GONE

                rootView.findViewById<TextView>(ViewIds.txtCouponRoundingTitle).visibility =
                    View.GONE

                rootView.findViewById<TextView>(ViewIds.txtCouponRoundingAmount).visibility =
                    View.GONE

                val braneliaCoupon = SessionState.getInstance().braneliaCoupon

                // The Branelia branch requires a coupon with finalAmount set. A null coupon or a
                // null finalAmount throws here.
                netAmount = braneliaCoupon?.finalAmount!!

                // This is the formatted copy of finalAmount shown as the final amount. netAmount
                // keeps the raw string.
                val braneliaFinalAmount =
                    CoreUtil.formatAmount(braneliaCoupon?.finalAmount)

                // The coupon type is matched as an exact string. An unrecognised or null type
                // leaves the type, discount and rounding fields with their layout defaults.
                when (braneliaCoupon?.couponType) {

                    "AMOUNT" -> {

                        // AMOUNT coupons must carry both discountedAmount and roundingAmount. A
                        // null in either throws at the !!.
                        discountAmount =
                            braneliaCoupon?.discountedAmount!!

                        roundingAmount =
                            braneliaCoupon?.roundingAmount!!

                        rootView.findViewById<TextView>(ViewIds.txtCouponType).text =
                            braneliaCoupon?.couponType

                        // The discount is stored raw and formatted only for display. The same
                        // applies to rounding below.
                        rootView.findViewById<TextView>(ViewIds.txtCouponDiscountAmount).text =
                            CoreUtil.formatAmount(discountAmount)

                        rootView.findViewById<TextView>(ViewIds.txtCouponDiscountTitle).text =
                            String.format(
                                resources.getString(
                                    R.string.COUPON_VALIDATE_DETAIL_DISCOUNTED_AMOUNT_TITLE
                                ),
                                ss_configuration.configuration2.currencySymbol
                            )

                        rootView.findViewById<TextView>(ViewIds.txtCouponRoundingTitle).visibility =
                            View.VISIBLE

                        rootView.findViewById<TextView>(ViewIds.txtCouponRoundingAmount).visibility =
                            View.VISIBLE

                        rootView.findViewById<TextView>(ViewIds.txtCouponRoundingAmount).text =
                            CoreUtil.formatAmount(roundingAmount)

                        rootView.findViewById<TextView>(ViewIds.txtCouponRoundingTitle).text =
                            String.format(
                                resources.getString(
                                    R.string.COUPON_VALIDATE_DETAIL_ROUNDING_TITLE
                                ),
                                ss_configuration.configuration2.currencySymbol
                            )
                    }

                    "PERCENTAGE" -> {

                        // The coupon value is parsed with toInt and defaults to 0 when absent; a
                        // non-integer string throws NumberFormatException.
                        val braneliaAmount =
                            braneliaCoupon?.couponValue?.toInt() ?: 0

                        // This is integer division, so the result drops any remainder. For
                        // example, 1500 gives 15.
                        val braneliaQtDiscount =
                            (braneliaAmount / 100)

                        roundingAmount =
                            braneliaCoupon?.roundingAmount!!

                        rootView.findViewById<TextView>(ViewIds.txtCouponType).text =
                            braneliaCoupon?.couponType

                        // Unlike the AMOUNT case, this figure is shown without
                        // CoreUtil.formatAmount.
                        rootView.findViewById<TextView>(ViewIds.txtCouponDiscountAmount).text =
                            String.format("%s", braneliaQtDiscount)

                        rootView.findViewById<TextView>(ViewIds.txtCouponDiscountTitle).text =
                            String.format(
                                resources.getString(
                                    R.string.COUPON_VALIDATE_DETAIL_DISCOUNTED_AMOUNT_TITLE
                                ),
                                ss_configuration.configuration2.currencySymbol
                            )

                        rootView.findViewById<TextView>(ViewIds.txtCouponRoundingTitle).visibility =
                            View.VISIBLE

                        rootView.findViewById<TextView>(ViewIds.txtCouponRoundingAmount).visibility =
                            View.VISIBLE

                        rootView.findViewById<TextView>(ViewIds.txtCouponRoundingAmount).text =
                            CoreUtil.formatAmount(roundingAmount)

                        rootView.findViewById<TextView>(ViewIds.txtCouponRoundingTitle).text =
                            String.format(
                                resources.getString(
                                    R.string.COUPON_VALIDATE_DETAIL_ROUNDING_TITLE
                                ),
                                ss_configuration.configuration2.currencySymbol
                            )
                    }

                    "FREE_ITEM" -> {

                        // FREE_ITEM coupons show the coupon description in place of a discount
                        // figure. The rounding row stays hidden as set at the top of the branch.
                        rootView.findViewById<TextView>(ViewIds.txtCouponType).text =
                            resources.getString(
                                R.string.COUPON_VALIDATE_DETAIL_COUPON_TYPE_FREE_ITEM_VALUE
                            )

                        rootView.findViewById<TextView>(ViewIds.txtCouponDiscountAmount).text =
                            braneliaCoupon?.description

                        rootView.findViewById<TextView>(ViewIds.txtCouponDiscountTitle).text =
                            resources.getString(
                                R.string.BRANELIA_COUPON_TYPE_FREE_ITEM
                            )
                    }
                }

                rootView.findViewById<TextView>(ViewIds.txtCouponPromoCode).text =
                    braneliaCoupon?.promoCode

                // The original amount is the caller's raw amount string. The currency and final
                // amount below use the configuration symbol and the formatted finalAmount.
                rootView.findViewById<TextView>(ViewIds.txtCouponOriginalAmount).text =
                    amount

                rootView.findViewById<TextView>(ViewIds.txtCouponOriginalAmountTitle).text =
                    String.format(
                        resources.getString(
                            R.string.COUPON_VALIDATE_DETAIL_ORIGINAL_AMOUNT_TITLE
                        ),
                        ss_configuration.configuration2.currencySymbol
                    )

                rootView.findViewById<TextView>(ViewIds.txtCouponCurrency).text =
                    ss_configuration.configuration2.currencySymbol

                rootView.findViewById<TextView>(ViewIds.txtCouponFinalAmount).text =
                    braneliaFinalAmount

                // The Branelia payment icon uses the same two drawables as the matching modes in
                // the card branch. Other modes clear the image.
                rootView.findViewById<ImageView>(R.id.cardView_payment_imgViewPayment).setImageDrawable(
                    when (ss_paymentModeType) {

                        PaymentModeType.PaymentModeTypeBraneliaOneTimePayment ->
                            ContextCompat.getDrawable(requireContext(), 2131230987)

                        PaymentModeType.PaymentModeTypeBraneliaInstallmentPayment ->
                            ContextCompat.getDrawable(requireContext(), 2131230962)

                        else -> null
                    }
                )

                if (ss_paymentModeType ==
                    PaymentModeType.PaymentModeTypeCardQuickChip
                ) {

                    lineSeparatorView?.visibility =
                        View.GONE

                    paymentAmountLayout?.visibility =
                        View.GONE
                }
            }

            else -> {}
        }

        // The address row is set both ways on every pass, so it does not keep a stale row from an
        // earlier show.
        val ss_address = SessionState.getInstance().address

        if (!ss_address.isNullOrBlank()) {
            rootView.findViewById<View>(ViewIds.dividerAddress).visibility = View.VISIBLE
            rootView.findViewById<LinearLayout>(ViewIds.layoutAddress).visibility = View.VISIBLE
            rootView.findViewById<TextView>(ViewIds.txtAddress).text = ss_address
        } else {
            rootView.findViewById<View>(ViewIds.dividerAddress).visibility = View.GONE
            rootView.findViewById<LinearLayout>(ViewIds.layoutAddress).visibility = View.GONE
        }

        // The click handler runs in a fixed order: store any typed coupon, validate and store the
        // instalment term, then call exactly one listener method. A validation alert returns
        // early, before any callback fires.
        rootView.findViewById<MaterialButton>(ViewIds.btnConfirmPayment).setOnSafeClickListener {

            // A typed coupon code replaces the session's Branelia coupon with a fresh object
            // carrying only the code. Every other coupon field starts unset.
            if (couponCodeInput?.visibility == View.VISIBLE &&
                !couponCodeInput!!.text.isNullOrEmpty()
            ) {

                // The typed code is applied only when the coupon input is visible and non-empty.
                // This overwrites any coupon already in the session, including one set by the
                // Branelia flow.
                val couponValueObject = BraneliaCouponVO()

                couponValueObject.couponCode =
                    couponCodeInput!!
                        .text
                        .toString()

                SessionState.getInstance().braneliaCoupon = couponValueObject
            }

            // An empty term blocks confirmation with the missing-term alert shown on the app's
            // active context, not necessarily this fragment's context.
            if (eppTermEnabled &&
                termInput!!.text.isNullOrEmpty()
            ) {

                AlertDialogManager.show3(
                    SSMPOSApp.getActiveContext(),
                    null,
                    AlertDialogType.AlertDialogTypeSingleAction,
                    0,
                    SSMPOSApp.getActiveContext().getString(
                        R.string.ALERT_PAYMENT_EPP_MISSING_TERM_TITLE
                    ),
                    SSMPOSApp.getActiveContext().getString(
                        R.string.ALERT_PAYMENT_EPP_MISSING_TERM_MSG
                    ),
                    SSMPOSApp.getActiveContext().getString(
                        R.string.ALERT_BTN_OK
                    ),
                    null
                )

                return@setOnSafeClickListener
            }

            if (eppTermEnabled &&
                !termInput!!.text.isNullOrEmpty()
            ) {

                // The term is parsed with toInt, so non-numeric or overflowing text throws here. A
                // zero term gets its own alert message under the same title.
                if (termInput!!.text.toString().toInt() == 0) {

                    AlertDialogManager.show3(
                        SSMPOSApp.getActiveContext(),
                        null,
                        AlertDialogType.AlertDialogTypeSingleAction,
                        0,
                        SSMPOSApp.getActiveContext().getString(
                            R.string.ALERT_PAYMENT_EPP_MISSING_TERM_TITLE
                        ),
                        SSMPOSApp.getActiveContext().getString(
                            R.string.ALERT_PAYMENT_EPP_MISSING_TERM_ZERO_MSG
                        ),
                        SSMPOSApp.getActiveContext().getString(
                            R.string.ALERT_BTN_OK
                        ),
                        null
                    )

                    return@setOnSafeClickListener
                }

                // The term is stored in the session before the listener runs, so the next step can
                // read it. The rebate check that follows repeats the fallthrough below so the
                // early return covers both paths.
                submitEppTerm()

                if (discountApplied == true) {
                    listener?.onPaymentConfirmed(true)
                } else {
                    listener?.onConfirmPayment()
                }

                return@setOnSafeClickListener
            }

            // Without an instalment term, the choice between the callbacks depends only on whether
            // a rebate is applied.
            if (discountApplied == true) {
                listener?.onPaymentConfirmed(true)
            } else {
                listener?.onConfirmPayment()
            }
        }

        // Skipping reports false so the host can proceed without the rebate. The button is visible
        // only where a rebate is displayed.
        rootView.findViewById<MaterialButton>(ViewIds.btnSkipPayment).setOnSafeClickListener {
            listener?.onPaymentConfirmed(false)
        }

        // Only hides the subtitle. Nothing here shows it again, so the layout's default visibility
        // applies when the feature is supported.
        if (!Enums.LayoutFeature.PaymentConfirmSubtitle.isSupported()) {
            rootView.findViewById<TextView>(ViewIds.txtSubtitle).visibility =
                View.GONE
        }

        // This block runs last, so for a refund it overwrites the title, subtitle, method, mode,
        // currency and amount title that the branches above set.
        if (Enums.AppFeature.MatchRefundNonCardPresent.isSupported()) {

            // The payment session is read again here rather than reusing the earlier value, so it
            // reflects the session at this point in the method.
            val ss_paymentSession =
                SessionState.getInstance().paymentSession

            if (ss_paymentSession?.paymentModeType ==
                PaymentModeType.PaymentModeTypeCardRefundPayment
            ) {

                rootView.findViewById<TextView>(ViewIds.txtTitle).text =
                    getString(R.string.CONFIRM_REFUND_PAYMENT_TITLE)

                rootView.findViewById<TextView>(ViewIds.txtSubtitle).text =
                    getString(R.string.CONFIRM_REFUND_PAYMENT_SUBTITLE)

                rootView.findViewById<TextView>(ViewIds.txtPaymentMethod).text =
                    getString(R.string.CONFIRM_REFUND_PAYMENT_METHOD)

                rootView.findViewById<TextView>(ViewIds.txtPaymentMode).text =
                    getString(R.string.CONFIRM_REFUND_PAYMENT_MODE)

                // The currency is prefixed with a minus sign to mark the amount as money going
                // back.
                rootView.findViewById<TextView>(ViewIds.txtCurrency).text =
                    "- ${ss_configuration.configuration2.currencySymbol}"

                rootView.findViewById<LinearLayout>(ViewIds.layoutRefundReference).visibility =
                    View.VISIBLE

                // The refund reference shown is the session's pushToken value.
                rootView.findViewById<TextView>(ViewIds.txtRefundReference).text =
                    SessionState.getInstance().pushToken

                rootView.findViewById<TextView>(ViewIds.txtAmountTitle).text =
                    getString(R.string.PAYMENT_CONFIRM_REFUND_AMOUNT)

                rootView.findViewById<LinearLayout>(ViewIds.layoutAuthorizedAmount).visibility =
                    View.VISIBLE

                rootView.findViewById<TextView>(ViewIds.txtAuthorizedCurrency).text =
                    ss_configuration.configuration2.currencySymbol

                // The authorized amount is shown raw here, while the remaining-balance calculation
                // below formats it first.
                rootView.findViewById<TextView>(ViewIds.txtAuthorizedAmount).text =
                    SessionState.getInstance().transactionDetail?.amountAuthorized

                rootView.findViewById<View>(ViewIds.dividerAuthorizedAmount).visibility =
                    View.VISIBLE

                rootView.findViewById<View>(ViewIds.dividerRefundReference).visibility =
                    View.VISIBLE

                // Both amounts pass through CoreUtil.formatAmount and then have their commas
                // stripped before parsing. Anything that still fails to parse counts as 0.0.
                val amountAuthorized =
                    CoreUtil.formatAmount(
                        SessionState.getInstance().transactionDetail?.amountAuthorized
                    )

                val maxRefundAllowed =
                    CoreUtil.formatAmount(
                        SessionState.getInstance().transactionDetail?.maxRefundAllowed
                    )

                val amountAu =
                    amountAuthorized.replace(",", "").toDoubleOrNull() ?: 0.0

                val maxRefund =
                    maxRefundAllowed.replace(",", "").toDoubleOrNull() ?: 0.0

                // For example, authorized 1,000.00 and max refund 600.00 give a remaining balance
                // of 400.0.
                val remainingBalance =
                    amountAu - maxRefund

                // The check compares the two formatted strings, not the parsed numbers. The
                // remaining-balance row appears only when they differ, so a full refund allowance
                // shows no row.
                if (maxRefundAllowed != amountAuthorized) {

                    rootView.findViewById<LinearLayout>(ViewIds.layoutRemainingBalance).visibility =
                        View.VISIBLE

                    rootView.findViewById<TextView>(ViewIds.txtRemainingBalanceCurrency).text =
                        ss_configuration.configuration2.currencySymbol

                    // Two decimals are formatted with the default locale, which may use a comma as
                    // the decimal separator.
                    rootView.findViewById<TextView>(ViewIds.txtRemainingBalance).text =
                        String.format(
                            "%.2f",
                            remainingBalance
                        )

                    rootView.findViewById<View>(ViewIds.dividerRemainingBalance).visibility =
                        View.VISIBLE
                }
            }
        }
    }

    /**
     * Builds an EPP package holding a single tier whose term is the typed number, then replaces
     * any package already in the session. It requires termInput to be non-null with integer text;
     * the confirm handler checks it is non-empty and non-zero first.
     */
    private fun submitEppTerm() {
        val eppTierVO =
            EppTierVO()

        val eppPackageVO =
            EppPackageVO()

        val eppTierList: ArrayList<EppTierVO> =
            ArrayList()

        eppTierVO.term =
            termInput!!.text.toString().toInt()

        eppTierList.add(eppTierVO)

        eppPackageVO.eppTierList =
            eppTierList

        SessionState.getInstance().eppPackage =
            eppPackageVO
    }

    /**
     * bindViews must run first. The container is cast to View without a null check, so a layout
     * missing linear_layout_container throws here.
     */
    private fun setupInputListeners() {

        // The coupon code is capped at 36 characters as typed.
        couponCodeInput?.filters =
            arrayOf(InputFilter.LengthFilter(36))

        // Enter hides the keyboard only on key release. Returning false lets the EditText still
        // handle the key itself.
        couponCodeInput?.setOnKeyListener { view, keyCode, keyEvent ->
            if (keyCode == KeyEvent.KEYCODE_ENTER) {
                if (keyEvent.action == KeyEvent.ACTION_UP) {
                    DisplayUtils.hideKeyboard(activity)
                }
            }
            false
        }

        (linearLayoutContainer as View).setOnTouchListener { view, motionEvent ->
            DisplayUtils.hideKeyboard(activity)
            // Returning true consumes every touch on the container, so its children behind it do
            // not get those touch events through it.
            true
        }
    }

    /**
     * Caches the views that setupInputListeners and the Branelia branch read. Any id missing from
     * the layout leaves its field null.
     */
    private fun bindViews(rootView: View) {
        couponCodeInput =
            rootView.findViewById(R.id.txt_coupon_code)

        lineSeparatorView =
            rootView.findViewById(R.id.line_seperator_view)

        paymentAmountLayout =
            rootView.findViewById(R.id.layout_payment_confirmation_amount)

        couponDetailsLayout =
            rootView.findViewById(R.id.layout_coupon_code_details)

        linearLayoutContainer =
            rootView.findViewById(R.id.linear_layout_container)
    }

    /**
     * Attaching to a context that does not implement Listener throws immediately, so a host with
     * the wrong type fails on attach rather than on the first click.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is Listener) {
            listener = context
        } else {
            throw RuntimeException(
                "$context must implement PaymentConfirmationFragmentListener"
            )
        }
    }

    /**
     * Inflates without attaching to the container, as the fragment manager adds the view itself.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        val rootView =
            inflater.inflate(R.layout.fragment_payment_confirmation, container, false)

        // The order matters: views must be cached before the listeners use them and before the
        // Branelia branch hides layouts through them.
        bindViews(rootView)
        setupInputListeners()
        populateConfirmationView(rootView)

        return rootView
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Clearing the listener here turns any later clicks into no-ops instead of calls into a
     * detached activity.
     */
    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    /**
     * Showing a hidden fragment re-runs the full population against the current session, so
     * changes made while hidden, such as the tip value, appear. The click listeners are set again
     * and replace the earlier ones.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!hidden) {
            populateConfirmationView(requireView())
        }
    }

    /**
     * Hides the soft keyboard whenever the fragment pauses, so it does not stay open over the next
     * screen.
     */
    override fun onPause() {
        super.onPause()
        DisplayUtils.hideKeyboard(activity)
    }
}
