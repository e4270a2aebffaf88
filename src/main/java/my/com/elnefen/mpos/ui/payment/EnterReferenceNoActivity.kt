/*
 * Lets the user type a reference number and look up a transaction to refund. onCreate reads the
 * fragment type from the intent, binds views, sets labels, registers the inputs and attaches
 * listeners, in that order. Each text or focus change re-checks whether the submit button may be
 * enabled. Submitting stores the reference as SessionState's pushToken and asks PaymentController
 * for the transaction status. The returned detail is saved in SessionState, and the screen then
 * opens PaymentMainActivity or shows an alert depending on the status and the remaining refundable
 * amount.
 */
package my.com.elnefen.mpos.ui.payment

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import app.codec.TextUtil
import com.baiduri.tap2pay.R
import com.google.android.material.button.MaterialButton
import app.ui.dialog.AlertDialogManager
import app.ui.dialog.AlertDialogType
import util.DisplayUtils
import error.ReaderException
import app.filter.RegexInputFilter
import com.baiduri.tap2pay.R.id as ViewIds
import app.loadingview.LoadingViewDialog
import my.com.elnefen.SSMobileMPOSCore.common.SSMobileCoreEnumType.ServiceType
import my.com.elnefen.SSMobileUIComponent.widget.editText.CustomClearableEditText
import my.com.elnefen.SSMobileUIComponent.widget.editText.CustomClearableTextInputLayout
import my.com.elnefen.mpos.SSMPOSApp
import my.com.elnefen.mpos.model.vo.TransactionStatusVO
import my.com.elnefen.mpos.ui.base.MPOSAppBaseActivity
import my.com.elnefen.mpos.ui.settings.SupportActivity
import app.payment.EnterReferenceNoFragment.FragmentType
import app.auth2.PaymentController
import app.auth2.ServiceErrorHandler
import app.auth2.SessionState

/**
 * Implements both edit-text callbacks so that typing and focus changes can re-evaluate the submit
 * button.
 */
