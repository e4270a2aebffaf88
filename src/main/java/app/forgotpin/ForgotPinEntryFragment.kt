/*
 * Shows the forgot-PIN form and hands the entered user ID and email to the hosting context. The
 * form has an email field unless the HideEmail feature hides it, and optional terms and privacy
 * links. onCreateView binds the views, wires click and key listeners and length limits, then
 * registers the fragment as text-change callback on each field in inputFields. Every edit reruns
 * validateInputs, which keeps the submit button disabled until each field in inputFields is
 * non-empty and shows no error. bindViews must run first, because the setup methods dereference
 * the bound views with !!.
 */
package app.forgotpin

import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import app.codec.TextUtil
import com.baiduri.tap2pay.R
import app.base.BaseFragment
import my.com.elnefen.SSMobileUIComponent.widget.editText.CustomClearableEditText
import my.com.elnefen.SSMobileUIComponent.widget.editText.CustomClearableTextInputLayout
import my.com.elnefen.mpos.common.Enums.AppFeature
import my.com.elnefen.mpos.common.Enums.LayoutFeature
import util.DisplayUtils

/**
 * Implements TextChangeCallback so that edits in each registered field reach onAfterTextChanged.
 */
class ForgotPinEntryFragment : BaseFragment(), CustomClearableEditText.TextChangeCallback {

    //region Views
    private var layoutForgotPin: View? = null
    private var userIdInput: CustomClearableTextInputLayout? = null
    private var emailInput: CustomClearableTextInputLayout? = null
    private var submitButton: Button? = null
    private var tncLabel1: TextView? = null
    private var tncLabel2: TextView? = null
    private var termsButton: Button? = null
    private var privacyButton: Button? = null
    private var tncLayout: ConstraintLayout? = null
    /**
     * Holds the fields that take part in validation and focus clearing: the user ID always, and
     * the email only when HideEmail is not supported. It is filled in setupInputs.
     */
    private var inputFields: ArrayList<CustomClearableTextInputLayout>? = null
    //endregion

    //region Listeners
    private var listener: ForgotPinEntryFragmentListener? = null
    //endregion

