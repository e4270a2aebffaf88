/*
 * Runs a screen that, depending on an intent extra, either collects a phone number and an amount
 * to request a cash coupon or collects a phone number or an email to send a form. onCreate binds
 * the views, reads the ActivityType extra, then wires listeners and picks which of the two layouts
 * is visible. Text, focus and key callbacks from the clearable fields keep phone and email
 * mutually exclusive and recompute the submit button's enabled state through the two validate
 * methods. A submit shows a loading view, builds a value object from the fields and UserSession,
 * and sends it through CouponRequestManager. Success opens BraneliaPopupDialog, whose confirm
 * clears the fields and finishes the activity.
 */
package my.com.elnefen.mpos.ui.branelia

import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import app.auth2.CouponRequestManager
import app.auth2.ServiceErrorHandler
import app.codec.TextUtil
import com.baiduri.tap2pay.R
import app.config2.UserSession
import app.ui.dialog.AlertDialogManager
import app.ui.dialog.AlertDialogType
import util.DisplayUtils
import error.ErrorType
import error.ReaderException
import app.loadingview.LoadingViewDialog
import my.com.elnefen.SSMobileMPOSCore.common.SSMobileCoreEnumType
import my.com.elnefen.SSMobileUIComponent.widget.editText.CustomClearableEditText
import my.com.elnefen.SSMobileUIComponent.widget.editText.CustomClearableTextInputLayout
import my.com.elnefen.mpos.SSMPOSApp
import my.com.elnefen.mpos.model.vo.CashCouponServiceVO
import my.com.elnefen.mpos.model.vo.CashCouponVO
import my.com.elnefen.mpos.model.vo.SendFormServiceVO
import my.com.elnefen.mpos.model.vo.SendFormVO
import my.com.elnefen.mpos.ui.base.MPOSAppBaseActivity
import app.setup.AppInitializer
import app.branelia.ui.BraneliaPopupDialog
import app.attestation.CoreUtil

/**
 * Acts as its own key, touch, text-change and focus-change listener for the clearable fields, so
 * all those events funnel into the override methods below and share the view fields, activityType
 * and amountValue.
 */
