/*
 * Registers a user ID under a developer ID taken from the pending third-party request, then signs
 * that user in and either opens the app or reports the result back to the caller. The path runs
 * from the register button to performRegistration, which calls AuthService.register. A new user
 * gets a dialog whose OK calls retrySsoToken; an existing user gets a Yes/No dialog (event 1037)
 * whose Yes calls requestSsoToken. requestSsoToken leads to loginConfirmed and then to
 * AttestationDialogs.checkPermissions, which is given this activity as its callback. The isNewUser
 * flag is set from the registration reply and read in onResult to choose between
 * navigateAfterLogin and sending a success status. Dialog buttons come back through onButtonClick
 * keyed by event ID, and each branch there reports a status code through
 * ThirdPartyIntegrationManager.sendStatus.
 */
package my.com.elnefen.mpos.ui.login

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import app.attestation.AttestationDialogs

import app.device.FingerprintChecker

import com.baiduri.tap2pay.R
import com.google.android.material.button.MaterialButton

import app.ui.dialog.AlertDialogManager
import app.ui.dialog.AlertDialogType

import util.DisplayUtils

import error.ErrorType
import error.ReaderException

import com.baiduri.tap2pay.R.id as ViewIds

import app.loadingview.LoadingViewDialog

import my.com.elnefen.SSMobileMPOSCore.common.SSMobileCoreEnumType.ServiceType
import my.com.elnefen.SSMobileUIComponent.widget.editText.CustomClearableEditText
import my.com.elnefen.SSMobileUIComponent.widget.editText.CustomClearableTextInputLayout
import my.com.elnefen.mpos.SSMPOSApp
import my.com.elnefen.mpos.model.vo.GetSSOTokenVO
import my.com.elnefen.mpos.model.vo.LoginVO
import my.com.elnefen.mpos.model.vo.RegistrationVO
import my.com.elnefen.mpos.ui.base.MPOSAppBaseActivity
import my.com.elnefen.mpos.ui.component.CustomWebViewActivity

import app.navigation.ThirdPartyIntegrationManager
import app.navigation.ViewControlManager

import app.auth2.AuthService
import app.auth2.ServiceErrorHandler
import app.auth2.SessionState

import app.config2.UserSession

import app.setup.AppInitializer

import elnozo.ELNOZOSuggestedAction

import app.codec.TextUtil

/**
 * Implements TextChangeCallback so that every edit to a field in inputLayouts re-checks whether
 * the register button may be enabled.
 */
class RegistrationActivity : MPOSAppBaseActivity(), CustomClearableEditText.TextChangeCallback {

    private lateinit var rootLayout: ConstraintLayout

    private lateinit var developerIdLayout: CustomClearableTextInputLayout
    private lateinit var userIdLayout: CustomClearableTextInputLayout

    private lateinit var registerButton: MaterialButton
    private lateinit var privacyButton: Button
    private lateinit var termsButton: Button

    private lateinit var titleTextView: TextView
    private lateinit var descriptionTextView: TextView
    private lateinit var footerTextView: TextView

    /**
     * Holds only userIdLayout, because bindViews adds nothing else. Validation, focus clearing and
     * clearInputs therefore never touch the locked developer ID field.
     */
    private var inputLayouts = arrayListOf<CustomClearableTextInputLayout>()
    /**
     * Stays false until a registration reply arrives. onResult then reads it to decide whether to
     * navigate into the app or only report success to the third party.
     */
    private var isNewUser = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        super.setContentView(R.layout.activity_registration)

