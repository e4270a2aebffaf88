/*
 * Collects a user ID and PIN, checks them, and asks AuthService for an SSO token for the
 * third-party request held in SessionState. onCreate binds the views, then the listeners, the
 * starting state and the input filters. After that, text changes and focus loss keep the submit
 * button's enabled state and the field errors current. Submitting hides the keyboard, validates
 * the input, shows the loading dialog and calls the service. Business errors turn response codes
 * into an alert, and a successful call moves on to AttestationDialogs.checkPermissions. The
 * outcome is reported through ThirdPartyIntegrationManager.sendStatus from onResult and
 * onButtonClick.
 */
package my.com.elnefen.mpos.ui.login

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import com.baiduri.tap2pay.R
import com.google.android.material.button.MaterialButton
import app.filter.RegexInputFilter
import com.baiduri.tap2pay.R.id as ViewIds
import app.ui.dialog.AlertDialogManager
import app.ui.dialog.AlertDialogType
import util.DisplayUtils
import error.ErrorType
import error.ReaderException
import app.loadingview.LoadingViewDialog
import my.com.elnefen.SSMobileMPOSCore.common.SSMobileCoreEnumType.ServiceType
import my.com.elnefen.SSMobileThirdPartyEngine.model.vo.ThirdPartyIntegrationRequestVO
import my.com.elnefen.SSMobileUIComponent.widget.editText.CustomClearableEditText
import my.com.elnefen.SSMobileUIComponent.widget.editText.CustomClearableTextInputLayout
import my.com.elnefen.mpos.SSMPOSApp
import my.com.elnefen.mpos.model.vo.GetSSOTokenVO
import my.com.elnefen.mpos.ui.base.MPOSAppBaseActivity
import my.com.elnefen.mpos.ui.settings.SupportActivity
import app.attestation.AttestationDialogs
import app.auth2.AuthService
import app.auth2.ServiceErrorHandler
import app.auth2.SessionState
import app.config2.UserSession
import elnozo.ELNOZOSuggestedAction
import app.codec.TextUtil
import app.navigation.ThirdPartyIntegrationManager

/**
 * Screen that requests an SSO token with the entered user ID and PIN.
 */
