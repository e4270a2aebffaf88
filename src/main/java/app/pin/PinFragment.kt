/*
 * Shows one of several PIN or account-activation screens in a single inflated layout, chosen by
 * passwordEntryMode, checks what the user types and hands the result to the hosting activity. The
 * set-up steps in onCreateView and changeMode run in a fixed order: updateLayoutForMode sets
 * visibility, texts and pre-filled values. buildInputLayouts then reads those visibilities to fill
 * inputLayouts, and the focus, text and key listeners are attached only to the fields that are
 * shown. While the user types, onAfterTextChanged and areInputsFilled enable or disable the submit
 * buttons, and losing focus runs validatePinInputs. Each submit button validates again, builds a
 * colon-joined string or the raw PIN, and passes it with the mode to
 * UpdatePINFragmentListener.onPinSubmitted.
 */
package app.pin

import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import app.base.BaseFragment
import app.auth2.SessionState
import app.codec.TextUtil
import app.setup.AppInitializer
import util.DisplayUtils
import com.baiduri.tap2pay.R
import my.com.elnefen.SSMobileUIComponent.widget.editText.CustomClearableEditText
import my.com.elnefen.SSMobileUIComponent.widget.editText.CustomClearableTextInputLayout
import my.com.elnefen.mpos.common.Enums.AppFeature
import my.com.elnefen.mpos.common.Enums.ApplicationIdentifier
import my.com.elnefen.mpos.common.Enums.LayoutFeature
import my.com.elnefen.mpos.common.Enums.PasswordEntryMode
import my.com.elnefen.mpos.common.Enums.PinViewType

/**
 * Registers its own instance as the focus and text callback on every input it wires up, so these
 * overrides receive the events of all those fields. The host Context must implement
 * UpdatePINFragmentListener, or onAttach throws.
 */