        setAppBarLeftButton(MPOSAppBaseActivity.AppBarLeftButton.CANCEL)
        // Must run first: setupListeners, prefillFromThirdParty and setupButtonClicks all read
        // lateinit view fields, and reading them before assignment throws
        // UninitializedPropertyAccessException.
        bindViews()
        setupListeners()
        prefillFromThirdParty()
        setupButtonClicks()
    }

    private fun bindViews() {
        rootLayout = findViewById(ViewIds.rootLayout)

        developerIdLayout = findViewById(ViewIds.developerIdLayout)
        userIdLayout = findViewById(ViewIds.userIdLayout)

        registerButton = findViewById(ViewIds.registerButton)

        privacyButton = findViewById(ViewIds.privacyButton)
        termsButton = findViewById(ViewIds.termsButton)

        titleTextView = findViewById(ViewIds.titleTextView)
        descriptionTextView = findViewById(ViewIds.descriptionTextView)
        footerTextView = findViewById(ViewIds.footerTextView)

        inputLayouts.add(userIdLayout)
    }

    private fun setupListeners() {

        // On Enter key-up, hides the keyboard and drops focus. Returning false leaves the key
        // event unconsumed, so normal handling still runs.
        userIdLayout.customEditText.setOnKeyListener { _, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_ENTER && event.action == KeyEvent.ACTION_UP) {
                DisplayUtils.hideKeyboard(this)
                clearAllFocus()
            }
            false
        }

        // Returning true consumes background touches. Moving focus to the root takes it off the
        // text fields.
        rootLayout.setOnTouchListener { _, _ ->
            DisplayUtils.hideKeyboard(this)
            rootLayout.requestFocus()
            true
        }

        // Registers this activity as the callback, so onAfterTextChanged drives the register
        // button's enabled state.
        inputLayouts.forEach {
            it.customEditText.setCustomClearableEditTextOnTextChangeListener(this)
        }
    }

    private fun prefillFromThirdParty() {

        // The button starts disabled and is turned on only by onAfterTextChanged.
        findViewById<MaterialButton>(ViewIds.registerButton).setEnabled(false)

        developerIdLayout.setEditable(false)
        // The !! throws NullPointerException when SessionState has no thirdPartyRequest, so this
        // screen requires one to be set before it is created. The developer ID is made read-only
        // so it always matches the request.
        developerIdLayout.setText(SessionState.getInstance().thirdPartyRequest!!.developerId)
        userIdLayout.setText(SessionState.getInstance().thirdPartyRequest!!.thirdPartyUserID)

    }

    /**
     * True only when fingerprint is not yet enabled in UserSession and FingerprintChecker reports
     * it available. A ReaderException from either check counts as not available.
     */
    private fun isFingerprintAvailable(): Boolean {

        return try {
            !UserSession.getInstance().isFingerprintEnabled &&
                    FingerprintChecker.isAvailable(this)
        } catch (e: ReaderException) {
            false
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The requestCode is not checked, so a cancelled return from either screen started for
        // result (5028 or 5029) wipes the user ID field.
        if (resultCode == RESULT_CANCELED) {
            clearInputs()
        }
    }

    override fun onBeforeTextChanged(view: View, s: CharSequence) {}

    override fun onTextEdited(s: String) {}

    /**
     * Enabled exactly when areInputsValid passes. For example, deleting the user ID down to ""
     * disables the button.
     */
    override fun onAfterTextChanged(view: View, s: Editable) {
        registerButton.setEnabled(areInputsValid())
    }

    private fun areInputsValid(): Boolean {

        // Returns false at the first empty field and clears that field's error. An empty list
        // would return true.
        inputLayouts.forEach {

            if (TextUtil.isNullOrEmpty(it.text)) {
                it.clearError()
                return false
            }
        }

        return true
    }

    private fun clearAllFocus() {
        inputLayouts.forEach {
            it.customEditText.clearFocus()
        }
    }

    private fun clearInputs() {
        inputLayouts.forEach {
            // Clears both the text and any error shown on each field in inputLayouts.
            it.setText("")
            it.clearError()
        }
    }

    private fun setupButtonClicks() {
        registerButton.setOnClickListener {
            performRegistration()
        }

        privacyButton.setOnClickListener {
            openPrivacyPolicy()
        }
        termsButton.setOnClickListener {
            openTermsOfService()
        }
    }

    override fun onButtonClick(btnNo: Int, eventId: Int) {
        super.onButtonClick(btnNo, eventId)

        // Event IDs match those passed to AlertDialogManager.show3 when each dialog was shown
        // here, which routes button presses back to this method.
        when (eventId) {

            // Comes from the confirmation dialog in handleCancel. btnNo is not checked, so any
            // button press sends status "0" with the cancelled message.
            1014 -> {
                ThirdPartyIntegrationManager
                    .sendStatus(
                        "0",
                        resources.getString(R.string.ALERT_THIRD_PARTY_APP_STATUS_MESSAGE_CANCELLED)
                    )
            }

            // Comes from the existing-user prompt. Yes fetches an SSO token and logs in; No
            // reports status "0" with the registration-failure message.
            1037 -> {

                when (btnNo) {

                    DialogInterface.BUTTON_POSITIVE -> {
                        requestSsoToken()
                    }

                    DialogInterface.BUTTON_NEGATIVE -> {
                        ThirdPartyIntegrationManager
                            .sendStatus(
                                "0",
                                resources.getString(R.string.ALERT_REGISTER_FAIL_MSG)
                            )
                    }
                }
            }


            // Sends status "9807" with the not-allowed title string as its message.
            1018 -> {
                ThirdPartyIntegrationManager
                    .sendStatus(
                        "9807",
                        resources.getString(R.string.ALERT_THIRD_PARTY_NOT_ALLOWED_TITLE)
                    )

            }

            // Comes from the business-error dialog in performRegistration. Its OK reports status
            // "0" with the registration-failure message.
            1036 -> {

                ThirdPartyIntegrationManager
                    .sendStatus(
                        "0",
                        resources.getString(R.string.ALERT_REGISTER_FAIL_MSG)
                    )
            }
        }
    }

    /**
     * While a third-party request is pending, cancelling asks for confirmation (event 1014)
     * instead of running the base cancel behaviour.
     */
    override fun handleCancel() {

        if (SessionState.getInstance().thirdPartyRequest != null) {

            AlertDialogManager.show3(
                this,
                this,
                AlertDialogType.AlertDialogTypeTwoButtonsSingleAction,
                1014,
                resources.getString(R.string.ALERT_CANCEL_REQUEST_TITLE),
                resources.getString(R.string.ALERT_CANCEL_REQUEST_MSG),
                resources.getString(R.string.ALERT_BTN_NO),
                resources.getString(R.string.ALERT_BTN_YES)
            )

        } else {
            super.handleCancel()
        }
    }

    /**
     * Shows the loading dialog and requests a token for the current user and developer IDs. On
     * success the dialog is not dismissed here; it stays up through loginConfirmed until an error
     * handler or onResult closes it.
     */
    private fun requestSsoToken() {

        LoadingViewDialog
            .show(SSMPOSApp.getActiveContext(), R.style.Animation_Fade_In)

        val getSSOTokenVO = GetSSOTokenVO()
        getSSOTokenVO.userID = userIdLayout.text
        getSSOTokenVO.developerID = developerIdLayout.text

        AuthService.getInstance().getPinlessSsoToken(
            this,
            getSSOTokenVO,
            object : ServiceErrorHandler.ServiceListener {

                override fun onServiceError(serviceTypeEnum: ServiceType, e: ReaderException) {

                    LoadingViewDialog.dismiss()

                    // Only business errors show a dialog, using the exception message or a
                    // fallback string. Any other error type just closes the loading dialog with no
                    // message.
                    when (e.errorType) {

                        ErrorType.SSErrorTypeBusiness -> {

                            val errorMessage = e.message ?: resources.getString(R.string.ALERT_SSO_FAILED_MSG)

                            AlertDialogManager.show3(
                                SSMPOSApp.getActiveContext(), null,
                                AlertDialogType.AlertDialogTypeSingleAction, 0,
                                resources.getString(R.string.ALERT_LOGIN_FAIL_DENIED_TITLE),
                                errorMessage,
                                resources.getString(R.string.ALERT_BTN_OK), null
                            )
                        }

                        else -> { }
                    }
                }

                override fun onServiceResult(
                    serviceTypeEnum: ServiceType,
                    responseObj: Any
                ) {
                    // responseObj is ignored. loginConfirmed reads the token from
                    // SSMPOSApp.getSsoToken() instead.
                    loginConfirmed()
                }
            }
        )
    }


    /**
     * Builds a confirming login request from the user ID, the stored SSO token and the session's
     * notification token. On success it hands over to the attestation check.
     */
    private fun loginConfirmed() {

        val loginVO = LoginVO()
        loginVO.userID = userIdLayout.text
        loginVO.ssoToken = SSMPOSApp.getSsoToken()
        loginVO.notificationToken = UserSession.getInstance().notificationToken
        loginVO.isConfirmLogin = true

        AuthService.getInstance().loginWithSsoToken(this, loginVO, object :
            ServiceErrorHandler.ServiceListener {

            override fun onServiceError(serviceTypeEnum: ServiceType, e: ReaderException) {

                LoadingViewDialog.dismiss()

                // Same handling as requestSsoToken: business errors get a dialog, and all other
                // errors only close the loading dialog.
                when (e.errorType) {

                    ErrorType.SSErrorTypeBusiness -> {

                        val errorMessage = e.message ?: resources.getString(R.string.ALERT_SSO_FAILED_MSG)

                        AlertDialogManager.show3(
                            SSMPOSApp.getActiveContext(), null,
                            AlertDialogType.AlertDialogTypeSingleAction, 0,
                            resources.getString(R.string.ALERT_LOGIN_FAIL_DENIED_TITLE),
                            errorMessage,
                            resources.getString(R.string.ALERT_BTN_OK), null
                        )
                    }

                    else -> { }
                }
            }

            override fun onServiceResult(serviceTypeEnum: ServiceType, responseObj: Any) {
                // The loading dialog is still showing at this point; onResult dismisses it.
                AttestationDialogs.checkPermissions(this@RegistrationActivity, this@RegistrationActivity,null)

            }
        })
    }


    /**
     * The parameters are unused. The session is marked logged in before branching. A new user is
     * routed into the app, while an existing user's caller gets status "10" with the success
     * message.
     */
    override fun onResult(
        paramBoolean: Boolean?,
        paramInt: Int,
        paramVO: String?,
        paramList: List<ELNOZOSuggestedAction?>?
    ) {

        LoadingViewDialog.dismiss()

        UserSession.getInstance().setLoggedIn(true)


        if(isNewUser){
            navigateAfterLogin()
        }
        else{
            ThirdPartyIntegrationManager
                .sendStatus(
                    "10",
                    resources.getString(R.string.ALERT_THIRD_PARTY_APP_STATUS_MESSAGE_SUCCESS)
                )

        }

    }

    /**
     * Entry point of the register button. The loading dialog shown here is dismissed in both
     * listener callbacks.
     */
    private fun performRegistration(){

        LoadingViewDialog
            .show(SSMPOSApp.getActiveContext(), R.style.Animation_Fade_In)

        val registrationVO = RegistrationVO()
        registrationVO.userID = userIdLayout.text
        registrationVO.developerID = developerIdLayout.text

        AuthService.getInstance().register(this, registrationVO, object :
            ServiceErrorHandler.ServiceListener {

            override fun onServiceError(serviceTypeEnum: ServiceType, e: ReaderException) {



                LoadingViewDialog.dismiss()
                when (e.errorType) {

                    ErrorType.SSErrorTypeBusiness -> {

                        // Business errors always show the fixed registration-failure text and
                        // ignore e.message. Event 1036 sends the OK press to onButtonClick, which
                        // reports the failure.
                        val errorMessage = resources.getString(
                            R.string.ALERT_REGISTER_FAIL_MSG
                        )

                        AlertDialogManager.show3(
                            SSMPOSApp.getActiveContext(),
                            this@RegistrationActivity,
                            AlertDialogType.AlertDialogTypeSingleAction,
                            1036,
                            resources.getString(R.string.ALERT_LOGIN_FAIL_DENIED_TITLE),
                            errorMessage,
                            resources.getString(R.string.ALERT_BTN_OK), null
                        )

                    }
                    else -> {

                    }
                }

            }

            override fun onServiceResult(serviceTypeEnum: ServiceType, responseObj: Any) {

                LoadingViewDialog.dismiss()

                // Throws ClassCastException if the reply is not a RegistrationVO.
                val registrationVOResp = responseObj as RegistrationVO

                // Stored in the field, not just used locally, because onResult reads it later to
                // pick its branch.
                isNewUser = registrationVOResp.isNewUser

                // The OK listener starts the SSO token and login sequence, so a new user moves
                // straight on to sign-in.
                if (isNewUser) {
                    // new user
                    AlertDialogManager.show3(
                        SSMPOSApp.getActiveContext(), { _: Int, _: Int -> retrySsoToken() },
                        AlertDialogType.AlertDialogTypeSingleAction, 0,
                        resources.getString(R.string.app_name),
                        resources.getString(R.string.REGISTRATION_REGISTER_SUCCESSFUL_MESSAGE),
                        SSMPOSApp.getActiveContext().getString(R.string.ALERT_BTN_OK),
                        null
                    )
                } else {
                    // The positive button (Yes) and negative button (No) are handled under event
                    // 1037 in onButtonClick.
                    AlertDialogManager.show3(
                        SSMPOSApp.getActiveContext(),
                        this@RegistrationActivity,
                        AlertDialogType.AlertDialogTypeTwoButtonsTwoActions,
                        1037,
                        resources.getString(R.string.app_name),
                        resources.getString(R.string.REGISTRATION_USER_EXIST_MESSAGE),
                        SSMPOSApp.getActiveContext().getString(R.string.ALERT_BTN_YES),
                        SSMPOSApp.getActiveContext().getString(R.string.ALERT_BTN_NO)
                    )
                }

            }

        })

    }

    private fun openPrivacyPolicy() {

        navigateToScreen(5030)
    }

    private fun openTermsOfService() {

        navigateToScreen(5031)

    }

    /**
     * Maps screen IDs to actions. 5028 and 5029 are started for result with the screen ID as
     * request code, so cancelling them reaches onActivityResult. Unknown IDs do nothing.
     */
    private fun navigateToScreen(screenId: Int) {

        when (screenId) {

            5003 -> {
                ViewControlManager.openPaymentTab()
            }

            5028 -> {
                val permissionAccessIntent =
                    Intent(this@RegistrationActivity, PermissionAccessActivity::class.java)
                startActivityForResult(permissionAccessIntent, screenId)
            }

            5029 -> {
                val fingerPrintPermissionIntent =
                    Intent(this@RegistrationActivity, FingerPrintPermissionActivity::class.java)
                startActivityForResult(fingerPrintPermissionIntent, screenId)
            }

            // Reached from the terms button. A non-empty PRIVACY_POLICY_ALERT_MESSAGE string takes
            // priority and is shown in a no-action dialog; otherwise the terms page opens in the
            // web view.
            5031 -> {

                val stEndUserLicenseMessage: CharSequence = getString(R.string.PRIVACY_POLICY_ALERT_MESSAGE)

                if (stEndUserLicenseMessage.isNotEmpty()) {
                    AlertDialogManager.show3(
                        SSMPOSApp.getActiveContext(), null,
                        AlertDialogType.AlertDialogTypeNoAction, 0,
                        resources.getString(R.string.app_name),
                        getString(R.string.PRIVACY_POLICY_ALERT_MESSAGE),
                        resources.getString(R.string.ALERT_BTN_OK), null
                    )
                } else {
                    val webViewIntent = Intent(this@RegistrationActivity, CustomWebViewActivity::class.java)
                    val initializer = AppInitializer
                    // Full URLs are used as they are, and any other value is appended to baseUrl.
                    // For example, "/terms" becomes baseUrl + "/terms". "https" URLs also pass the
                    // startsWith("http") check.
                    webViewIntent.putExtra(
                        "Webview_Url",
                        if (initializer.configuration2.termsOfServiceUrl.startsWith("http")) initializer.configuration2.termsOfServiceUrl else initializer.configuration2.baseUrl + initializer.configuration2.termsOfServiceUrl
                    )
                    webViewIntent.putExtra("Webview_Title", resources.getString(R.string.APP_INFO_TERMS_OF_SERVICE))
                    startActivity(webViewIntent)
                }

            }

            5030 -> {
                val webViewIntent = Intent(this@RegistrationActivity, CustomWebViewActivity::class.java)
                val initializer = AppInitializer
                // Same absolute-or-relative URL rule as the terms page, applied to
                // privacyPolicyUrl.
                webViewIntent.putExtra(
                    "Webview_Url",
                    if (initializer.configuration2.privacyPolicyUrl.startsWith("http")) initializer.configuration2.privacyPolicyUrl else initializer.configuration2.baseUrl + initializer.configuration2.privacyPolicyUrl
                )
                webViewIntent.putExtra("Webview_Title", resources.getString(R.string.APP_INFO_PRIVACY_POLICY))
                startActivity(webViewIntent)
            }


        }
    }

    private fun retrySsoToken() {
        requestSsoToken()
    }

    /**
     * Chooses the first screen after a new user's login, falling back to the payment tab.
     */
    private fun navigateAfterLogin() {

        try {

            // Login modes 10, 30, 50 and 98 go first to the access prompt if it has not been
            // shown, then to fingerprint setup if available, and otherwise to payment. A null
            // loginInfo makes every comparison false and takes the else branch.
            if (SessionState.getInstance().loginInfo?.loginMode == 10
                || SessionState.getInstance().loginInfo?.loginMode == 30
                || SessionState.getInstance().loginInfo?.loginMode == 50
                || SessionState.getInstance().loginInfo?.loginMode == 98
            ) {

                if (!UserSession.getInstance().isAccessPrompted) {

                    navigateToScreen(5028)

                } else if (isFingerprintAvailable()) {

                    navigateToScreen(5029)

                } else {

                    navigateToScreen(5003)
                }

            } else {

                // In the other modes the access prompt appears only on a first-time login that has
                // not been prompted yet. Fingerprint setup is never offered in this branch.
                if (UserSession.getInstance().isFirstTimeLogin && !UserSession.getInstance().isAccessPrompted) {

                    navigateToScreen(5028)

                } else {

                    navigateToScreen(5003)
                }
            }

        } catch (exception: ReaderException) {

            // A ReaderException from any session check above falls back to the payment tab.
            navigateToScreen(5003)

        }
    }
}