class EnterReferenceNoActivity : MPOSAppBaseActivity(),
    CustomClearableEditText.TextChangeCallback,
    CustomClearableEditText.FocusChangeCallback {

    private var titleLabel: TextView? = null
    private var subtitleLabel: TextView? = null
    private var refundContainer: View? = null

    private var submitButton: Button? = null

    private var contentLayout: View? = null

    private var refNoInput: CustomClearableTextInputLayout? = null
    /**
     * Inputs checked by areAllInputsFilled and cleared by clearInputFocus; initInputs fills it
     * with refNoInput alone.
     */
    private var inputLayouts: ArrayList<CustomClearableTextInputLayout>? = null

    /**
     * Falls back to the QR type when the intent carries no MATCHED_REFUND extra.
     */
    private var refundType: FragmentType? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_enter_reference_no)
        setAppBarLeftButton(MPOSAppBaseActivity.AppBarLeftButton.BACK)

        // readRefundType must run before updateLabels, which switches the labels on refundType.
        // bindViews must precede initInputs, which adds the bound refNoInput to inputLayouts.
        // onResume and onPause rely on inputLayouts already existing.
        readRefundType()
        bindViews()
        updateLabels()
        initInputs()
        setupListeners()
    }

    override fun onResume() {
        super.onResume()
        // Focuses the reference field, then after 100 ms calls the dismissKeyboard helper on the
        // field's message queue.
        refNoInput!!.requestFocus()
        refNoInput!!.postDelayed({ dismissKeyboard(this) }, 100)
    }

    override fun onPause() {
        super.onPause()
        // Clears focus from every input and hides the keyboard whenever the screen leaves the
        // foreground.
        clearInputFocus()
        DisplayUtils.hideKeyboard(this)
    }

    override fun onBeforeTextChanged(v: View, s: CharSequence) {}

    override fun onAfterTextChanged(view: View, s: Editable) {
        // The button is looked up by ID on every change; if the layout has no such view, nothing
        // happens.
        val submitBtn = findViewById<MaterialButton>(ViewIds.submitButton)
        if (submitBtn != null) {
            submitBtn.isEnabled = isSubmitEnabled
        }
    }

    override fun onTextEdited(s: String) {}

    override fun onFocusChange(view: View?, hasFocus: Boolean) {
        val submitBtn = findViewById<MaterialButton>(ViewIds.submitButton)
        if (submitBtn != null) {
            submitBtn.isEnabled = isSubmitEnabled
        }
    }

    private fun bindViews() {
        contentLayout = findViewById<LinearLayout>(ViewIds.contentLayout)
        refNoInput = findViewById<CustomClearableTextInputLayout>(ViewIds.refNoInput)
        titleLabel = findViewById<TextView>(ViewIds.titleLabel)
        subtitleLabel = findViewById<TextView>(ViewIds.subtitleLabel)
        refundContainer = findViewById<LinearLayout>(ViewIds.refundContainer)
        submitButton = findViewById<Button>(ViewIds.supportButton)
    }

    private fun updateLabels() {
        val session = SessionState.getInstance().paymentSession

        // The title defaults to the current payment session's option name. The refund type then
        // replaces the title, subtitle and hint and shows the refund container.
        titleLabel?.text = session?.moreOptionType?.optionName

        if (refundType == FragmentType.EnterReferenceNoFragmentFragmentTypeRefund) {
            titleLabel?.text = resources.getString(R.string.ENTER_REFUND_REF_NO_TITLE)
            subtitleLabel?.text = resources.getString(R.string.ENTER_REFUND_REF_NO_SUBTITLE)
            refNoInput?.setHint(resources.getString(R.string.ENTER_REFUND_REF_NO))
            refundContainer?.visibility = View.VISIBLE
        }
    }

    private fun setupListeners() {
        // Replaces any existing filters on the field: only alphanumeric characters are accepted,
        // up to 40 of them.
        refNoInput!!.customEditText.filters = arrayOf<InputFilter>(
            RegexInputFilter.AlphanumericFilter(),
            InputFilter.LengthFilter(40)
        )
        // The handler returns false, so the key event still reaches the edit text's default
        // handling after the keyboard is hidden.
        refNoInput?.customEditText?.setOnKeyListener { view, i, event ->
            handleEnterKey(this, view, i, event)
        }

        // Any touch on the content area hides the keyboard, and returning true consumes the touch.
        contentLayout!!.setOnTouchListener { view, event ->
            handleTouch(this, view, event)
        }

        val submitBtn = findViewById<MaterialButton>(ViewIds.submitButton)
        submitBtn?.setOnClickListener { view -> handleSubmitClick(this, view) }

        val supportBtn = findViewById<Button>(ViewIds.supportButton)
        supportBtn?.setOnClickListener { view -> handleSupportClick(this, view) }
    }

    private fun initInputs() {
        inputLayouts = ArrayList()
        inputLayouts!!.add(refNoInput!!)

        inputLayouts!!.forEach {
            it.customEditText.setCustomClearableEditTextUI(ContextCompat.getDrawable(this, R.drawable.icn_cancel))
            it.customEditText.setCustomClearableEditTextOnTextChangeListener(this)
        }
    }

    /**
     * Example: text "AB12" with no error shown gives true, while empty text or an enabled error
     * gives false. If refNoInput is null, null == false is false, so the button stays disabled.
     */
    private val isSubmitEnabled: Boolean
        get() {
            val isInputFilled = areAllInputsFilled()
            return isInputFilled && refNoInput?.isErrorEnabled == false
        }

    private fun areAllInputsFilled(): Boolean {
        // none() is true for an empty list, so with no registered inputs this check would pass.
        return inputLayouts!!.none { TextUtil.isNullOrEmpty(it.text) }
    }

    private fun clearInputFocus() {
        inputLayouts!!.forEach { it.customEditText.clearFocus() }
    }

    private fun dismissKeyboard(activity: EnterReferenceNoActivity) {
        DisplayUtils.showKeyboard(activity)
    }

    private fun readRefundType() {
        val bundle = intent.extras
        // The extra is cast directly, so a value of any other type throws ClassCastException,
        // while a missing extra yields null.
        refundType = bundle?.get("MATCHED_REFUND") as FragmentType?

        if (refundType == null) {
            refundType = FragmentType.EnterReferenceNoFragmentFragmentTypeQR
        }
    }

    /**
     * Acts only on key release, so one Enter press hides the keyboard and clears focus once.
     */
    private fun handleEnterKey(activity: EnterReferenceNoActivity, view: View, keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_ENTER && event.action == KeyEvent.ACTION_UP) {
            DisplayUtils.hideKeyboard(activity)
            activity.clearInputFocus()
        }
        return false
    }

    private fun handleTouch(activity: EnterReferenceNoActivity, view: View, event: MotionEvent): Boolean {
        DisplayUtils.hideKeyboard(activity)
        return true
    }

    private fun handleSubmitClick(activity: EnterReferenceNoActivity, view: View) {
        activity.submitReference()
    }

    private fun handleSupportClick(activity: EnterReferenceNoActivity, view: View) {
        activity.navigateTo(5027, null)
    }

    private fun submitReference() {
        clearInputFocus()
        // The !! throws if the field's text is null; a submit with no text is otherwise avoided by
        // the button being disabled.
        lookupRefund(refNoInput?.text!!)
    }

    private fun lookupRefund(refNo: String) {
        val transactionStatus = TransactionStatusVO()
        transactionStatus.referenceNo = refNo

        // The reference is saved to SessionState and the loading dialog is shown before the query
        // is sent.
        SessionState.getInstance().pushToken = refNo
        LoadingViewDialog.show(this, R.style.Animation_Fade_In)

        PaymentController.getInstance()
            .queryTransactionStatus(
                SSMPOSApp.getActiveContext(),
                transactionStatus,
                object : ServiceErrorHandler.ServiceListener {

                    // The loading dialog is closed and the exception's message is shown in a
                    // single-button error alert.
                    override fun onServiceError(serviceType: ServiceType, e: ReaderException) {
                        LoadingViewDialog.dismiss()
                        AlertDialogManager.show3(
                            SSMPOSApp.getActiveContext(),
                            null,
                            AlertDialogType.AlertDialogTypeNoAction,
                            0,
                            resources.getString(R.string.ALERT_ERROR_TITLE),
                            e.message,
                            resources.getString(R.string.ALERT_BTN_OK),
                            null
                        )
                    }

                    override fun onServiceResult(serviceType: ServiceType, response: Any) {
                        LoadingViewDialog.dismiss()

                        val txnStatus = response as TransactionStatusVO
                        val txnDetail = txnStatus.transactionDetail
                        // Strip separators so the amount can be read as a whole number.
                        val refundAmountRemain = txnDetail?.maxRefundAllowed?.let {
                            // Example: "1,234.50" becomes "123450", giving 123450; a null or empty
                            // value gives 0. Any other non-digit character left after stripping
                            // makes toLong throw NumberFormatException.
                            Regex("[,\\.]").replace(it, "")?.takeIf { it.isNotEmpty() }
                                ?.let { it.toLong() } ?: 0L
                        } ?: 0L

                        // The detail is stored even when it is null, replacing any previous value
                        // before the checks below read it back.
                        SessionState.getInstance().transactionDetail = txnDetail
                        if (SessionState.getInstance().transactionDetail != null) {
                            // The refund screen opens only when the status equals 104 and some
                            // amount remains; the return skips the alerts below.
                            if (SessionState.getInstance().transactionDetail?.transactionStatus == 104
                                && 0 < refundAmountRemain
                            ) {
                                navigateTo(5016, null)
                                return
                            }
                        }

                        // With a detail present and nothing left to refund, the user sees "fully
                        // refunded". Every other case, including a missing detail or a positive
                        // amount with a status other than 104, shows "Refund not found."
                        if (SessionState.getInstance().transactionDetail != null
                            && refundAmountRemain == 0L
                        ) {
                            AlertDialogManager.show3(
                                SSMPOSApp.getActiveContext(),
                                null,
                                AlertDialogType.AlertDialogTypeNoAction,
                                0,
                                resources.getString(R.string.ALERT_ERROR_TITLE),
                                "Transaction fully refunded.",
                                resources.getString(R.string.ALERT_BTN_OK),
                                null
                            )
                        } else {
                            AlertDialogManager.show3(
                                SSMPOSApp.getActiveContext(),
                                null,
                                AlertDialogType.AlertDialogTypeNoAction,
                                0,
                                resources.getString(R.string.ALERT_ERROR_TITLE),
                                "Refund not found.",
                                resources.getString(R.string.ALERT_BTN_OK),
                                null
                            )
                        }
                    }
                }
            )
    }

    // Route codes: 5016 refund payment, 5027 support.
    fun navigateTo(route: Int, bundle: Intent?) {
        // 5016 starts PaymentMainActivity without expecting a result, and 5027 opens
        // SupportActivity for a result with the route as request code. Other codes do nothing.
        when (route) {
            5016 -> {
                val refundIntent = Intent(this, PaymentMainActivity::class.java)
                startActivity(refundIntent)
            }
            5027 -> {
                val supportIntent = Intent(this, SupportActivity::class.java)
                startActivityForResult(supportIntent, route)
            }
        }
    }
}