class PinFragment : BaseFragment(), CustomClearableEditText.FocusChangeCallback,
    CustomClearableEditText.TextChangeCallback {
    /**
     * Every view field stays null until bindViews runs in onCreateView. Later code reads these
     * fields with !!, so any method that touches views throws if it is called before the view
     * exists.
     */
    var activationSubtitle: TextView? = null
    var userIdInput: CustomClearableTextInputLayout? = null
    var emailInput: CustomClearableTextInputLayout? = null
    var mobileNoInput: CustomClearableTextInputLayout? = null
    var activationButton: Button? = null
    var confirmActivationButton: Button? = null
    var skipButton: Button? = null
    /**
     * Holds the only PIN in Current and Existing modes and the first of the two PINs in Create,
     * Reset and Change.
     */
    private var pinInput: CustomClearableTextInputLayout? = null
    private var confirmPinInput: CustomClearableTextInputLayout? = null
    /**
     * Shown only in Activation for one configured application identifier. When it is visible, its
     * text becomes the third segment of the activation string.
     */
    var temporaryPinInput: CustomClearableTextInputLayout? = null
    /**
     * Shown in Activation when AppFeature.BusinessRegistrationNumberRequired is supported. It must
     * hold at least 10 characters to pass validateInputs.
     */
    var businessRegNoInput: CustomClearableTextInputLayout? = null
    private var passwordButton: Button? = null
    private var passwordHeaderTitle: TextView? = null
    private var existingPasswordHeaderTitle: TextView? = null
    private var passwordSubheaderTitle: TextView? = null
    private var existingPasswordSubheaderTitle: TextView? = null
    private var signupNotice1: TextView? = null
    private var signupNotice3: TextView? = null
    private var tncLabel1: TextView? = null
    private var privacyButton: Button? = null
    private var termsOfServiceButton: Button? = null
    private var mainLayout: ConstraintLayout? = null
    private var tncLayout1: ConstraintLayout? = null
    private var tncLayout2: ConstraintLayout? = null

    /**
     * Set by newInstance or changeMode. It selects the layout branch, the contents of
     * inputLayouts, the field that gets the Enter-key listener, and the format of the submitted
     * string. If it stays null, no mode branch in updateLayoutForMode runs, and buildInputLayouts
     * and attachKeyListeners fall through to their PIN branches.
     */
    private var passwordEntryMode: PasswordEntryMode? = null
    private val pinViewType: PinViewType? = null
    /**
     * Assigned in onAttach and cleared in onDetach. The submit methods check it for null before
     * calling it, so a submit that arrives after detach sends nothing.
     */
    var listener: UpdatePINFragmentListener? = null
    /**
     * Ordered list of the input layouts that belong to the current mode, rebuilt from scratch by
     * buildInputLayouts. For example, Activation with the temporary PIN shown gives [userIdInput,
     * emailInput, temporaryPinInput]. It stays null until the first build, so clearInputs,
     * clearInputFocus and areInputsFilled throw if they are called earlier.
     */
    private var inputLayouts: ArrayList<CustomClearableTextInputLayout>? = null
    var activationLayout: ConstraintLayout? = null
    var activationInfoCard: CardView? = null
    var confirmActivationLayout: LinearLayout? = null
    var activationTitle: TextView? = null

companion object {
    /**
     * The mode is stored on the new instance before any lifecycle callback, so onCreateView
     * already sees it when it lays out the screen.
     */
    fun newInstance(passwordEntryMode: PasswordEntryMode): PinFragment {
        return PinFragment().apply {
            this.passwordEntryMode = passwordEntryMode
        }
    }
}

    /**
     * Views are only bound in onCreateView, so calling this earlier throws on the first !!.
     * inputLayouts and the key listeners are rebuilt here for the new mode.
     */
    fun changeMode(newMode: PasswordEntryMode) {
        this.passwordEntryMode = newMode
        // updateLayoutForMode must run before buildInputLayouts, attachInputListeners and
        // attachKeyListeners, because all three read the visibilities it sets. setClickListeners
        // is not repeated here because the click handlers read the mode only when a button is
        // pressed.
        updateLayoutForMode()
        buildInputLayouts()
        attachInputListeners()
        attachKeyListeners()


        // onAfterTextChanged also toggles these two buttons as text changes.
        if (passwordEntryMode == PasswordEntryMode.ConfirmActivation)
        {
            // In ConfirmActivation, updateLayoutForMode fills email and mobile number from
            // SessionState before the text listeners are attached, so no text callback fires for
            // that text. The button state is therefore computed here.
            confirmActivationButton!!.isEnabled = areInputsFilled()
            skipButton!!.isEnabled = areInputsFilled()
        }

    }
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {

        // Inflated with attachToRoot false, so the fragment manager adds the returned view to the
        // container.
        val rootView = inflater.inflate(R.layout.fragment_pin, container, false)
        // bindViews must come first, since every later step dereferences the bound views with !!.
        // The rest follows the same order as changeMode.
        bindViews(rootView)
        updateLayoutForMode()
        buildInputLayouts()
        attachInputListeners()
        setClickListeners()
        attachKeyListeners()

        // The PIN button starts disabled and is turned on only later, by onAfterTextChanged or
        // validatePinInputs.
        passwordButton!!.isEnabled = false
        // Only ConfirmActivation arrives with pre-filled fields, so only its buttons can need
        // enabling right away.
        if (passwordEntryMode == PasswordEntryMode.ConfirmActivation) {
            confirmActivationButton!!.isEnabled = areInputsFilled()
            skipButton!!.isEnabled = areInputsFilled()
        }
        return rootView
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Rejects any host that does not implement the listener interface with a RuntimeException,
        // so a successful attach always leaves listener non-null.
        if (context is UpdatePINFragmentListener) {
            listener = context
        } else {
            throw RuntimeException("$context must implement UpdatePINFragmentListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
        // After this point the submit methods skip the callback, because each one checks listener
        // for null first.
        listener = null
    }

    override fun onFocusChange(view: View, hasFocus: Boolean) {
        // Validation runs only when a registered field loses focus, so error text appears after
        // the user leaves a field, not on every keystroke. It calls validatePinInputs whatever the
        // mode, and that method also sets passwordButton's enabled state.
        if (view is CustomClearableEditText) {
            if (!hasFocus) {
                validatePinInputs()
            }
        }
    }

    override fun onPause() {
        // Empties every field in inputLayouts and drops focus, so a PIN typed before the screen
        // was left is gone when it resumes.
        clearInputs()
        clearInputFocus()
        super.onPause()
    }

    /**
     * Required by TextChangeCallback. Button state is updated only after a change, in
     * onAfterTextChanged.
     */
    override fun onBeforeTextChanged(view: View, s: CharSequence) {

    }

    /**
     * Which button is toggled depends on the visible layout and the mode. In ConfirmActivation
     * the confirm and skip buttons are toggled; otherwise activationButton is.
     */
    override fun onAfterTextChanged(view: View, s: Editable) {
        // Uses mainLayout's visibility to tell the PIN screens from the activation screens.
        // Current, Existing, Create, Reset and Change all show mainLayout.
        if (mainLayout!!.visibility == View.VISIBLE) {
            passwordButton!!.isEnabled = areInputsFilled()
        } else if (passwordEntryMode == PasswordEntryMode.ConfirmActivation) {
            confirmActivationButton!!.isEnabled = areInputsFilled()
            skipButton!!.isEnabled = areInputsFilled()
        } else {
            activationButton!!.isEnabled = areInputsFilled()
        }
    }

    /**
     * Required by TextChangeCallback. Nothing reacts to this event here.
     */
    override fun onTextEdited(s: String) {

    }

    private fun attachInputListeners() {
        // Branches on visibilities that updateLayoutForMode has already set, so it must run after
        // it. Fields that are not registered here never trigger button updates or focus
        // validation.
        if (mainLayout!!.visibility == View.VISIBLE) {
            if (pinInput!!.visibility == View.VISIBLE) {
                pinInput!!.customEditText.setCustomClearableEditTextOnFocusChangeListener(this)
                pinInput!!.customEditText.setCustomClearableEditTextOnTextChangeListener(this)
            }
            // confirmPinInput is registered whenever mainLayout is shown, even in Current and
            // Existing, where it is GONE and cannot receive input.
            confirmPinInput!!.customEditText.setCustomClearableEditTextOnFocusChangeListener(this)
            confirmPinInput!!.customEditText
                .setCustomClearableEditTextOnTextChangeListener(this)
        } else if (activationLayout!!.visibility == View.VISIBLE) {
            // Activation identifies the user by user ID. ConfirmActivation shows and registers the
            // mobile number field instead.
            if (passwordEntryMode == PasswordEntryMode.Activation) {
                userIdInput!!.customEditText
                    .setCustomClearableEditTextOnFocusChangeListener(this)
                userIdInput!!.customEditText
                    .setCustomClearableEditTextOnTextChangeListener(this)
            } else {
                mobileNoInput!!.customEditText
                    .setCustomClearableEditTextOnFocusChangeListener(this)
                mobileNoInput!!.customEditText
                    .setCustomClearableEditTextOnTextChangeListener(this)
            }
            emailInput!!.customEditText.setCustomClearableEditTextOnFocusChangeListener(this)
            emailInput!!.customEditText
                .setCustomClearableEditTextOnTextChangeListener(this)
            // The optional activation fields are registered only when shown, matching the fields
            // that buildInputLayouts puts in the list.
            if (temporaryPinInput!!.visibility == View.VISIBLE) {
                temporaryPinInput!!.customEditText
                    .setCustomClearableEditTextOnFocusChangeListener(this)
                temporaryPinInput!!.customEditText
                    .setCustomClearableEditTextOnTextChangeListener(this)
            }
            if (businessRegNoInput!!.visibility == View.VISIBLE) {
                businessRegNoInput!!.customEditText
                    .setCustomClearableEditTextOnFocusChangeListener(this)
                businessRegNoInput!!.customEditText
                    .setCustomClearableEditTextOnTextChangeListener(this)
            }
        }
    }

    private fun buildInputLayouts() {
        // A fresh list on every call, so fields from a previous mode do not linger after
        // changeMode.
        inputLayouts = ArrayList()
        if (passwordEntryMode == PasswordEntryMode.Activation || passwordEntryMode == PasswordEntryMode.ConfirmActivation) {
            // The first slot is whichever identity field is shown. In ConfirmActivation
            // userIdInput is GONE, so the list becomes [mobileNoInput, emailInput].
            if (userIdInput!!.visibility == View.VISIBLE) inputLayouts!!.add(userIdInput!!) else inputLayouts!!.add(
                mobileNoInput!!
            )
            inputLayouts!!.add(emailInput!!)
            // The order of additions matters: attachKeyListeners takes the last entry in
            // Activation. For example, with the business number shown and the temporary PIN
            // hidden, the last entry is businessRegNoInput.
            if (temporaryPinInput!!.visibility == View.VISIBLE) inputLayouts!!.add(temporaryPinInput!!)
            if (businessRegNoInput!!.visibility == View.VISIBLE) inputLayouts!!.add(
                businessRegNoInput!!
            )
        } else {
            // For Current and Existing the list is [pinInput, confirmPinInput] with the second
            // GONE. areInputsFilled skips it as invisible, while clearInputs and clearInputFocus
            // still touch it.
            if (pinInput!!.visibility == View.VISIBLE) inputLayouts!!.add(pinInput!!)
            inputLayouts!!.add(confirmPinInput!!)
        }
    }

    private fun attachKeyListeners() {
        if (passwordEntryMode == PasswordEntryMode.Activation || passwordEntryMode == PasswordEntryMode.ConfirmActivation) {
            // In Activation the listener goes on the last field the user fills. In
            // ConfirmActivation it goes on mobileNoInput, which is the first entry of
            // [mobileNoInput, emailInput].
            val lastInput = if (passwordEntryMode == PasswordEntryMode.Activation) inputLayouts!!.last() else mobileNoInput!!
            // Reacts only to ACTION_UP, so one Enter press, which also sends ACTION_DOWN, hides
            // the keyboard once. Returning false leaves the key event to the edit text's own
            // handling.
            lastInput.customEditText.setOnKeyListener { _: View?, keyCode: Int, event: KeyEvent ->
                if (keyCode == KeyEvent.KEYCODE_ENTER && event.action == KeyEvent.ACTION_UP) {
                    DisplayUtils.hideKeyboard(activity)
                    clearInputFocus()
                }
                false
            }
        } else if (passwordEntryMode == PasswordEntryMode.Current || passwordEntryMode == PasswordEntryMode.Existing) {
            // Current and Existing show only pinInput, so Enter there finishes entry.
            pinInput!!.customEditText.setOnKeyListener { _: View?, keyCode: Int, event: KeyEvent ->
                if (keyCode == KeyEvent.KEYCODE_ENTER && event.action == KeyEvent.ACTION_UP) {
                    DisplayUtils.hideKeyboard(activity)
                    clearInputFocus()
                }
                false
            }
        } else {
            // Create, Reset and Change, and a null mode, put the listener on the second PIN field,
            // which is entered last.
            confirmPinInput!!.customEditText.setOnKeyListener { _: View?, keyCode: Int, event: KeyEvent ->
                if (keyCode == KeyEvent.KEYCODE_ENTER && event.action == KeyEvent.ACTION_UP) {
                    DisplayUtils.hideKeyboard(activity)
                    clearInputFocus()
                }
                false
            }
        }
    }

    private fun setClickListeners() {
        // The buttons are wired once, in onCreateView. Each submit method reads passwordEntryMode
        // when clicked, so the wiring stays correct after changeMode.
        passwordButton!!.setOnClickListener { view: View -> submitPin(view) }
        activationButton!!.setOnClickListener { view: View -> submitActivation(view) }
        confirmActivationButton!!.setOnClickListener { view: View -> submitConfirmActivation(view) }
        skipButton!!.setOnClickListener { view: View -> submitContactDetails(view) }

        privacyButton!!.setOnClickListener {
            // The privacy and terms buttons only forward a fixed numeric action id to the host,
            // with no validation.
            listener!!.onActionSelected(5030)
        }
        termsOfServiceButton!!.setOnClickListener {
            listener!!.onActionSelected(5031)
        }
    }

    private fun submitActivation(view: View) {
        var pinResponse: String

        clearInputFocus()
        if (validateInputs(true)) {
            if (listener != null) {
                // When both optional fields are visible, the temporary PIN wins and the business
                // number is not sent.
                if (temporaryPinInput!!.visibility == View.VISIBLE) {
                    pinResponse =
                        userIdInput!!.text + ":" + emailInput!!.text + ":" + temporaryPinInput!!.text
                } else {
                    if (AppFeature.BusinessRegistrationNumberRequired.isSupported) {
                        pinResponse =
                            userIdInput!!.text + ":" + emailInput!!.text + ":" + businessRegNoInput!!.text
                    } else {
                        pinResponse = userIdInput!!.text + ":" + emailInput!!.text + ":0"
                    }
                }
                listener!!.onPinSubmitted(view, pinResponse, passwordEntryMode)
            }
        }
    }


    private fun submitConfirmActivation(view: View) {
        var pinResponse: String

        clearInputFocus()

        if (validateInputs(true)) {

            if (listener != null) {
                pinResponse = mobileNoInput!!.text + ":" + emailInput!!.text
                listener!!.onPinSubmitted(view, pinResponse, passwordEntryMode)
            }
        }
    }

    /**
     * Current and Existing send pinInput's text. Create, Reset and Change send confirmPinInput's
     * text, which validatePinInputs has already required to equal pinInput's text. Any other mode
     * sends nothing.
     */
    private fun submitPin(view: View) {
        clearInputFocus()

        if (validatePinInputs()) {
            if (listener != null) {
                if (passwordEntryMode == PasswordEntryMode.Current || passwordEntryMode == PasswordEntryMode.Existing) {
                    listener!!.onPinSubmitted(view, pinInput!!.text, passwordEntryMode)
                } else if (passwordEntryMode == PasswordEntryMode.Create || passwordEntryMode == PasswordEntryMode.Reset
                    || passwordEntryMode == PasswordEntryMode.Change
                ) {
                    listener!!.onPinSubmitted(view, confirmPinInput!!.text, passwordEntryMode)
                }
            }
        }
    }

    /**
     * Wired to skipButton. It validates the visible fields but sends the mobile number and email
     * stored in SessionState's loginInfo, not the typed values, so edits made on screen are not
     * included in the string.
     */
    private fun submitContactDetails(view: View) {
        var pinResponse: String

        clearInputFocus()

        if (validateInputs(true)) {

            if (listener != null) {
                pinResponse =
                    SessionState.getInstance().loginInfo!!.mobileNo + ":" + SessionState.getInstance().loginInfo!!.email
                listener!!.onPinSubmitted(view, pinResponse, passwordEntryMode)
            }
        }
    }

    // Validates the Activation and ConfirmActivation inputs; any other mode is never valid
    fun validateInputs(showEmptyError: Boolean): Boolean {
        // Activation: isAllEmpty is true only when every considered field is empty. For example,
        // user ID "u" with everything else empty is not all empty, so this flag alone does not
        // fail the check.
        if (passwordEntryMode == PasswordEntryMode.Activation) {
            val isAllEmpty = if (temporaryPinInput!!.visibility == View.VISIBLE) {
                userIdInput?.customEditText?.text.isNullOrEmpty()
                        && emailInput?.customEditText?.text.isNullOrEmpty() && temporaryPinInput?.customEditText?.text.isNullOrEmpty()
            } else if (businessRegNoInput!!.visibility == View.VISIBLE) {
                userIdInput?.customEditText?.text.isNullOrEmpty()
                        && emailInput?.customEditText?.text.isNullOrEmpty() && businessRegNoInput?.customEditText?.text.isNullOrEmpty()
            } else {
                userIdInput?.customEditText?.text.isNullOrEmpty()
                        && emailInput?.customEditText?.text.isNullOrEmpty()
            }
            // Every caller in this class passes true. With false, old errors on user ID and email
            // are removed and new email errors are not shown.
            if (!showEmptyError) {
                userIdInput?.clearError()
                emailInput?.clearError()
            }

            // An empty email is not a format error. Only non-empty text is checked with
            // TextUtil.isValidEmail.
            val isEmailCountGreater0 =
                (emailInput?.customEditText?.text?.length ?: 0) > 0
            val isEmailInvalid = isEmailCountGreater0 && !TextUtil.isValidEmail(
                emailInput?.customEditText?.text?.toString()
            )
            if (isEmailInvalid) {
                // A new message is set only when the layout has no error showing, so an existing
                // message is kept rather than replaced.
                if (emailInput?.isErrorEnabled == false && showEmptyError) {
                    emailInput?.setCustomError(getString(R.string.REGISTER_ET_EMAIL_ERROR_FORMAT))
                }
            } else {
                emailInput?.clearError()
            }
            // The temporary PIN error is cleared, then the format check runs before the length
            // check: "12a456" shows the format error and "12345" the length error. These checks
            // set error text only. The returned value is built from isAllEmpty, isEmailInvalid and
            // isBusinessRegInvalid.
            if (temporaryPinInput!!.visibility == View.VISIBLE) {
                temporaryPinInput!!.clearError()
                if (!TextUtil.isNullOrEmpty(temporaryPinInput!!.text)) {
                    if (!TextUtil.isAllDigits(temporaryPinInput!!.text)) {
                        temporaryPinInput!!.setCustomError(getString(R.string.PASSWORD_ERROR_FORMAT_INVALID))
                    } else if (!isSixDigitPin(temporaryPinInput!!.text)) {
                        temporaryPinInput!!.setCustomError(getString(R.string.PASSWORD_ERROR_LENGTH_INVALID))
                    }
                }
            }
            temporaryPinInput!!.visibility
            // Invalid when TextUtil.isNullOrEmpty is true, or when it is false and the text is
            // shorter than 10 characters. For example, 9 characters failing isNullOrEmpty is invalid
            // and shows an error, while 12 characters failing it is accepted.
            var isBusinessRegInvalid = false
            if (businessRegNoInput!!.visibility == View.VISIBLE) {
                businessRegNoInput!!.clearError()
                if (!TextUtil.isNullOrEmpty(businessRegNoInput!!.text)) {
                    if (businessRegNoInput!!.text.length < 10) {
                        isBusinessRegInvalid = true
                        businessRegNoInput!!.setCustomError(getString(R.string.ACTIVATION_BUSINESS_REGISTRATION_NUMBER_INVALID_LENGTH))
                    }
                } else {
                    isBusinessRegInvalid = true
                }
            }
            // All three flags must be false. For example, user ID and email filled with a valid
            // address, and no optional field shown, returns true.
            return !isAllEmpty && !isEmailInvalid && !isBusinessRegInvalid
        } else if (passwordEntryMode == PasswordEntryMode.ConfirmActivation) {
            // ConfirmActivation: the mobile number is read without its prefix, so a field holding
            // only the prefix counts as empty here.
            val isAllEmpty = mobileNoInput?.customEditText?.textWithoutPrefix.isNullOrEmpty() && emailInput?.customEditText?.text.isNullOrEmpty()
            val isMobilleNoInvalid: Boolean
            // Nullable Boolean: it is null when the field or its text is missing. The checks below
            // test it with == false, which null does not meet, while the return requires == true,
            // which null also fails.
            val isMobileNumberDigitsOnly =
                mobileNoInput?.customEditText?.textWithoutPrefix?.let { TextUtils.isDigitsOnly(it) }
            if (!showEmptyError) {
                mobileNoInput?.clearError()
                emailInput?.clearError()
            }
            // One of three mobile-number rules applies: a configured phone prefix, one specific
            // application identifier, or a fixed length for all other configurations.
            val initializer = AppInitializer
            if (initializer.configuration2.phonePrefix.isNotEmpty()) {
                // With a prefix configured, empty or non-digit text fails at once. Otherwise, text
                // with a prefix must pass TextUtil.matchesLengthAndLeadingZero with 9, 10 and
                // false, and text without one only needs to be all digits.
                if (mobileNoInput?.customEditText?.textWithoutPrefix?.isEmpty() == true || isMobileNumberDigitsOnly == false) {
                    isMobilleNoInvalid = true
                } else {
                    isMobilleNoInvalid = if (mobileNoInput?.customEditText?.hasPrefix() == true) {
                        !TextUtil.matchesLengthAndLeadingZero(
                            mobileNoInput?.customEditText?.textWithoutPrefix, 9, 10, false
                        )
                    } else {
                        !TextUtil.isAllDigits(mobileNoInput?.customEditText?.textWithoutPrefix)
                    }
                }
            } else if (initializer.configuration2.applicationIdentifier == ApplicationIdentifier.Baiduri.value) {
                var isMobileNumberEmpty = false
                // This branch and the next test emptiness and length on the full text, not
                // textWithoutPrefix, while the digit check above used the text without the prefix.
                if (mobileNoInput?.customEditText?.text?.isEmpty() == true) {
                    isMobileNumberEmpty = true
                }
                isMobilleNoInvalid = if (isMobileNumberEmpty || isMobileNumberDigitsOnly == false) {
                    true
                } else {
                    // Length must lie within 4 and 15 as TextUtil.hasLengthBetween defines it. For
                    // example, "12345678" passes and "123" fails.
                    !TextUtil.hasLengthBetween(mobileNoInput?.customEditText?.text?.toString(), 4, 15)
                }
            } else {
                var isMobileNumberEmpty = false
                if (mobileNoInput?.customEditText?.text?.isEmpty() == true) {
                    isMobileNumberEmpty = true
                }
                // The same value, 10, is passed as both bounds, so a 9-digit number such as
                // "012345678" fails.
                val mobileNumberLength: Int = 10
                isMobilleNoInvalid = if (isMobileNumberEmpty || isMobileNumberDigitsOnly == false) {
                    true
                } else {
                    !TextUtil.hasLengthBetween(
                        mobileNoInput?.customEditText?.text?.toString(),
                        mobileNumberLength,
                        mobileNumberLength
                    )
                }
            }
            // Same rule as the email error: set only if no error is showing and showEmptyError is
            // true, and cleared once the number is valid.
            if (isMobilleNoInvalid) {
                if (mobileNoInput?.isErrorEnabled == false && showEmptyError) {
                    mobileNoInput?.setCustomError(getString(R.string.LOGIN_ET_ERR_INVALID_PHONE_NO))
                }
            } else {
                mobileNoInput?.clearError()
            }
            val isEmailCountGreater0 =
                (emailInput?.customEditText?.text?.length ?: 0) > 0
            val isEmailInvalid = isEmailCountGreater0 && !TextUtil.isValidEmail(
                emailInput?.customEditText?.text?.toString()
            )
            if (isEmailInvalid) {
                if (emailInput?.isErrorEnabled == false && showEmptyError) {
                    emailInput?.setCustomError(getString(R.string.REGISTER_ET_EMAIL_ERROR_FORMAT))
                }
            } else {
                emailInput?.clearError()
            }
            // A mobile number that was never read, so that isMobileNumberDigitsOnly is null, fails
            // here even when every other flag is false.
            return !isAllEmpty && isMobileNumberDigitsOnly == true && !isMobilleNoInvalid && !isEmailInvalid
        }
        // Current, Existing, Create, Reset, Change and a null mode all reach this point and return
        // false.
        return false
    }

    // Returns false at the first visible input that fails the text check, clearing its error
    private fun areInputsFilled(): Boolean {
            // Only visible entries count, so the GONE confirmPinInput in Current and Existing
            // never blocks the button. Clearing the error on an empty field removes a message left
            // from earlier validation. An empty list returns true.
            for (input in inputLayouts!!) {
                if (input.visibility == View.VISIBLE && TextUtil.isNullOrEmpty(input.text)) {
                    input.clearError()
                    return false
                }
            }
        return true
        }

    /**
     * Returns true only if no visible field passed TextUtil.isNullOrEmpty and every length and
     * format check held. It also always sets passwordButton's enabled state.
     */
    private fun validatePinInputs(): Boolean {
        // isPinUnchanged ends false as soon as a visible field is empty. isPinMatch ends false on
        // a format, length or equality failure. Both start true, so a GONE field counts as
        // passing.
        var isPinUnchanged = true
        var isPinMatch = true

        // Validate confirm PIN
        if (confirmPinInput!!.visibility == View.VISIBLE) {
            // Errors are cleared first, so each call shows only the current problem with the
            // field.
            confirmPinInput!!.clearError()
            val confirmPinText = confirmPinInput!!.text

            when {
                // A field that passes TextUtil.isNullOrEmpty makes isPinUnchanged false, which
                // disables the button and fails the check.
                !TextUtil.isNullOrEmpty(confirmPinText) -> {
                    // Format is checked before length: "12a456" gets the format error, "12345" the
                    // length error, and "123456" passes both.
                    if (!TextUtil.isAllDigits(confirmPinText)) {
                        confirmPinInput!!.setCustomError(getString(R.string.PASSWORD_ERROR_FORMAT_INVALID))
                        isPinMatch = false
                        isPinUnchanged = true
                    } else if (isSixDigitPin(confirmPinText)) {
                        isPinMatch = true
                        isPinUnchanged = true
                    } else {
                        confirmPinInput!!.setCustomError(getString(R.string.PASSWORD_ERROR_LENGTH_INVALID))
                        isPinMatch = false
                        isPinUnchanged = true
                    }
                }
                else -> isPinUnchanged = false
            }
        }

        // Validate main PIN
        if (pinInput!!.visibility == View.VISIBLE) {
            // The main PIN is checked after the confirmation, so an empty pinInput makes
            // isPinUnchanged false even when confirmPinInput is filled.
            pinInput!!.clearError()
            val pinText = pinInput!!.text

            when {
                !TextUtil.isNullOrEmpty(pinText) -> {
                    if (!TextUtil.isAllDigits(pinText)) {
                        pinInput!!.setCustomError(getString(R.string.PASSWORD_ERROR_FORMAT_INVALID))
                        isPinMatch = false
                    } else if (!isSixDigitPin(pinText)) {
                        pinInput!!.setCustomError(getString(R.string.PASSWORD_ERROR_LENGTH_INVALID))
                        isPinMatch = false
                    }
                }
                else -> isPinUnchanged = false
            }
        }

        // Compare PINs
        if (pinInput!!.visibility == View.VISIBLE &&
            confirmPinInput!!.visibility == View.VISIBLE &&
            isPinUnchanged &&
            isPinMatch) {

            // The comparison runs only when both fields are filled and well formed, so a mismatch
            // error never sits on top of a format error. For example, "123456" against "123457"
            // marks the confirmation as not matching and the method returns false.
            if (pinInput!!.text != confirmPinInput!!.text) {
                confirmPinInput!!.setCustomError(getString(R.string.PASSWORD_ERROR_DO_NOT_MATCH))
                isPinMatch = false
            } else {
                passwordButton!!.isEnabled = true
            }
        }

        // The button follows only whether the visible fields are filled. With "123456" and
        // "123457" it stays enabled, and submitPin rejects the click because the return value is
        // false.
        passwordButton!!.isEnabled = isPinUnchanged
        return isPinUnchanged && isPinMatch
    }

    fun clearInputs() {
        // Writes an empty string into every entry, including GONE ones such as the hidden
        // confirmation field in Current and Existing.
        for (inputLayout in inputLayouts!!) {
            inputLayout.setText("")
        }
    }

    fun clearInputFocus() {
        // Used before every submit, on Enter, and in onPause. Like clearInputs, it reaches only
        // the fields in inputLayouts.
        for (inputLayout in inputLayouts!!) {
            inputLayout.customEditText.clearFocus()
        }
    }

    private fun bindViews(rootView: View) {
        // Each id must exist in fragment_pin. A missing id leaves the field null, and the next !!
        // access to it throws.
        mainLayout = rootView.findViewById<ConstraintLayout>(R.id.layout_fragment_pin_main)
        activationLayout =
            rootView.findViewById<ConstraintLayout>(R.id.layout_fragment_pin_activation)
        confirmActivationLayout =
            rootView.findViewById<LinearLayout>(R.id.layout_fragment_pin_confirm_activation)
        activationInfoCard =
            rootView.findViewById<CardView>(R.id.layout_fragment_pin_activation_info)
        tncLayout1 = rootView.findViewById<ConstraintLayout>(R.id.layout_tnc_1)
        tncLayout2 = rootView.findViewById<ConstraintLayout>(R.id.layout_tnc_2)
        pinInput =
            rootView.findViewById<CustomClearableTextInputLayout>(R.id.txt_pin)
        confirmPinInput =
            rootView.findViewById<CustomClearableTextInputLayout>(R.id.txt_confirm_pin)
        temporaryPinInput =
            rootView.findViewById<CustomClearableTextInputLayout>(R.id.txt_temporary_pin)
        businessRegNoInput = rootView.findViewById<CustomClearableTextInputLayout>(
            R.id.layout_fragment_pin_activation_txtBusinessRegNo
        )
        passwordHeaderTitle = rootView.findViewById<TextView>(R.id.lbl_password_header_title)
        existingPasswordHeaderTitle =
            rootView.findViewById<TextView>(R.id.lbl_existing_password_header_title)
        passwordSubheaderTitle =
            rootView.findViewById<TextView>(R.id.lbl_password_subheader_title)
        existingPasswordSubheaderTitle =
            rootView.findViewById<TextView>(R.id.lbl_existing_password_subheader_title)
        signupNotice1 = rootView.findViewById<TextView>(R.id.lbl_password_signup_notice1)
        signupNotice3 = rootView.findViewById<TextView>(R.id.lbl_password_signup_notice3)
        tncLabel1 = rootView.findViewById<TextView>(R.id.lbl_tnc1)
        privacyButton = rootView.findViewById<Button>(R.id.btnPrivacy)
        termsOfServiceButton = rootView.findViewById<Button>(R.id.btnTermsOfService)
        existingPasswordSubheaderTitle =
            rootView.findViewById<TextView>(R.id.lbl_existing_password_subheader_title)
        passwordButton = rootView.findViewById<Button>(R.id.btnPassword)
        activationTitle =
            rootView.findViewById<TextView>(R.id.layout_fragment_pin_activation_lblTitle)
        activationSubtitle =
            rootView.findViewById<TextView>(R.id.layout_fragment_pin_activation_lblSubTitle)
        userIdInput = rootView.findViewById<CustomClearableTextInputLayout>(
            R.id.layout_fragment_pin_activation_txtUserId
        )
        emailInput = rootView.findViewById<CustomClearableTextInputLayout>(
            R.id.layout_fragment_pin_activation_txtEmail
        )
        mobileNoInput = rootView.findViewById<CustomClearableTextInputLayout>(
            R.id.layout_fragment_pin_activation_txtMobileNo
        )
        activationButton =
            rootView.findViewById<Button>(R.id.layout_fragment_pin_activation_button)
        confirmActivationButton =
            rootView.findViewById<Button>(R.id.layout_fragment_pin_confirm_activation_button)
        skipButton = rootView.findViewById<Button>(R.id.layout_fragment_pin_skip_button)
    }

    private fun isSixDigitPin(text: String): Boolean {
        // Checks length only. Whether the text is all digits is checked separately with
        // TextUtil.isAllDigits, so "12345a" passes this test.
        return text.length == 6
    }

    /**
     * Each branch sets only some views. Views that a branch does not touch keep whatever the
     * layout file or an earlier call left, which matters when changeMode switches modes.
     */
    private fun updateLayoutForMode() {
        val initializer = AppInitializer
        // This first sets the terms layouts from configuration. The LayoutFeature.TncDisplay block
        // at the end can override it.
        val isTncHidden = initializer.configuration2.isTncHidden
        if (isTncHidden) {
            tncLayout1!!.visibility = View.GONE
            tncLayout2!!.visibility = View.GONE
        } else if (!isTncHidden) {
            tncLayout1!!.visibility = View.VISIBLE
            tncLayout2!!.visibility = View.VISIBLE
        }
        if (passwordEntryMode == PasswordEntryMode.Activation) {
            mainLayout!!.visibility = View.GONE
            activationLayout!!.visibility = View.VISIBLE
            activationInfoCard!!.visibility = View.GONE
            confirmActivationLayout!!.visibility = View.GONE
            userIdInput!!.visibility = View.VISIBLE
            emailInput!!.visibility = View.VISIBLE
            mobileNoInput!!.visibility = View.GONE
            // The temporary PIN field is made visible only for one configured application
            // identifier and is never hidden in this branch.
            if (initializer.configuration2.applicationIdentifier == ApplicationIdentifier.Baiduri.value) {
                temporaryPinInput!!.visibility = View.VISIBLE
            }
            if (AppFeature.BusinessRegistrationNumberRequired.isSupported) {
                businessRegNoInput!!.visibility = View.VISIBLE
            }
            activationTitle!!.text = getString(R.string.ACTIVATION_HEADER_TITLE)
            activationSubtitle!!.text = getString(R.string.ACTIVATION_HEADER_SUBTITLE)
            activationButton!!.text = getString(R.string.ACTIVATION_BTN_VALIDATE)
            // The hint is set even when the temporary PIN field is not shown.
            temporaryPinInput!!.hint = getString(R.string.PASSWORD_HINT_TEMPORARY_PASSWORD)
        } else if (passwordEntryMode == PasswordEntryMode.ConfirmActivation) {

            mainLayout!!.visibility = View.GONE
            activationLayout!!.visibility = View.VISIBLE
            // The info card is shown for every application identifier except one. For that one its
            // visibility is left unchanged.
            if (initializer.configuration2.applicationIdentifier != ApplicationIdentifier.KBank.value)
                activationInfoCard!!.visibility = View.VISIBLE
            confirmActivationLayout!!.visibility = View.VISIBLE
            // ConfirmActivation uses the confirm and skip buttons inside confirmActivationLayout
            // instead of activationButton.
            activationButton!!.visibility = View.GONE
            userIdInput!!.visibility = View.GONE
            emailInput!!.visibility = View.VISIBLE
            mobileNoInput!!.visibility = View.VISIBLE
            temporaryPinInput!!.visibility = View.GONE
            activationTitle!!.text = getString(R.string.CONFIRM_ACTIVATION_HEADER_TITLE)
            activationSubtitle!!.text = getString(R.string.CONFIRM_ACTIVATION_HEADER_SUBTITLE)
            if (initializer.configuration2.applicationIdentifier == ApplicationIdentifier.KBank.value || initializer.configuration2.applicationIdentifier == ApplicationIdentifier.Baiduri.value) {
                confirmActivationButton!!.text = getString(R.string.CONFIRM_ACTIVATION_BTN_UPDATE)
            } else {
                confirmActivationButton!!.text = getString(R.string.ACTIVATE_PIN_CREATE_BTN)
            }
            // Fills the fields from SessionState's loginInfo, and throws if loginInfo is null.
            // This runs before the text listeners are attached, so no button update fires from it.
            emailInput!!.setText(SessionState.getInstance().loginInfo!!.email)
            mobileNoInput!!.setText(SessionState.getInstance().loginInfo!!.mobileNo)
        }
        else if (passwordEntryMode == PasswordEntryMode.Current) {
            mainLayout!!.visibility = View.VISIBLE
            activationLayout!!.visibility = View.GONE
            // Current shows only pinInput, under the existing-PIN headers, with the sign-up
            // notices and terms buttons hidden.
            pinInput!!.visibility = View.VISIBLE
            confirmPinInput!!.visibility = View.GONE
            passwordSubheaderTitle!!.visibility = View.GONE
            existingPasswordHeaderTitle!!.visibility = View.VISIBLE
            existingPasswordSubheaderTitle!!.visibility = View.VISIBLE
            signupNotice1!!.visibility = View.GONE
            signupNotice3!!.visibility = View.GONE
            passwordHeaderTitle!!.visibility = View.GONE
            privacyButton!!.visibility = View.GONE
            termsOfServiceButton!!.visibility = View.GONE
            pinInput!!.hint = getString(R.string.PASSWORD_HINT_EXISTING_PASSWORD)
            existingPasswordHeaderTitle!!.text = getString(R.string.PASSWORD_CHANGE_HEADER_TITLE)
            existingPasswordSubheaderTitle!!.setText(R.string.PASSWORD_CURRENT_SUBHEADER_TITLE)
            passwordButton!!.setText(R.string.PASSWORD_NEXT_BTN)
            pinInput!!.requestFocus()
            // Focus is requested now, while the keyboard is shown 100 ms later through pinInput's
            // message queue. That is after onCreateView has returned the view.
            pinInput!!.postDelayed({ DisplayUtils.showKeyboard(activity) }, 100)
        } else if (passwordEntryMode == PasswordEntryMode.Existing) {
            // Same views as Current. Only the header text and the button text differ.
            mainLayout!!.visibility = View.VISIBLE
            activationLayout!!.visibility = View.GONE
            pinInput!!.visibility = View.VISIBLE
            confirmPinInput!!.visibility = View.GONE
            passwordSubheaderTitle!!.visibility = View.GONE
            existingPasswordHeaderTitle!!.visibility = View.VISIBLE
            existingPasswordSubheaderTitle!!.visibility = View.VISIBLE
            signupNotice1!!.visibility = View.GONE
            signupNotice3!!.visibility = View.GONE
            passwordHeaderTitle!!.visibility = View.GONE
            privacyButton!!.visibility = View.GONE
            termsOfServiceButton!!.visibility = View.GONE
            pinInput!!.hint = getString(R.string.PASSWORD_HINT_EXISTING_PASSWORD)
            existingPasswordHeaderTitle!!.setText(R.string.PASSWORD_EXISTING_HEADER_TITLE)
            existingPasswordSubheaderTitle!!.setText(R.string.PASSWORD_EXISTING_SUBHEADER_TITLE)
            passwordButton!!.setText(R.string.PASSWORD_CONTINUE_BTN)
            pinInput!!.requestFocus()
            pinInput!!.postDelayed({ DisplayUtils.showKeyboard(activity) }, 100)
        } else if (passwordEntryMode == PasswordEntryMode.Create) {
            // Create shows both PIN fields and the sign-up notice. The privacy link and its notice
            // appear only when a privacy policy URL is configured.
            mainLayout!!.visibility = View.VISIBLE
            activationLayout!!.visibility = View.GONE
            pinInput!!.visibility = View.VISIBLE
            confirmPinInput!!.visibility = View.VISIBLE
            passwordSubheaderTitle!!.visibility = View.VISIBLE
            existingPasswordHeaderTitle!!.visibility = View.GONE
            signupNotice1!!.visibility = View.VISIBLE
            termsOfServiceButton!!.visibility = View.VISIBLE
            if (initializer.configuration2.privacyPolicyUrl.isNotEmpty()) {
                signupNotice3!!.visibility = View.VISIBLE
                privacyButton!!.visibility = View.VISIBLE
            } else {
                signupNotice3!!.visibility = View.GONE
                privacyButton!!.visibility = View.GONE
            }
            // This check runs after the URL check, so for this application identifier the terms
            // button and second notice are hidden even when a URL is set.
            if (initializer.configuration2.applicationIdentifier == ApplicationIdentifier.Ambank.value) {
                termsOfServiceButton!!.visibility = View.GONE
                signupNotice3!!.visibility = View.GONE
            }
            if (pinViewType == PinViewType.PinActivation) {
                pinInput!!.hint = getString(R.string.PASSWORD_HINT_CREATE_PASSWORD)
                confirmPinInput!!.hint = getString(R.string.PASSWORD_HINT_CREATE_CONFIRM_PASSWORD)
                passwordHeaderTitle!!.setText(R.string.ACTIVATE_PIN_HEADER_TITLE)
                passwordSubheaderTitle!!.setText(R.string.PASSWORD_CREATE_SUBHEADER_TITLE)
                passwordButton!!.setText(R.string.ACTIVATE_PIN_CREATE_BTN)
            } else {
                pinInput!!.hint = getString(R.string.PASSWORD_HINT_CREATE_PASSWORD)
                confirmPinInput!!.hint = getString(R.string.PASSWORD_HINT_CREATE_CONFIRM_PASSWORD)
                passwordHeaderTitle!!.setText(R.string.PASSWORD_CREATE_HEADER_TITLE)
                passwordSubheaderTitle!!.setText(R.string.PASSWORD_CREATE_SUBHEADER_TITLE)
                passwordButton!!.setText(R.string.PASSWORD_CREATE_BTN)
            }
        } else if (passwordEntryMode == PasswordEntryMode.Reset) {
            // Reset shows both PIN fields but none of the sign-up notices or terms buttons.
            mainLayout!!.visibility = View.VISIBLE
            activationLayout!!.visibility = View.GONE
            pinInput!!.visibility = View.VISIBLE
            confirmPinInput!!.visibility = View.VISIBLE
            passwordSubheaderTitle!!.visibility = View.VISIBLE
            existingPasswordHeaderTitle!!.visibility = View.GONE
            signupNotice1!!.visibility = View.GONE
            termsOfServiceButton!!.visibility = View.GONE
            signupNotice3!!.visibility = View.GONE
            privacyButton!!.visibility = View.GONE
            pinInput!!.hint = getString(R.string.PASSWORD_HINT_RESET_PASSWORD)
            confirmPinInput!!.hint = getString(R.string.PASSWORD_HINT_RESET_CONFIRM_PASSWORD)
            passwordHeaderTitle!!.setText(R.string.PASSWORD_RESET_HEADER_TITLE)
            passwordSubheaderTitle!!.setText(R.string.PASSWORD_RESET_SUBHEADER_TITLE)
            passwordButton!!.setText(R.string.PASSWORD_RESET_BTN)
        } else if (passwordEntryMode == PasswordEntryMode.Change) {
            // Change uses the create hints with the change header and button text.
            mainLayout!!.visibility = View.VISIBLE
            activationLayout!!.visibility = View.GONE
            pinInput!!.visibility = View.VISIBLE
            confirmPinInput!!.visibility = View.VISIBLE
            passwordSubheaderTitle!!.visibility = View.VISIBLE
            existingPasswordHeaderTitle!!.visibility = View.GONE
            signupNotice1!!.visibility = View.GONE
            termsOfServiceButton!!.visibility = View.GONE
            signupNotice3!!.visibility = View.GONE
            privacyButton!!.visibility = View.GONE
            pinInput!!.hint = getString(R.string.PASSWORD_HINT_CREATE_PASSWORD)
            confirmPinInput!!.hint = getString(R.string.PASSWORD_HINT_CREATE_CONFIRM_PASSWORD)
            passwordHeaderTitle!!.setText(R.string.PASSWORD_CHANGE_HEADER_TITLE)
            passwordSubheaderTitle!!.setText(R.string.PASSWORD_CREATE_SUBHEADER_TITLE)
            passwordButton!!.setText(R.string.PASSWORD_CHANGE_BTN)
        }
        // When TncDisplay is supported, this block overrides the isTncHidden choice and the
        // per-mode privacy and terms visibility. It shows the second terms layout and both
        // buttons. Each call appends another space to tncLabel1, so every changeMode call adds one
        // more.
        if (LayoutFeature.TncDisplay.isSupported) {
            tncLayout1!!.visibility = View.GONE
            tncLayout2!!.visibility = View.VISIBLE
            privacyButton!!.visibility = View.VISIBLE
            tncLabel1!!.visibility = View.VISIBLE
            termsOfServiceButton!!.visibility = View.VISIBLE
            tncLabel1!!.append(" ")
            Unit.toString()
        } else {
            tncLabel1!!.visibility = View.GONE
        }
    }

    /**
     * Contract with the host. The submitted string is "userId:email:third" in Activation,
     * "mobile:email" in ConfirmActivation and from the skip button, and the raw PIN in the other
     * modes. onActionSelected receives the fixed numeric id from the privacy or terms button.
     */
    interface UpdatePINFragmentListener {
        fun onPinSubmitted(view: View, password: String, passwordMode: PasswordEntryMode?)
        fun onActionSelected(viewId: Int)
    }
}