    //region Lifecycle

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Fails at attach time if the host does not implement the listener, so the later
        // listener!! calls in the link handlers hold until onDetach.
        listener = context as? ForgotPinEntryFragmentListener
            ?: throw RuntimeException("$context must implement ForgotPinEntryFragmentListener")
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_forgot_pin_entry, container, false)
        bindViews(view)
        setupListeners()
        setupInputs()

        // In this case setupInputs and setupListeners also skip the email field, so the hidden
        // field never blocks validation.
        if (AppFeature.HideEmail.isSupported()) {
            emailInput?.visibility = View.GONE
        }
        // Starts disabled; only onAfterTextChanged enables it, after validateInputs passes.
        submitButton!!.isEnabled = false
        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onDetach() {
        super.onDetach()
        // Drops the host reference once the fragment is detached; submitForgotPin uses ?.let and
        // does nothing while it is null.
        listener = null
    }

    override fun onPause() {
        super.onPause()
        // Clears focus from every field in inputFields and hides the keyboard while the fragment
        // is paused.
        clearInputFocus()
        DisplayUtils.hideKeyboard(activity)
    }

    override fun onResume() {
        super.onResume()
        userIdInput!!.requestFocus()
        // The keyboard is shown 100 ms later through the user ID view's message queue, after focus
        // has been requested.
        userIdInput!!.postDelayed({ DisplayUtils.showKeyboard(activity) }, 100)
    }
    //endregion

    //region CustomClearableEditText.TextChangeCallback

    override fun onBeforeTextChanged(view: View, s: CharSequence) { }

    override fun onAfterTextChanged(view: View, s: Editable) {
        // Runs after every edit in any registered field, so the button follows the latest text and
        // error state.
        submitButton!!.isEnabled = validateInputs()
    }

    override fun onTextEdited(s: String) { }
    //endregion

    //region Views
    private fun bindViews(view: View) {
        layoutForgotPin = view.findViewById(R.id.layout_forgot_pin)
        userIdInput = view.findViewById(R.id.txt_forgot_pin_userid)
        emailInput = view.findViewById(R.id.txt_forgot_pin_email)
        submitButton = view.findViewById(R.id.btnNextForgotPin)
        tncLayout = view.findViewById<ConstraintLayout>(R.id.layout_tnc_2)
        tncLabel1 = view.findViewById(R.id.lbl_tnc1)
        termsButton = view.findViewById<Button>(R.id.btnTermsOfService)
        tncLabel2 = view.findViewById(R.id.lbl_tnc2)
        privacyButton = view.findViewById<Button>(R.id.btnPrivacy)
        // When TncDisplay is supported, the terms layout is shown and a space is appended to the
        // first label's text; otherwise the whole layout is gone.
        if (LayoutFeature.TncDisplay.isSupported()) {
            tncLayout?.visibility = (View.VISIBLE)
            tncLabel1!!.append(" ")
            Unit.toString()
        } else {
            tncLayout?.visibility = View.GONE
        }
    }

    private fun setupInputs() {
        // The user ID is always first; the email is added only when it is not hidden.
        inputFields = arrayListOf(userIdInput!!)
        if (!AppFeature.HideEmail.isSupported()) {
            inputFields!!.add(emailInput!!)
        }
        inputFields!!.forEach {
            // Each field gets the cancel drawable as its clear icon and this fragment as its
            // text-change callback.
            it.customEditText.setCustomClearableEditTextUI(ContextCompat.getDrawable(requireContext(), R.drawable.icn_cancel))
            it.customEditText.setCustomClearableEditTextOnTextChangeListener(this)
        }
    }

    private fun setupListeners() {
        bindTncListeners()
        submitButton!!.setOnClickListener { onNextClicked(it) }
        userIdInput!!.customEditText.setOnKeyListener { v, keyCode, event -> onUserIdKeyDown(v, keyCode, event) }
        if (!AppFeature.HideEmail.isSupported()) {
            emailInput!!.customEditText.setOnKeyListener { v, keyCode, event -> onEmailKeyDown(v, keyCode, event) }
        }
        // Limits the user ID to 20 characters and the email to 50; assigning filters replaces any
        // filters set on the field before.
        userIdInput!!.customEditText.filters = arrayOf(InputFilter.LengthFilter(20))
        if (!AppFeature.HideEmail.isSupported()) {
            emailInput!!.customEditText.filters = arrayOf(InputFilter.LengthFilter(50))
        }
    }

    private fun bindTncListeners() {
        // The links get click handlers only when the terms layout is shown.
        if (LayoutFeature.TncDisplay.isSupported()) {
            privacyButton!!.setOnClickListener { onPrivacyClicked(it) }
            termsButton!!.setOnClickListener { onTermsOfServiceClicked(it) }
        }
    }

    //endregion

    //region Click Listeners

    private fun onNextClicked(view: View) {
        submitForgotPin()
    }

    private fun onUserIdKeyDown(view: View, keyCode: Int, event: KeyEvent): Boolean {
        // Reacts only to the Enter key's up event by hiding the keyboard and dropping focus.
        // Returning false leaves the event unconsumed, so the default handling still runs.
        if (keyCode == KeyEvent.KEYCODE_ENTER && event.action == KeyEvent.ACTION_UP) {
            DisplayUtils.hideKeyboard(activity)
            clearInputFocus()
        }
        return false
    }

    private fun onEmailKeyDown(view: View, keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_ENTER && event.action == KeyEvent.ACTION_UP) {
            DisplayUtils.hideKeyboard(activity)
            clearInputFocus()
        }
        return false
    }

    private fun onTermsOfServiceClicked(view: View) {
        // Forwards action code 5031 to the host through onActionSelected; the privacy link sends
        // 5030.
        listener!!.onActionSelected(5031)
    }

    private fun onPrivacyClicked(view: View) {
        listener!!.onActionSelected(5030)
    }
    //endregion

    //region Functions

    private fun submitForgotPin() {
        clearInputFocus()
        // Reads both fields' current texts at submit time and passes them to the host in user ID,
        // email order.
        listener?.let {
            val userId = userIdInput!!.text
            val email = emailInput!!.text
            it.onForgotPinSubmitted(userId, email)
        }
    }

    private fun clearInputFocus() {
        // Depends on inputFields, so it must not run before setupInputs; onPause, the Enter
        // handlers and submitForgotPin call it.
        inputFields!!.forEach {
            it.customEditText.clearFocus()
        }
    }

    private fun areAllFieldsFilled(): Boolean {
        inputFields!!.forEach {
            // Returns false at the first field whose text is null or empty; if inputFields were
            // empty, the result would be true.
            if (TextUtil.isNullOrEmpty(it.text)) {
                return false
            }
        }
        return true
    }

    private fun validateInputs(): Boolean {
        if (!AppFeature.HideEmail.isSupported()) {
            // A blank email is not format-checked, so no format error shows while it is empty;
            // areAllFieldsFilled still rejects it.
            val hasEmail = (emailInput != null &&
                    emailInput?.text?.isNotEmpty() == true)
            if (hasEmail && !TextUtil.isValidEmail(emailInput?.text)) {
                // The format error is set only when no error is already enabled, so further edits
                // do not set it again.
                if (emailInput != null && !emailInput!!.isErrorEnabled) {
                    emailInput!!.setCustomError(getString(R.string.REGISTER_ET_EMAIL_ERROR_FORMAT))
                }
            } else {
                emailInput?.clearError()
            }
            // The error flags set or cleared just above feed this result. For example, a filled
            // user ID with a malformed email enables the email error, so this returns false.
            return areAllFieldsFilled()
                    && userIdInput != null && !userIdInput!!.isErrorEnabled
                    && emailInput != null && !emailInput!!.isErrorEnabled
        }
        // With the email hidden, only the user ID must be filled and free of error.
        return areAllFieldsFilled()
                && userIdInput != null && !userIdInput!!.isErrorEnabled
    }
    //endregion

    //region Interface

    interface ForgotPinEntryFragmentListener {
        fun onForgotPinSubmitted(userId: String, email: String)
        fun onActionSelected(action: Int)
    }
    //endregion

    //region Companion Object

    companion object {
        fun newInstance() = ForgotPinEntryFragment()
    }
    //endregion
}
