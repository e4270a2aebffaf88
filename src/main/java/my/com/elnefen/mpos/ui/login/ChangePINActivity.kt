/*
 * Drives the app's PIN screens: first-time activation, creating or changing a PIN, and checking
 * the current PIN for a caller that wants it back as a result. The mode comes from the launching
 * intent. Each screen is a PinFragment, and its submissions arrive in onPinSubmitted, which either
 * moves the fragment to its next mode or calls AuthService. A successful PIN change leads either
 * to auto login, or to an SSO token request, attestation permission checks and routing to the
 * permission, fingerprint or payment screens. The fields carry state between these asynchronous
 * steps, so loginVO and newPassword must be set by earlier steps before later callbacks read them.
 */
package my.com.elnefen.mpos.ui.login

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import app.attestation.AttestationDialogs
import app.auth2.AuthService
import app.auth2.ServiceErrorHandler
import app.auth2.SessionState
import app.config2.UserSession
import com.baiduri.tap2pay.R.id as ViewIds
import app.loadingview.LoadingViewDialog
import app.pin.CustomSplashFragment
import app.pin.PinFragment
import app.navigation.ViewControlManager
import app.setup.AppInitializer
import app.ui.dialog.AlertDialogCallback
import app.ui.dialog.AlertDialogManager
import app.ui.dialog.AlertDialogType
import com.baiduri.tap2pay.R
import error.ErrorType
import error.ReaderException
import app.device.FingerprintChecker
import my.com.elnefen.SSMobileMPOSCore.common.SSMobileCoreEnumType
import my.com.elnefen.mpos.SSMPOSApp
import my.com.elnefen.mpos.common.Enums
import my.com.elnefen.mpos.model.vo.GetSSOTokenVO
import my.com.elnefen.mpos.model.vo.LoginVO
import my.com.elnefen.mpos.ui.base.MPOSAppBaseActivity
import my.com.elnefen.mpos.ui.component.CustomWebViewActivity
import util.DisplayUtils
import elnozo.ELNOZOSuggestedAction

class ChangePINActivity : MPOSAppBaseActivity(), PinFragment.UpdatePINFragmentListener {
    /**
     * Holds the PIN typed in Current or Existing mode. In verify mode the same value also goes
     * back to the caller as an extra.
     */
    private var currentPassword: String? = null
    /**
     * The PIN chosen in Create or Change mode. The activation confirmation step and the
     * confirm-login retry both reuse it, so it must be set before either runs.
     */
    private var newPassword: String? = null
    /**
     * Together with mobileNo, this is filled only by the activation confirmation step and copied
     * into the request only for PinActivation.
     */
    private var email: String? = null
    private var mobileNo: String? = null
    /**
     * Sent as isConfirmLogin on the retry login. It becomes true only after the user accepts the
     * confirm-login dialog raised by error 5024.
     */
    private var confirmLogin: Boolean = false
    /**
     * One fragment instance is reused through the activation steps by switching its mode. It is
     * also cleared after a failed PIN change.
     */
    private var passwordFragment: PinFragment? = null
    private var infoFragment: CustomSplashFragment? = null
    /**
     * Built by submitActivation or submitPinChange. submitLoginPin does not build its own and
     * depends on the one left by submitPinChange.
     */
    private lateinit var loginVO: LoginVO

    /**
     * Read from the launch intent. It is null when the extra is missing, which sends onCreate to
     * the default branch.
     */
    private var pinViewType: Enums.PinViewType? = null