class BraneliaCouponActivity : MPOSAppBaseActivity(
), View.OnKeyListener, View.OnTouchListener,
    CustomClearableEditText.TextChangeCallback, CustomClearableEditText.FocusChangeCallback {

    /**
     * Only its digit count is used: setupListeners turns it into a length filter for
     * amountEditText, which bounds how many digits amountValue can hold.
     */
    private var maxDigits = 0L

    /**
     * Stays null when the intent has no such extra; every if/else on it then takes the send form
     * branch, and showBraneliaDialog sets no popup type.
     */
    private var activityType: ActivityType? = null

    enum class ActivityType {
        FragmentBraneliaCashCoupon,
        FragmentBraneliaMembership
    }

    // views
    private var amountValueText: TextView? = null
    private var zeroAmountText: TextView? = null
    private var titleText: TextView? = null
    private var subtitleText: TextView? = null
    private var amountLayout: LinearLayout? = null
    private var emptyStateLayout: LinearLayout? = null
    private var amountEditText: EditText? = null
    private var cashCouponSubmitButton: Button? = null
    private var sendFormSubmitButton: Button? = null
    private var cashCouponLayout: ConstraintLayout? = null
    private var sendFormLayout: ConstraintLayout? = null
    private var cashCouponInputLayout: CustomClearableTextInputLayout? = null
    private var phoneInputLayout: CustomClearableTextInputLayout? = null
    private var emailInputLayout: CustomClearableTextInputLayout? = null
    /**
     * Raw text of amountEditText, with an empty field stored as "0". Every submit-button check
     * treats exactly "0" as no amount entered.
     */
    private var amountValue: String = "0"

    /**
     * Replaced by a new dialog on each successful submit.
     */
    private var popUpFragment: BraneliaPopupDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        this.setAppBarLeftButton(MPOSAppBaseActivity.AppBarLeftButton.BACK)
        this.setContentView(R.layout.activity_branelia_coupon)

        // Must be set before setupListeners, which reads it for the amount length filter.
        maxDigits = "999999999999".toLong()

        // Order matters: bindViews must run first because later steps use the views, and
        // readActivityTypeExtra must run before setupViews, which picks the visible layout from
        // activityType.
        bindViews()
        readActivityTypeExtra()
        setupListeners()
        setupViews()
        setupClickListeners()
    }

    override fun onKey(v: View?, keyCode: Int, event: KeyEvent?): Boolean {
        when (keyCode) {
            KeyEvent.KEYCODE_ENTER -> {
                if (event != null
                    && event.action == KeyEvent.ACTION_UP
                ) {
                    // Only the key-up of Enter acts, so one press hides the keyboard and clears
                    // focus once. Returning false leaves the key event unconsumed.
                    clearInputFocus()
                }
            }

            else -> {}
        }

        return false
    }

    /**
     * Keeps phone and email mutually exclusive. Phone text other than exactly the literal "+60 "
     * disables email. With the phone at that text, a non-empty email disables phone, and if email
     * is also empty both stay enabled.
     */
    override fun onTextEdited(text: String?) {
        if (phoneInputLayout?.text != "+60 ") {
            emailInputLayout?.isEnabled = false
            phoneInputLayout?.isEnabled = true
        } else {
            if (emailInputLayout?.text != "") {
                phoneInputLayout?.isEnabled = false
                emailInputLayout?.isEnabled = true
            } else {
                emailInputLayout?.isEnabled = true
                phoneInputLayout?.isEnabled = true
            }
        }
    }

    /**
     * Repeats the phone/email rule, then revalidates with isValidation true, the only path that
     * can put an error message on a field. The cash coupon button also needs an amount other than
     * "0".
     */
    override fun onFocusChange(view: View?, hasFocus: Boolean) {
        if (phoneInputLayout?.text != "+60 ") {
            emailInputLayout?.isEnabled = false
            phoneInputLayout?.isEnabled = true
        } else {
            if (emailInputLayout?.text != "") {
                phoneInputLayout?.isEnabled = false
                emailInputLayout?.isEnabled = true
            } else {
                emailInputLayout?.isEnabled = true
                phoneInputLayout?.isEnabled = true
            }
        }

        if (activityType == ActivityType.FragmentBraneliaCashCoupon) {
            cashCouponSubmitButton?.isEnabled = validateCashCouponInput(true) && amountValue != "0"
        } else {
            sendFormSubmitButton?.isEnabled = validateSendFormInput(true)
        }
    }

    /**
     * Touching either background layout hides the keyboard and clears field focus. Returning true
     * consumes the touch after performClick is called on the touched view.
     */
    override fun onTouch(v: View?, event: MotionEvent?): Boolean {
        clearInputFocus()
        v?.performClick()

        return true
    }

    override fun onBeforeTextChanged(view: View?, text: CharSequence?) {}

    /**
     * Runs after each edit in any of the three clearable fields. It validates with isValidation
     * false, which clears existing errors and sets none, so error messages appear only on focus
     * changes.
     */
    override fun onAfterTextChanged(view: View?, s: Editable?) {
        if (phoneInputLayout?.text == "+60 ") {
            if (emailInputLayout?.text != "") {
                phoneInputLayout?.isEnabled = false
                emailInputLayout?.isEnabled = true
            } else {
                emailInputLayout?.isEnabled = true
                phoneInputLayout?.isEnabled = true
            }
        } else {
            emailInputLayout?.isEnabled = false
            phoneInputLayout?.isEnabled = true
        }

        if (activityType == ActivityType.FragmentBraneliaCashCoupon) {
            val isAmountEntered = amountValue != "0"
            cashCouponSubmitButton?.isEnabled = validateCashCouponInput(false) && isAmountEntered
        } else {
            sendFormSubmitButton?.isEnabled = validateSendFormInput(false)
        }
    }

    /**
     * setupListeners dereferences cashCouponLayout, sendFormLayout and amountEditText with !!, so
     * the layout must contain those three ids. The other views are used through safe calls.
     */
    private fun bindViews() {
        amountValueText = findViewById(R.id.amountValueText)
        titleText = findViewById(R.id.titleText)
        amountLayout = findViewById(R.id.amountLayout)
        amountEditText = findViewById(R.id.amountEditText)
        zeroAmountText = findViewById(R.id.zeroAmountText)
        subtitleText = findViewById(R.id.subtitleTextView)
        emptyStateLayout = findViewById(R.id.emptyStateLayout)
        cashCouponInputLayout = findViewById(R.id.tilCashCoupon)
        cashCouponLayout = findViewById(R.id.clCashCoupon)
        cashCouponSubmitButton = findViewById(R.id.btnCashCoupon)
        phoneInputLayout = findViewById(R.id.tilPhone)
        emailInputLayout = findViewById(R.id.tilEmail)
        sendFormLayout = findViewById(R.id.clSendForm)
        sendFormSubmitButton = findViewById(R.id.btnSendForm)
    }

    private fun setupListeners() {
        // Both layouts get the touch listener whichever one is visible.
        cashCouponLayout!!.setOnTouchListener(this)
        sendFormLayout!!.setOnTouchListener(this)


        cashCouponInputLayout?.getCustomEditText()?.setOnKeyListener(this)
        phoneInputLayout?.getCustomEditText()?.setOnKeyListener(this)
        emailInputLayout?.getCustomEditText()?.setOnKeyListener(this)

        cashCouponInputLayout?.getCustomEditText()
            ?.setCustomClearableEditTextOnTextChangeListener(this)
        phoneInputLayout?.getCustomEditText()?.setCustomClearableEditTextOnTextChangeListener(this)
        emailInputLayout?.getCustomEditText()?.setCustomClearableEditTextOnTextChangeListener(this)

        cashCouponInputLayout?.getCustomEditText()
            ?.setCustomClearableEditTextOnFocusChangeListener(this)
        phoneInputLayout?.getCustomEditText()
            ?.setCustomClearableEditTextOnFocusChangeListener(this)
        emailInputLayout?.getCustomEditText()
            ?.setCustomClearableEditTextOnFocusChangeListener(this)

        // Example: maxDigits 999999999999 has 12 characters, so at most 12 characters can be
        // typed. That keeps amountValue.toLong in updateAmountViews within Long range.
        amountEditText!!.filters =
            arrayOf<InputFilter>(InputFilter.LengthFilter(maxDigits.toString().length))
    }

    private fun setupViews() {
        // Both phone fields get the same cancel icon and the configured prefix and number length.
        // That prefix is what hasPrefix and textWithoutPrefix refer to in the validators and
        // submitters.
        cashCouponInputLayout?.getCustomEditText()?.setCustomClearableEditTextUI(
            ContextCompat.getDrawable(this, R.drawable.icn_cancel)
        )

        // add prefix
        cashCouponInputLayout?.getCustomEditText()?.setPrefix(
            AppInitializer.configuration2.phonePrefix,
            true,
            AppInitializer.configuration2.phoneNumberLength
        )

        phoneInputLayout?.getCustomEditText()?.setCustomClearableEditTextUI(
            ContextCompat.getDrawable(this, R.drawable.icn_cancel)
        )

        // add prefix
        phoneInputLayout?.getCustomEditText()?.setPrefix(
            AppInitializer.configuration2.phonePrefix,
            true,
            AppInitializer.configuration2.phoneNumberLength
        )

        // A null activityType lands in the else branch and shows the send form. In that mode the
        // email field is hidden, though the exclusion rule and validateSendFormInput still read
        // its text.
        if (activityType == ActivityType.FragmentBraneliaCashCoupon) {
            cashCouponLayout?.visibility = View.VISIBLE
            sendFormLayout?.visibility = View.GONE
        } else {
            cashCouponLayout?.visibility = View.GONE
            sendFormLayout?.visibility = View.VISIBLE
            emailInputLayout?.visibility = View.GONE
        }

        // Title and subtitle show the same configured text.
        subtitleText?.text = AppInitializer.configuration2.titleText
        titleText?.text = AppInitializer.configuration2.titleText
    }

    private fun showBraneliaDialog() {
        // setting popup message based on its type
        popUpFragment = BraneliaPopupDialog()
        // Picks the popup type from activityType; a null activityType falls to the empty branch
        // and leaves the type unset.
        when (activityType) {
            ActivityType.FragmentBraneliaCashCoupon -> popUpFragment?.setPopUpType(
                BraneliaPopupDialog.PopUpType.BraneliaPopUpTypeCashCoupon
            )

            ActivityType.FragmentBraneliaMembership -> popUpFragment?.setPopUpType(
                BraneliaPopupDialog.PopUpType.BraneliaPopUpTypeSendForm
            )

            else -> {}
        }
        // Confirming the popup clears all three input fields and finishes the activity.
        popUpFragment!!.setDelegate(object : BraneliaPopupDialog.PopUpDelegate {
            override fun onConfirm() {
                clearInputFieldTexts()
                finish()
            }
        })
        // Shown with the fixed tag "BraneliaDialogFragment" on the activity's fragment manager.
        popUpFragment!!.show(supportFragmentManager, "BraneliaDialogFragment")
    }

    private fun setupClickListeners() {
        // Button state is kept by the text, focus and amount callbacks, so these handlers submit
        // without validating again.
        cashCouponSubmitButton?.setOnClickListener {
            submitCashCoupon()
        }

        sendFormSubmitButton?.setOnClickListener {
            submitSendForm()
        }

        amountEditText?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // Example: deleting the only digit of "5" leaves an empty string, so amountValue
                // becomes "0". updateAmountViews then shows the empty state, and afterTextChanged
                // disables the cash coupon button.
                amountValue = s.toString().takeIf { it.isNotEmpty() }
                    ?: "0"
                updateAmountViews()
            }

            override fun afterTextChanged(s: Editable) {
                // Uses isValidation false, so editing the amount clears any phone error on the
                // cash coupon field instead of showing one.
                val isAmountEntered = amountValue != "0"
                cashCouponSubmitButton?.isEnabled = validateCashCouponInput(false) && isAmountEntered
            }
        })
    }

    /**
     * Opens the keyboard on the amount field and recomputes the cash coupon button state. Passing
     * false means no phone error is shown from here.
     */
    fun lblOnClicked(view: View?) {
        DisplayUtils.showKeyboard(this)
        amountEditText?.requestFocus()
        val isAmountEntered = amountValue != "0"
        cashCouponSubmitButton?.isEnabled = validateCashCouponInput(false) && isAmountEntered
    }

    /**
     * Sends the cash coupon request. The loading view shown first is dismissed in both listener
     * callbacks.
     */
    private fun submitCashCoupon() {
        // loading view
        LoadingViewDialog.show(
            this@BraneliaCouponActivity,
            R.style.Animation_Fade_In
        )

        // set object
        val cashCouponServiceVO = CashCouponServiceVO()
        val cashCouponVO = CashCouponVO()

        // phone value
        if (cashCouponInputLayout?.text != null
            && cashCouponInputLayout?.text!!.isNotEmpty()
        ) {
            // Phone stays null when only the prefix was typed. With a prefix, only the part after
            // it goes through TextUtil.adjustLeadingZero. Without one, the full field text is sent.
            val textInput: String? = cashCouponInputLayout?.getCustomEditText()?.textWithoutPrefix
            cashCouponVO.phone =
                if (!textInput.isNullOrEmpty()) {
                    if (cashCouponInputLayout?.getCustomEditText()?.hasPrefix() == true) {
                        TextUtil.adjustLeadingZero(
                            cashCouponInputLayout?.getCustomEditText()?.textWithoutPrefix, false, true
                        )
                    } else {
                        cashCouponInputLayout?.getCustomEditText()?.text.toString()
                    }
                } else {
                    null
                }
        }

        // Amount is sent as the raw digit string, not the formatted text. terminalAccountId and
        // partnerCode come from UserSession userId and reportKey, and currencyCode is the fixed
        // string "458".
        cashCouponVO.amount = amountValue
        cashCouponVO.terminalAccountId = UserSession.getInstance().userId
        cashCouponVO.partnerCode = UserSession.getInstance().reportKey
        cashCouponVO.currencyCode = "458"
        cashCouponServiceVO.cashCouponVO = cashCouponVO

        // update server
        CouponRequestManager.getInstance()
            .requestCashCoupon(
                SSMPOSApp.getActiveContext(), cashCouponServiceVO,
                object : ServiceErrorHandler.ServiceListener {
                    override fun onServiceError(
                        serviceType: SSMobileCoreEnumType.ServiceType,
                        error: ReaderException
                    ) {
                        // Only business-type errors show an alert carrying the error message.
                        // Other error types only dismiss the loading view. Here the alert is shown
                        // before the dismiss.
                        if (error.errorType == ErrorType.SSErrorTypeBusiness) {
                            AlertDialogManager.show3(
                                SSMPOSApp.getActiveContext(),
                                null,
                                AlertDialogType.AlertDialogTypeNoAction,
                                0,
                                resources.getString(R.string.app_name),
                                error.message,
                                resources.getString(R.string.ALERT_BTN_OK),
                                null
                            )
                        }
                        LoadingViewDialog.dismiss()
                    }

                    override fun onServiceResult(
                        serviceType: SSMobileCoreEnumType.ServiceType,
                        responseObject: Any
                    ) {
                        // The loading view is dismissed before the success popup opens, so the two
                        // never overlap.
                        LoadingViewDialog.dismiss()
                        showBraneliaDialog()
                    }
                })
    }

    /**
     * Sends the form request using whichever of phone and email is filled; unlike the cash coupon
     * request it carries no amount.
     */
    private fun submitSendForm() {
        // loading view
        LoadingViewDialog.show(
            this@BraneliaCouponActivity,
            R.style.Animation_Fade_In
        )

        // set object
        val sendFormServiceVO = SendFormServiceVO()
        val sendFormVO = SendFormVO()

        // email & phone
        if (phoneInputLayout?.text != null
            && phoneInputLayout?.text!!.isNotEmpty()
        ) {
            // Same extraction as submitCashCoupon: null when nothing follows the prefix,
            // TextUtil.adjustLeadingZero on the part after a prefix, otherwise the full field
            // text.
            sendFormVO.phone =
                if (phoneInputLayout?.getCustomEditText()?.textWithoutPrefix.isNullOrEmpty()) {
                    null
                } else {
                    if (phoneInputLayout?.getCustomEditText()?.hasPrefix() == true) {
                        TextUtil.adjustLeadingZero(
                            phoneInputLayout?.getCustomEditText()?.textWithoutPrefix, false, true
                        )
                    } else {
                        phoneInputLayout?.getCustomEditText()?.text.toString()
                    }
                }
            // "SMS" is set whenever the phone field has any text, even if phone ends up null. The
            // email block runs next and overwrites it with "EMAIL" when email has text.
            sendFormVO.messageType = "SMS"
        }
        if (emailInputLayout?.text != null
            && emailInputLayout?.text!!.isNotEmpty()
        ) {
            sendFormVO.email = emailInputLayout?.text
            sendFormVO.messageType = "EMAIL"
        }
        sendFormVO.terminalAccountId = UserSession.getInstance().userId
        sendFormVO.partnerCode = UserSession.getInstance().reportKey
        // businessName comes from UserSession shopName; terminalAccountId and partnerCode match
        // the cash coupon request.
        sendFormVO.businessName = UserSession.getInstance().shopName
        sendFormServiceVO.sendFormVO = sendFormVO

        // update server
        CouponRequestManager.getInstance()
            .requestSendForm(
                SSMPOSApp.getActiveContext(), sendFormServiceVO,
                object : ServiceErrorHandler.ServiceListener {
                    override fun onServiceError(
                        serviceType: SSMobileCoreEnumType.ServiceType,
                        error: ReaderException
                    ) {
                        // Only business errors show an alert. The loading view is dismissed for
                        // every error.
                        LoadingViewDialog.dismiss()
                        // Alerts only for business-type errors, after the loading view has already
                        // been dismissed.
                        if (error.errorType == ErrorType.SSErrorTypeBusiness) {
                            AlertDialogManager.show3(
                                SSMPOSApp.getActiveContext(),
                                null,
                                AlertDialogType.AlertDialogTypeNoAction,
                                0,
                                resources.getString(R.string.app_name),
                                error.message,
                                resources.getString(R.string.ALERT_BTN_OK),
                                null
                            )
                        }
                    }

                    override fun onServiceResult(
                        serviceType: SSMobileCoreEnumType.ServiceType,
                        responseObject: Any
                    ) {
                        LoadingViewDialog.dismiss()
                        // The success popup opens only after the loading view is gone.
                        showBraneliaDialog()
                    }
                })
    }

    private fun updateAmountViews() {
        // Example: amountValue "1250" parses to 1250, so its formatted value goes into
        // amountValueText and the empty state is hidden. "0" puts the formatted zero into
        // zeroAmountText and shows the empty state. toLong needs amountValue to hold only digits.
        if (amountValue.toLong() > 0) {
            amountValueText?.text = CoreUtil.formatAmount(amountValue)
            amountLayout?.visibility = View.VISIBLE
            emptyStateLayout?.visibility = View.INVISIBLE
        } else {
            zeroAmountText?.text = CoreUtil.formatAmount(amountValue)
            amountLayout?.visibility = View.INVISIBLE
            emptyStateLayout?.visibility = View.VISIBLE
        }
    }

    /**
     * isValidation true may set an error but never replaces one already enabled. false clears the
     * error first and never sets one. Returns true only when text after the prefix is non-empty
     * and passes the check below.
     */
    private fun validateCashCouponInput(isValidation: Boolean): Boolean {
        // return false if empty or invalid; true otherwise
        val isPhoneNumberEmpty =
            cashCouponInputLayout?.getCustomEditText()?.textWithoutPrefix.isNullOrEmpty()
        if (!isValidation) {
            cashCouponInputLayout?.clearError()
        }

        var isPhoneNumberInvalid = false
        // The validity check is skipped for empty text, so an empty field gets no error but still
        // yields false through isPhoneNumberEmpty.
        if (!cashCouponInputLayout?.getCustomEditText()?.textWithoutPrefix.isNullOrEmpty()) {
            // With a prefix, the text after the prefix is checked with
            // TextUtil.matchesLengthAndLeadingZero. Without a prefix, the whole text must be numeric.
            isPhoneNumberInvalid = if (cashCouponInputLayout?.getCustomEditText()
                    ?.hasPrefix() == true
            ) {
                !TextUtil.matchesLengthAndLeadingZero(
                    cashCouponInputLayout?.getCustomEditText()?.textWithoutPrefix,
                    9,
                    10,
                    false
                )
            } else {
                !TextUtil.isAllDigits(cashCouponInputLayout?.getCustomEditText()?.textWithoutPrefix)
            }
        }

        // A valid or empty number always clears the error. An invalid one gets a message only on
        // the focus-change path (isValidation true).
        if (isPhoneNumberInvalid) {
            if ((cashCouponInputLayout != null) && !cashCouponInputLayout!!.isErrorEnabled && isValidation) {
                cashCouponInputLayout?.setCustomError(getString(R.string.LOGIN_ET_ERR_INVALID_PHONE_NO))
            }
        } else {
            cashCouponInputLayout?.clearError()
        }

        // Example: a field holding only the prefix gives isPhoneNumberEmpty true and skips the
        // validity check, so the result is false with no error shown.
        return !isPhoneNumberEmpty && !isPhoneNumberInvalid
    }

    /**
     * Unlike the cash coupon check, an empty phone passes when email has text. The result is false
     * when both are empty or when either filled field fails its check. isValidation gates error
     * messages for phone and email exactly as in validateCashCouponInput.
     */
    private fun validateSendFormInput(isValidation: Boolean): Boolean {
        // return false if empty or invalid; true otherwise
        val isPhoneNumberEmpty =
            phoneInputLayout?.getCustomEditText()?.textWithoutPrefix.isNullOrEmpty()
        // True only when nothing follows the phone prefix and the email text is null or empty. A
        // non-empty phone short-circuits to false without reading email.
        val isAllInputsEmpty: Boolean = if (isPhoneNumberEmpty) {
            emailInputLayout?.getCustomEditText()?.text.isNullOrEmpty()
        } else {
            false
        }
        if (!isValidation) {
            phoneInputLayout?.clearError()
            emailInputLayout?.clearError()
        }
        var isPhoneNumberInvalid = false
        // Same prefix-dependent phone check as in validateCashCouponInput: the part after a prefix
        // goes to TextUtil.matchesLengthAndLeadingZero with 9, 10 and false, otherwise
        // TextUtil.isAllDigits.
        if (!phoneInputLayout?.getCustomEditText()?.textWithoutPrefix.isNullOrEmpty()) {
            isPhoneNumberInvalid = if (phoneInputLayout?.getCustomEditText()?.hasPrefix() == true) {
                !TextUtil.matchesLengthAndLeadingZero(
                    phoneInputLayout?.getCustomEditText()?.textWithoutPrefix,
                    9,
                    10,
                    false
                )
            } else {
                !TextUtil.isAllDigits(phoneInputLayout?.getCustomEditText()?.textWithoutPrefix)
            }
        }

        if (isPhoneNumberInvalid) {
            if ((phoneInputLayout != null) && !phoneInputLayout!!.isErrorEnabled && isValidation) {
                phoneInputLayout?.setCustomError(getString(R.string.LOGIN_ET_ERR_INVALID_PHONE_NO))
            }
        } else {
            phoneInputLayout?.clearError()
        }

        var isEmailInvalid = false
        // Email is checked only when non-empty, so an empty email next to a valid phone passes.
        val email = emailInputLayout?.getCustomEditText()?.text
        if (!email.isNullOrEmpty()) {
            isEmailInvalid = !TextUtil.isValidEmail(
                emailInputLayout?.getCustomEditText()?.text?.toString()
            )
        }

        if (isEmailInvalid) {
            if ((emailInputLayout != null) && !emailInputLayout!!.isErrorEnabled && isValidation) {
                emailInputLayout?.setCustomError(getString(R.string.REGISTER_ET_EMAIL_ERROR_FORMAT))
            }
        } else {
            emailInputLayout?.clearError()
        }

        // Example: empty phone and empty email give isAllInputsEmpty true and a false result.
        // Empty phone plus an email accepted by TextUtil.isValidEmail gives true.
        return !isAllInputsEmpty && !isPhoneNumberInvalid && !isEmailInvalid
    }

    /**
     * Called only from the popup's confirm, just before finish.
     */
    private fun clearInputFieldTexts() {
        cashCouponInputLayout?.getCustomEditText()?.setText("")
        emailInputLayout?.getCustomEditText()?.setText("")
        phoneInputLayout?.getCustomEditText()?.setText("")
    }

    /**
     * The keyboard is hidden in both modes, but only the fields of the visible mode lose focus. A
     * null activityType clears the send form fields.
     */
    private fun clearInputFocus() {
        DisplayUtils.hideKeyboard(this)
        if (activityType == ActivityType.FragmentBraneliaCashCoupon) {
            cashCouponInputLayout?.getCustomEditText()?.clearFocus()
        } else {
            phoneInputLayout?.getCustomEditText()?.clearFocus()
            emailInputLayout?.getCustomEditText()?.clearFocus()
        }
    }

    private fun readActivityTypeExtra() {
        // get previous intent extra
        val extras = intent.extras
        // The key must match the one the starting code uses. A missing extra or missing bundle
        // leaves activityType null.
        activityType = extras?.get("Branelia_Activity_Type") as ActivityType?
    }
}