class GetSSOTokenActivity : MPOSAppBaseActivity(),
    CustomClearableEditText.FocusChangeCallback,
    CustomClearableEditText.TextChangeCallback {
    /**
     * alertTitle and alertMessage are set only in onServiceError, just before the failure alert is
     * shown, and keep their last values between attempts.
     */
    var alertMessage: String = ""
    var alertTitle: String = ""
    private var backButton: ImageButton? = null
    private var helpButton: Button? = null
    /**
     * Built in bindViews with the user ID layout first and the PIN layout second. areInputsFilled
     * and initInputFocusAndState dereference it with !!, so they must run after bindViews.
     */
    private var inputLayouts: ArrayList<CustomClearableTextInputLayout>? = null

    // Action code of the login error alert.
    var errorCode: Int = 0

    private var submitButton: Button? = null

    /**
     * Apply input filters to user inputs.
     */
    private fun applyInputFilters() {
        // Assigning filters replaces any filters already on the edit text. The user ID keeps only
        // what AlphanumericFilter allows, up to 20 characters. The PIN gets no filter here, so its
        // digits and length are checked in isInputValid.
        val userIDTextField = findViewById<CustomClearableTextInputLayout>(ViewIds.userIdInput)!!
        userIDTextField.getCustomEditText().filters = arrayOf<InputFilter>(
            RegexInputFilter.AlphanumericFilter(),
            InputFilter.LengthFilter(20)
        )
    }

    /**
     * Check if inputs are valid with the given rules.
     */
    private fun areInputsFilled(): Boolean = inputLayouts!!.all { cl ->
        if (TextUtil.isNullOrEmpty(cl.getText())) {
            // An empty field has its error cleared, because there is nothing to flag yet. all
            // stops at the first false, so when the user ID is empty the PIN layout is not visited
            // at all.
            cl.clearError()
            false
        } else {
            true
        }
    }

    /**
     * Attach textChangeListener to inputs.
     */
    private fun attachInputListeners() {
        // When Enter is released in the PIN field, the keyboard is hidden and focus is cleared
        // from both fields.
        findViewById<CustomClearableTextInputLayout>(ViewIds.pinInput)!!.getCustomEditText().setOnKeyListener { _, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_ENTER && event.action == KeyEvent.ACTION_UP) {
                DisplayUtils.hideKeyboard(this@GetSSOTokenActivity)
                clearInputFocus()
            }
            // Returning false leaves the key event unconsumed, so the edit text's own handling of
            // the key still runs.
            false
        }

        findViewById<CustomClearableTextInputLayout>(ViewIds.userIdInput)!!.getCustomEditText()!!
            .addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {
                }

                override fun beforeTextChanged(
                    s: CharSequence?, start: Int, count: Int, after: Int
                ) {
                }

                override fun onTextChanged(
                    s: CharSequence?, start: Int, before: Int, count: Int
                ) {
                }
            })
    }

    /**
     * Bind click listeners.
     */
    private fun bindClickListeners() {
        submitButton?.setOnClickListener {
            // Submitting always goes through validation first, so an invalid PIN never reaches
            // requestSsoToken.
            trySubmit()
        }
        helpButton?.let {
            it.setOnClickListener {
                openSupportScreen()
            }
        }
        backButton?.setOnClickListener {

            handleBack()
        }
    }

    private fun handleBack() {
        // Sending the back icon through onBackPressed means the icon and the system back action
        // both show the same cancel confirmation.
        onBackPressed()
    }

    /**
     * Bind views from layout.
     */
    private fun bindViews() {
        inputLayouts = ArrayList()
        // The casts throw ClassCastException if the layout's views with these ids are not
        // CustomClearableTextInputLayout.
        inputLayouts!!.add(findViewById<View>(ViewIds.userIdInput) as CustomClearableTextInputLayout)
        inputLayouts!!.add(findViewById<View>(ViewIds.pinInput) as CustomClearableTextInputLayout)
        submitButton = findViewById<MaterialButton>(ViewIds.submitButton)
        helpButton = findViewById<Button>(ViewIds.helpButton)
        backButton = findViewById<ImageButton>(ViewIds.backButton)

    }

    /**
     * Try to submit form.
     */
    private fun trySubmit() {
        // The keyboard is hidden and focus moves to the root before validation. The token request
        // is sent only when isInputValid returns true.
        hideKeyboardAndFocusRoot()
        if (isInputValid()) {
            requestSsoToken()

        }
    }

    private fun hideKeyboardAndFocusRoot() {
        DisplayUtils.hideKeyboard(this)
        findViewById<ConstraintLayout>(ViewIds.rootLayout)!!.requestFocus()
    }

    private fun openSupportScreen() {
        val intent = Intent(this, SupportActivity::class.java)
        // Started for a result with request code 5008, so the returned result can be told apart by
        // that code.
        this.startActivityForResult(intent, 5008)
    }

    /**
     * Init focus & state of user input elements such as textInputLayouts.
     */
    private fun initInputFocusAndState() {
        // Registering the activity as the focus and text callback on both fields is what routes
        // their events into onFocusChange and onAfterTextChanged.
        inputLayouts!!.forEach { cl ->
            cl.getCustomEditText()
                .setCustomClearableEditTextOnFocusChangeListener(this@GetSSOTokenActivity)
            cl.getCustomEditText()
                .setCustomClearableEditTextOnTextChangeListener(this@GetSSOTokenActivity)
        }

        // Only the user ID field gets the cancel icon as its clear drawable.
        findViewById<CustomClearableTextInputLayout>(ViewIds.userIdInput)?.getCustomEditText().apply {
            this?.setCustomClearableEditTextUI(
                ContextCompat.getDrawable(
                    this@GetSSOTokenActivity, R.drawable.icn_cancel
                )
            )
        }
        findViewById<MaterialButton>(ViewIds.submitButton)?.apply {
            // Submit starts disabled, and onAfterTextChanged enables it once both fields have
            // text.
            this.isEnabled = false
        }
    }

    /**
     * Checks to see if the input is valid.
     */
    private fun isInputValid(): Boolean {
        // Clear any error msg if any.
        findViewById<CustomClearableTextInputLayout>(ViewIds.userIdInput)!!.clearError()
        findViewById<CustomClearableTextInputLayout>(ViewIds.pinInput)!!.clearError()

        // The user ID is only cleared of errors here and is not checked. For the PIN, "12a456"
        // gets the format error, "12345" gets the length error, "123456" passes, and an empty PIN
        // returns false without showing any message.
        var isPasswordValid = true
        var isTextFieldsValid = true

        // Checking pin.
        if (!TextUtil.isNullOrEmpty(findViewById<CustomClearableTextInputLayout>(ViewIds.pinInput)!!.getText())) {
            if (!TextUtil.isAllDigits(findViewById<CustomClearableTextInputLayout>(ViewIds.pinInput)!!.getText())) {
                findViewById<CustomClearableTextInputLayout>(ViewIds.pinInput)!!.setCustomError(
                    getString(R.string.PASSWORD_ERROR_FORMAT_INVALID)
                )
                isPasswordValid = false
            } else {
                val e = findViewById<CustomClearableTextInputLayout>(ViewIds.pinInput)!!.getText()
                isPasswordValid = isValidPinLength(e)
                if (!isPasswordValid) {
                    findViewById<CustomClearableTextInputLayout>(ViewIds.pinInput)!!.setCustomError(
                        getString(R.string.PASSWORD_ERROR_LENGTH_INVALID)
                    )
                }
            }
        } else {
            isTextFieldsValid = false
        }
        // The button's state depends only on whether the PIN is non-empty. A badly formatted PIN
        // therefore leaves the button enabled while this method still returns false.
        findViewById<MaterialButton>(ViewIds.submitButton)!!.isEnabled = isTextFieldsValid
        return isTextFieldsValid && isPasswordValid
    }

    private fun clearInputFocus() {
        findViewById<CustomClearableTextInputLayout>(ViewIds.userIdInput)!!.getCustomEditText().clearFocus()
        findViewById<CustomClearableTextInputLayout>(ViewIds.pinInput)!!.getCustomEditText().clearFocus()
    }

    /**
     * Check if user pin is valid to submit. A Valid User pin is 6 long.
     */
    private fun isValidPinLength(pin: String): Boolean = pin.length == 6

    /**
     * Handle return from background. Clear password field.
     */
    override fun handleReturnFromBackground() {
        super.handleReturnFromBackground()
        // Only the PIN is cleared when returning from the background; the user ID keeps its text.
        findViewById<CustomClearableTextInputLayout>(ViewIds.pinInput)!!.apply {
            this.setText("")
        }
    }

    override fun onBackPressed() {
        // The confirmation uses action code 1014, and the button the user presses is delivered to
        // onButtonClick.
        AlertDialogManager.show3(
            this,
            this@GetSSOTokenActivity,
            AlertDialogType.AlertDialogTypeTwoButtonsSingleAction,
            1014,
            resources.getString(R.string.ALERT_CANCEL_REQUEST_TITLE),
            resources.getString(R.string.ALERT_CANCEL_REQUEST_MSG),
            resources.getString(R.string.ALERT_BTN_NO),
            resources.getString(R.string.ALERT_BTN_YES)
        )
    }

    override fun onButtonClick(buttonType: Int, actionCode: Int) {
        super.onButtonClick(buttonType, actionCode)
        // Action code 1018 is checked before buttonType, so a -2 press on that alert sends "9807"
        // rather than "0". Other button types on other action codes send no status.
        if (actionCode == 1018) {
            ThirdPartyIntegrationManager.sendStatus(
                "9807",
                resources.getString(R.string.ALERT_THIRD_PARTY_NOT_ALLOWED_TITLE)
            )
        } else if (buttonType == -2) {
            ThirdPartyIntegrationManager.sendStatus(
                "0",
                resources.getString(R.string.ALERT_THIRD_PARTY_APP_STATUS_MESSAGE_CANCELLED)
            )
        }
    }

    /**
     * Function: Override onCreate to add/update functionality/layout.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        super.setContentView(R.layout.activity_get_sso_token)
        setAppBarLeftButton(MPOSAppBaseActivity.AppBarLeftButton.BACK)

        // Reset login to false.
        UserSession.getInstance().setLoggedIn(false)

        // bindViews must come first, because the later steps read inputLayouts and the button
        // fields. initInputFocusAndState also leaves submit disabled until text arrives.
        bindViews()
        attachInputListeners()
        val rootView = findViewById<ConstraintLayout>(ViewIds.rootLayout) as View
        // Any touch on the root hides the keyboard and gives focus to the root. Returning true
        // consumes the touch.
        rootView.setOnTouchListener { _, event ->
            DisplayUtils.hideKeyboard(this)
            findViewById<ConstraintLayout>(ViewIds.rootLayout)!!.requestFocus()
            true
        }
        initInputFocusAndState()
        applyInputFilters()
        bindClickListeners()
    }

    override fun onFocusChange(v: View, hasFocus: Boolean) {
        // Validation runs only when a CustomClearableEditText loses focus. The Boolean result is
        // discarded; the call matters for the error messages it sets and the button state it
        // updates.
        when (v) {
            is CustomClearableEditText -> {
                if (!hasFocus) {
                    (isInputValid())
                }
            }
        }
    }

    override fun onPause() {
        // The loading dialog is dismissed before pausing so it is not left open, and onResume does
        // not show it again.
        LoadingViewDialog.dismiss()

        super.onPause()

    }

    /**
     * Handles the result of the permission request.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<String?>, grantResults: IntArray
    ) {
        // For request code 10000, loading is shown again and the grant results go back to
        // AttestationDialogs. Other codes fall through to the base handling.
        if (requestCode == 10000) {
            // For request code 10000, the loading dialog is shown again while AttestationDialogs
            // continues with the actual grant results.
            LoadingViewDialog.show(this, R.style.Animation_Fade_In)
            AttestationDialogs.checkPermissions(this, this, grantResults)
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    override fun onResume() {
        super.onResume()
        // After resuming, neither field keeps focus because the root takes it.
        clearInputFocus()
        findViewById<ConstraintLayout>(ViewIds.rootLayout)!!.requestFocus()
    }

    override fun onResult(
        success: Boolean?, flowID: Int, message: String?, suggestedActions: List<ELNOZOSuggestedAction?>?
    ) {
        LoadingViewDialog.dismiss()

        // The loading dialog is always dismissed here. Status "10" is sent only when success is
        // exactly true; a false or null value sends nothing.
        if (success == true) {
            ThirdPartyIntegrationManager.sendStatus(
                "10",
                resources.getString(R.string.ALERT_THIRD_PARTY_APP_STATUS_MESSAGE_SUCCESS)
            )
        }

    }

    /**
     * Requests an SSO token with the entered user ID and PIN.
     */
    private fun requestSsoToken() {
        // The loading dialog is dismissed in onServiceError, onPause or onResult.
        LoadingViewDialog.show(SSMPOSApp.getActiveContext(), R.style.Animation_Fade_In)

        val getSSOTokenVO = GetSSOTokenVO()

        getSSOTokenVO.userID = findViewById<CustomClearableTextInputLayout>(ViewIds.userIdInput)!!.getText().toString()
        getSSOTokenVO.userPIN = findViewById<CustomClearableTextInputLayout>(ViewIds.pinInput)!!.getText().toString()

        // The !! throws NullPointerException if SessionState holds no third-party request, so one
        // must be stored before this screen submits.
        val thirdPartyRequest: ThirdPartyIntegrationRequestVO = SessionState.getInstance().thirdPartyRequest!!

        getSSOTokenVO.developerID = thirdPartyRequest.getDeveloperId()
        AuthService.getInstance()
            .getSsoToken(this@GetSSOTokenActivity, getSSOTokenVO, object : ServiceErrorHandler.ServiceListener {
                override fun onServiceError(serviceType: ServiceType, error: ReaderException) {
                    // Only business errors show an alert; any other error type just dismisses the
                    // loading dialog.
                    if (error.getErrorType() == ErrorType.SSErrorTypeBusiness) {
                        // toInt throws NumberFormatException if the primary info is not an integer
                        // string.
                        val responseCode = error.getPrimaryInfo().toInt()

                        if (responseCode == 5014) {
                            alertTitle =
                                resources.getString(R.string.ALERT_LOGIN_FAIL_LAST_ATTEMPT_TITLE)
                            alertMessage =
                                resources.getString(R.string.ALERT_LOGIN_FAIL_LAST_ATTEMPT_MSG)
                        } else if (responseCode == 3011) {
                            alertTitle =
                                resources.getString(R.string.ALERT_LOGIN_FAIL_SUSPENDED_TITLE)
                            alertMessage =
                                resources.getString(R.string.ALERT_LOGIN_FAIL_SUSPENDED_MSG)
                        } else {
                            // Every code other than 5014 and 3011, including 14014, uses the
                            // denied title with the server's error message.
                            alertTitle =
                                resources.getString(R.string.ALERT_LOGIN_FAIL_DENIED_TITLE)

                            alertMessage = error.message.toString()
                        }

                        if (responseCode == 14014) {
                            // Only 14014 sets errorCode, which becomes the alert's action code. No
                            // code in this method sets it back.
                            errorCode = 1018
                        }

                        AlertDialogManager.show3(
                            SSMPOSApp.getActiveContext(),
                            null,
                            AlertDialogType.AlertDialogTypeNoAction,
                            errorCode,
                            alertTitle,
                            alertMessage,
                            resources.getString(R.string.ALERT_BTN_OK),
                            null
                        )
                    }
                    LoadingViewDialog.dismiss()
                }

                override fun onServiceResult(serviceType: ServiceType, responseObject: Any) {
                    // No dismissal happens here; the loading dialog stays up while the permission
                    // check continues.
                    val thisContext = this@GetSSOTokenActivity
                    AttestationDialogs.checkPermissions(thisContext, thisContext, null)
                }
            })
    }

    override fun onTextEdited(s: String) {
    }

    override fun onBeforeTextChanged(v: View, s: CharSequence) {
    }

    override fun onAfterTextChanged(v: View, s: Editable) {
        findViewById<MaterialButton>(ViewIds.submitButton)!!.apply {
            // This runs on every text change in either field. It enables submit only when both
            // fields are non-empty and does not check the PIN's content.
            this.isEnabled = areInputsFilled()
        }
    }
}