    /**
     * In verify mode the base activity's cancel handling applies. In every other mode the user
     * must first answer a two-button dialog, whose callback finishes the activity.
     */
    override fun handleCancel() {
        if(pinViewType == Enums.PinViewType.PinVerify) {
            super.handleCancel()
        } else {
            AlertDialogManager.show3(
                SSMPOSApp.getActiveContext(),
                { i, _ ->
                    finish()
                },
                AlertDialogType.AlertDialogTypeTwoButtonsSingleAction,
                0,
                resources.getString(R.string.ALERT_CANCEL_REQUEST_TITLE),
                resources.getString(R.string.ALERT_CANCEL_REQUEST_MSG),
                resources.getString(R.string.ALERT_BTN_NO),
                resources.getString(R.string.ALERT_BTN_YES)
            )
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setAppBarLeftButton(AppBarLeftButton.BACK)

        // The extra is cast to PinViewType. If the intent has no extras, pinViewType stays null.
        intent.extras?.let {
            pinViewType = it["Pin_View_Type_Arg"] as Enums.PinViewType?
        }

        when (pinViewType) {
            Enums.PinViewType.PinActivation -> {
                showActivationView()
            }
            Enums.PinViewType.PinVerify -> {
                showExistingPinView()
            }
            else -> {
                // In the default mode, users for whom isBendigoCustomer holds first see the splash
                // info view. When it finishes, it moves on to the same change-or-create view.
                if (isBendigoCustomer()) {
                    showInfoView()
                } else {
                    showChangeOrCreatePinView()
                }
            }
        }

        setupTouchListener()
    }

    /**
     * Dispatches on the fragment's mode. Create and Change store the new PIN; during activation
     * the user is then asked for contact details, and otherwise the change is submitted at once.
     */
    override fun onPinSubmitted(v: View, passwordEntered: String, mode: Enums.PasswordEntryMode?) {
        if (mode == Enums.PasswordEntryMode.Create || mode == Enums.PasswordEntryMode.Change) {
            newPassword = passwordEntered

            if(pinViewType == Enums.PinViewType.PinActivation) {
                showConfirmActivationView()
            } else {
                submitPinChange(passwordEntered)
            }
        } else if (mode == Enums.PasswordEntryMode.Activation) {
            // The three parts are taken by position, so "id:mail:code" gives userName "id", email
            // "mail" and "code" as the PIN argument.
            val activationPinData = passwordEntered.split(":")
            submitActivation(activationPinData[0], activationPinData[1], activationPinData[2]) // input = "userID:email:registrationNumberOrTempPIN"
        } else if (mode == Enums.PasswordEntryMode.ConfirmActivation) {
            // The confirmation input is "mobile:email" by position. The PIN submitted is the one
            // stored earlier in Create mode, not this input.
            val confirmationPinData = passwordEntered.split(":")
            mobileNo = confirmationPinData[0]
            email = confirmationPinData[1]
            submitPinChange(newPassword!!)
        } else if (mode == Enums.PasswordEntryMode.Current || mode == Enums.PasswordEntryMode.Existing) {
            currentPassword = passwordEntered
            DisplayUtils.hideKeyboard(this)

            // Only verify mode acts on the entered PIN: it returns the PIN through the result
            // intent, along with the view type's ordinal, and closes. In other modes the PIN is
            // only stored.
            if(pinViewType == Enums.PinViewType.PinVerify) {
                val intent: Intent = this.intent
                intent.putExtra("Pin_View_Type_Arg", pinViewType!!.ordinal)
                intent.putExtra("Settings_Fingerprint_Current_Password", passwordEntered)
                setResult(Activity.RESULT_OK, intent)
                finish()
            }
        }
    }

    /**
     * True only when fingerprint login is not yet switched on in the session and the device
     * reports fingerprint support. A ReaderException from either check counts as false, which
     * sends routeAfterLogin to the payment tab.
     */
    fun canUseFingerprint(): Boolean {
        return try {
            !UserSession.getInstance().isFingerprintEnabled && FingerprintChecker.isAvailable(this)
        } catch (e: ReaderException) {
            false
        }
    }

    fun submitPinChange(ss: String) {
        LoadingViewDialog.show(SSMPOSApp.getActiveContext(), R.style.Animation_Fade_In)

        // A fresh request is built each time. During activation the new PIN also serves as
        // userPIN; otherwise the stored session PIN is sent as the current one.
        loginVO = LoginVO()
        loginVO.userID = SessionState.getInstance().loginInfo?.userID
        loginVO.userPIN = if(pinViewType == Enums.PinViewType.PinActivation) ss else SessionState.getInstance().loginInfo?.userPIN
        loginVO.newPIN = ss
        loginVO.activationCode = SessionState.getInstance().loginInfo?.activationCode
        loginVO.isNormalActivation = SessionState.getInstance().loginInfo?.isNormalActivation == true
        // loginMode is forced non-null here, so session login info must exist before this call.
        loginVO.loginMode = SessionState.getInstance().loginInfo?.loginMode!!

        // The email and mobile number gathered at the confirmation step are attached only for
        // activation.
        if (pinViewType == Enums.PinViewType.PinActivation) {
            loginVO.email = email
            loginVO.mobileNo = mobileNo
        }

        AuthService.getInstance().confirmActivation(
            this,
            loginVO,
            object : ServiceErrorHandler.ServiceListener {
                override fun onServiceResult(
                    serviceType: SSMobileCoreEnumType.ServiceType,
                    responseObject: Any
                ) {
                    LoadingViewDialog.dismiss()

                    // Without biometrics the user sees a success dialog, and auto login starts
                    // from its button. With biometrics enabled, the flow goes on to fetch an SSO
                    // token with the new PIN.
                    if (!UserSession.getInstance().isBiometricEnabled) {
                        AlertDialogManager.show3(
                            this@ChangePINActivity,
                            { _, _ ->
                                SSMPOSApp.startAutoLogin()
                            },
                            AlertDialogType.AlertDialogTypeSingleAction,
                            0,
                            getString(R.string.app_name),
                            getString(R.string.SUCCESSFUL_CHANGE_PASSWORD_MSG),
                            getString(R.string.ALERT_BTN_OK),
                            null
                        )
                        return
                    }

                    startSsoLogin(ss)
                }

                override fun onServiceError(
                    serviceType: SSMobileCoreEnumType.ServiceType,
                    error: ReaderException
                ) {
                    LoadingViewDialog.dismiss()
                    // The PIN inputs are reset on any error, but a dialog appears only for
                    // business errors. Other error types leave the screen with empty fields and no
                    // message.
                    passwordFragment?.clearInputs()
                    passwordFragment?.clearInputFocus()


                    if (error.errorType == ErrorType.SSErrorTypeBusiness) {
                        val message = if (error.message != null) error.message!! else resources.getString(R.string.ALERT_CHANGE_PIN_FAIL_MSG)

                        // Error 5024 asks whether to continue. The negative button sets
                        // confirmLogin and retries login with the new PIN through submitLoginPin,
                        // while the positive button closes the screen.
                        if(error.primaryInfo.toInt() == 5024) { // Confirm Login
                            AlertDialogManager.show3(
                                SSMPOSApp.getActiveContext(),
                                AlertDialogCallback{ i:Int, _:Int ->
                                    if (i == DialogInterface.BUTTON_NEGATIVE) {
                                        confirmLogin = true
                                        submitLoginPin()
                                    } else if (i == DialogInterface.BUTTON_POSITIVE) {
                                        finish()
                                    }
                                }.takeIf { error.primaryInfo.toInt() == 5024 },
                                AlertDialogType.AlertDialogTypeTwoButtonsSingleAction,
                                1039,
                                this@ChangePINActivity.resources.getString(R.string.ALERT_LOGIN_CONFIRM_LOGIN_TITLE),
                                message,
                                this@ChangePINActivity.resources.getString(R.string.ALERT_BTN_NO),
                                this@ChangePINActivity.resources.getString(R.string.ALERT_BTN_YES)
                            )
                        } else {
                            AlertDialogManager.show3(
                                SSMPOSApp.getActiveContext(),
                                null,
                                AlertDialogType.AlertDialogTypeNoAction,
                                0,
                                this@ChangePINActivity.resources.getString(R.string.ALERT_LOGIN_FAIL_DENIED_TITLE),
                                message,
                                this@ChangePINActivity.resources.getString(R.string.ALERT_BTN_OK),
                                null
                            )
                        }
                    }
                }
            })
    }

    /**
     * On success the loading dialog is not dismissed here. It stays up through the permission
     * checks until onResult dismisses it.
     */
    private fun startSsoLogin(ss: String) { // get the sso token
        LoadingViewDialog.show(SSMPOSApp.getActiveContext(), R.style.Animation_Fade_In)

        val getSSOVO = GetSSOTokenVO()
        getSSOVO.userID = SessionState.getInstance().loginInfo?.userID
        // ss is the PIN just set, so the token request uses the new credentials.
        getSSOVO.userPIN = ss
        getSSOVO.notificationToken = UserSession.getInstance().getNotificationToken()

        AuthService.getInstance().getSsoToken(
                this,
                getSSOVO,
                object : ServiceErrorHandler.ServiceListener {
                    override fun onServiceResult(
                        serviceType: SSMobileCoreEnumType.ServiceType,
                        responseObject: Any
                    ) {
                        val activity = this@ChangePINActivity
                        // Null grant results start the attestation permission check. If the system
                        // asks the user, the answers come back through onRequestPermissionsResult
                        // and are fed to the same check.
                        AttestationDialogs.checkPermissions(activity, activity, null)
                    }

                    override fun onServiceError(
                        serviceType: SSMobileCoreEnumType.ServiceType,
                        error: ReaderException
                    ) {
                        LoadingViewDialog.dismiss()

                        if (error.errorType == ErrorType.SSErrorTypeBusiness) {
                            val message = if (error.message != null) {
                                error.message!!
                            } else {
                                // Without a server message, the two resource strings are joined
                                // directly with no separator.
                                resources.getString(R.string.ALERT_SSO_FAILED_MSG) + resources.getString(R.string.ALERT_SSO_FAILED_RETRY_MSG)
                            }

                            AlertDialogManager.show3(
                                SSMPOSApp.getActiveContext(),
                                null,
                                AlertDialogType.AlertDialogTypeSingleAction,
                                0,
                                this@ChangePINActivity.resources.getString(R.string.ALERT_LOGIN_FAIL_DENIED_TITLE),
                                message,
                                this@ChangePINActivity.resources.getString(R.string.ALERT_BTN_OK),
                                null
                            )
                        }
                    }
                })
    }

    /**
     * Handles action codes from the dialogs. A configured page path that begins with "http" (which
     * also covers "https") is used as it stands. Anything else is appended to baseUrl, so the path
     * "policy.html" becomes baseUrl followed by "policy.html".
     */
    override fun onActionSelected(actionType: Int) {
        when (actionType) {
            5030 -> {
                val intent = Intent(this, CustomWebViewActivity::class.java)
                val appInitializer = AppInitializer
                intent.putExtra("Webview_Url", if (appInitializer.configuration2.privacyPolicyUrl.startsWith("http"))
                    appInitializer.configuration2.privacyPolicyUrl
                else
                    (appInitializer.configuration2.baseUrl + appInitializer.configuration2.privacyPolicyUrl))
                intent.putExtra("Webview_Title", resources.getString(R.string.APP_INFO_PRIVACY_POLICY))
                startActivity(intent)
            }
            5031 -> {
                val info = getString(R.string.PRIVACY_POLICY_ALERT_MESSAGE)
                // A non-empty alert text is shown in a dialog instead of the terms page. Only an
                // empty string opens the terms of service web view.
                if (info.isNotEmpty()) {
                    AlertDialogManager.show3(
                        SSMPOSApp.getActiveContext(),
                        null,
                        AlertDialogType.AlertDialogTypeNoAction,
                        0,
                        resources.getString(R.string.app_name),
                        getString(R.string.PRIVACY_POLICY_ALERT_MESSAGE),
                        resources.getString(R.string.ALERT_BTN_OK),
                        null
                    )
                } else {
                    val intent = Intent(this, CustomWebViewActivity::class.java)
                    val appInitializer = AppInitializer
                    intent.putExtra("Webview_Url", if (appInitializer.configuration2.termsOfServiceUrl.startsWith("http"))
                        appInitializer.configuration2.termsOfServiceUrl
                        else
                        (appInitializer.configuration2.baseUrl + appInitializer.configuration2.termsOfServiceUrl))
                    intent.putExtra("Webview_Title", resources.getString(R.string.APP_INFO_TERMS_OF_SERVICE))
                    startActivity(intent)
                }
            }
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String?>,
        grantResults: IntArray
    ) {
        // Only request code 10000 is treated as the attestation permission request. The loading
        // dialog is shown again while the check resumes with the user's answers.
        if (requestCode == 10000) {
            LoadingViewDialog.show(this, R.style.Animation_Fade_In)
            AttestationDialogs.checkPermissions(this, this, grantResults)
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    /**
     * Final callback of the attestation check, and it closes the loading dialog left open earlier.
     * The user is marked logged in and routed only when phase one completed; otherwise nothing
     * further happens.
     */
    override fun onResult(
        phase1Completed: Boolean?,
        phase2Completed: Int,
        requestChallenge: String?,
        suggestedActions: List<ELNOZOSuggestedAction?>?
    ) {
        LoadingViewDialog.dismiss()
        if (phase1Completed == true) {
            UserSession.getInstance().setLoggedIn(true)
            routeAfterLogin()
        }
    }

    /**
     * Only request code 5005 is acted on: it passes RESULT_OK up and closes. Any other code is
     * left to the base class.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        when (requestCode) {
            5005 -> {
                setResult(
                    RESULT_OK,
                )
                finish()
            }
        }
    }

    /**
     * Maps a routing code to the next screen. 5028 and 5029 start activities for result, using the
     * code as the request code; 5003 opens the payment tab; any other code does nothing.
     */
    private fun handleErrorCode(errorCode: Int) {
        when (errorCode) {
            5028 -> {
                val intent: Intent = Intent(this, PermissionAccessActivity::class.java)
                startActivityForResult(intent, errorCode)
            }
            5029 -> {
                val intent: Intent = Intent(this, FingerPrintPermissionActivity::class.java)
                startActivityForResult(intent, errorCode)
            }
            5003 -> ViewControlManager.openPaymentTab()
            else -> {}
        }
    }

    private fun showExistingPinView() {
        setAppBarLeftButton(AppBarLeftButton.CANCEL)

        passwordFragment = PinFragment.newInstance(Enums.PasswordEntryMode.Existing)
        showFragment(passwordFragment)
    }

    /**
     * Login modes 10, 30, 50 and 98 go to the access prompt first, then to the fingerprint screen
     * if fingerprint can be used, and otherwise to the payment tab. Other modes see the access
     * prompt only on a first-time login that has not been prompted yet. For example, mode 30 with
     * the prompt already shown and fingerprint already enabled ends at 5003.
     */
    private fun routeAfterLogin() {
        try {
            // only these login modes may go on to the fingerprint prompt
            if (SessionState.getInstance().loginInfo?.loginMode == 10
                    || SessionState.getInstance().loginInfo?.loginMode == 30
                    || SessionState.getInstance().loginInfo?.loginMode == 50
                    || SessionState.getInstance().loginInfo?.loginMode == 98) {

                if (!UserSession.getInstance().isAccessPrompted) {
                    handleErrorCode(5028)
                } else if (canUseFingerprint()) {
                    handleErrorCode(5029)
                } else {
                    handleErrorCode(5003)
                }
                return
            }

            if(UserSession.getInstance().isFirstTimeLogin && !UserSession.getInstance().isAccessPrompted) {
                handleErrorCode(5028)
                return
            }
            handleErrorCode(5003)
        } catch (e: ReaderException) {
            // A ReaderException anywhere in the checks falls back to the payment tab.
            handleErrorCode(5003)
        }
    }

    /**
     * Retries login on the loginVO built by submitPinChange, swapping in the new PIN and the
     * confirm flag. On success it continues with the SSO token request, just as a direct PIN
     * change does.
     */
    private fun submitLoginPin() {
        LoadingViewDialog.show(SSMPOSApp.getActiveContext(), R.style.Animation_Fade_In)

        loginVO.userPIN = newPassword
        loginVO.isConfirmLogin = confirmLogin
        AuthService.getInstance().login(this, loginVO, object : ServiceErrorHandler.ServiceListener {
            override fun onServiceResult(serviceType: SSMobileCoreEnumType.ServiceType, responseObject: Any) {
                LoadingViewDialog.dismiss()
                startSsoLogin(newPassword!!)
            }

            override fun onServiceError(serviceType: SSMobileCoreEnumType.ServiceType, error: ReaderException) {
                LoadingViewDialog.dismiss()
                if (error.errorType == ErrorType.SSErrorTypeBusiness) {
                    val message = if (error.message != null) error.message!! else resources.getString(R.string.ALERT_LOGIN_FAIL_MSG)

                    AlertDialogManager.show3(
                        SSMPOSApp.getActiveContext(),
                        null,
                        AlertDialogType.AlertDialogTypeSingleAction,
                        0,
                        this@ChangePINActivity.resources.getString(R.string.ALERT_LOGIN_FAIL_DENIED_TITLE),
                        message,
                        this@ChangePINActivity.resources.getString(R.string.ALERT_BTN_OK),
                        null
                    )
                }
            }
        })
    }

    private fun showCreatePinView() {
        setAppBarLeftButton(AppBarLeftButton.CANCEL)
        setStatusBarColor2(R.color.colorStatusBar)

        // During activation the fragment made for the Activation step is kept and only its mode is
        // switched, so the same instance moves to Create.
        if (passwordFragment == null) {
            passwordFragment = PinFragment.newInstance(Enums.PasswordEntryMode.Create)
        } else {
            passwordFragment?.changeMode(Enums.PasswordEntryMode.Create)
        }
        showFragment(passwordFragment)
    }

    private fun showActivationView() {
        setAppBarLeftButton(AppBarLeftButton.BACK)
        setStatusBarColor2(R.color.colorStatusBar)

        passwordFragment = PinFragment.newInstance(Enums.PasswordEntryMode.Activation)
        showFragment(passwordFragment)
    }

    /**
     * The third activation field goes to businessRegistrationNumber when that feature is
     * supported, and to tempPIN otherwise. A successful check moves on to PIN creation.
     */
    private fun submitActivation(userName: String, email: String, pin: String) {
        LoadingViewDialog.show(SSMPOSApp.getActiveContext(), R.style.Animation_Fade_In)

        loginVO = LoginVO()
        loginVO.userID = userName
        loginVO.email = email
        if (Enums.AppFeature.BusinessRegistrationNumberRequired.isSupported) {
            loginVO.businessRegistrationNumber = pin
        } else {
            loginVO.tempPIN = pin
        }

        val authService = AuthService.getInstance()
        authService.verifyActivationV2(this, loginVO, object : ServiceErrorHandler.ServiceListener {
            override fun onServiceResult(serviceType: SSMobileCoreEnumType.ServiceType, responseObject: Any) {
                LoadingViewDialog.dismiss()
                showCreatePinView()
            }

            override fun onServiceError(serviceType: SSMobileCoreEnumType.ServiceType, error: ReaderException) {
                LoadingViewDialog.dismiss()

                if (error.errorType == ErrorType.SSErrorTypeBusiness) {
                    // Business errors show the message followed by primaryInfo in brackets, for
                    // example "Denied (12)".
                    AlertDialogManager.show3(
                        SSMPOSApp.getActiveContext(),
                        null,
                        AlertDialogType.AlertDialogTypeSingleAction,
                        0,
                        this@ChangePINActivity.resources.getString(R.string.ALERT_LOGIN_FAIL_DENIED_TITLE),
                        String.format("%s (%s)", error.message, error.primaryInfo),
                        this@ChangePINActivity.resources.getString(R.string.ALERT_BTN_OK),
                        null
                    )
                }
            }
        })

    }

    private fun showConfirmActivationView() {
        setAppBarLeftButton(AppBarLeftButton.CANCEL)
        setStatusBarColor2(R.color.colorStatusBar)

        // Same reuse as showCreatePinView: the existing fragment switches to ConfirmActivation
        // mode.
        if (passwordFragment == null) {
            passwordFragment = PinFragment.newInstance(Enums.PasswordEntryMode.ConfirmActivation)
        } else {
            passwordFragment?.changeMode(Enums.PasswordEntryMode.ConfirmActivation)
        }
        showFragment(passwordFragment)
    }

    private fun showChangeOrCreatePinView() {
        setAppBarLeftButton(AppBarLeftButton.BACK)
        setStatusBarColor2(R.color.colorStatusBar)

        // Only ChangePin selects Change mode. Any other value, including null, selects Create.
        passwordFragment = if (pinViewType == Enums.PinViewType.ChangePin)
            PinFragment.newInstance(Enums.PasswordEntryMode.Change) else
            PinFragment.newInstance(Enums.PasswordEntryMode.Create)

        showFragment(passwordFragment)
    }


    private fun showInfoView() {
        setAppBarLeftButton(AppBarLeftButton.HIDE)
        setStatusBarColor2(R.color.colorWhite)
        infoFragment = CustomSplashFragment.newInstance(object :
            CustomSplashFragment.Callback {
            // When the splash finishes, the back stack is popped if it has entries, and then the
            // change-or-create PIN view is shown.
            override fun onFinished() {
                popBackStackIfAny()
                showChangeOrCreatePinView()
            }
        })

        showFragment(
            infoFragment
        )
    }

    /**
     * Touches that reach the fragment container hide the soft keyboard. Nothing is attached if the
     * layout has no such container.
     */
    private fun setupTouchListener() {
        val frag = findViewById<FrameLayout>(ViewIds.fragmentContainer)
        if (frag != null) {
            frag.setOnTouchListener { v, event -> hideKeyboardOnTouch(v, event)}
        }
    }

    private fun hideKeyboardOnTouch(v: View, event: MotionEvent): Boolean {
        DisplayUtils.hideKeyboard(this)
        // Returning true reports the touch as consumed by the container.
        return true
    }

    /**
     * Requires both that the session's customer type name equals that enum's customerName and that
     * the custom first-time login flag is set.
     */
    private fun isBendigoCustomer(): Boolean {
        return UserSession.getInstance().getCustomerType() == SSMobileCoreEnumType.CustomerType.CustomerTypeBendigo.customerName && UserSession.getInstance().isCustomFirstTimeLogin
    }

}
