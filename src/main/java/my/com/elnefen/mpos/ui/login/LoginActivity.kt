/*
 * Runs the login screen in four modes, chosen from an intent extra and applied to one shared
 * layout: default user ID and PIN login, a second-level login, an admin login, and activation-code
 * entry. onCreate reads the extras, binds views, attaches listeners and shapes the screen for the
 * mode. After that, the input, focus and checkbox callbacks keep the login button's enabled state
 * and the fingerprint button in step. Submitting calls an auth service chosen by mode, by a
 * pending third-party request or by the SSO token. Each service callback either shows an alert or
 * routes onward through navigateByCode, the single dispatcher that turns request codes into
 * started activities, attestation checks or a result returned to the caller. SessionState and
 * UserSession carry the credentials, login mode and session data from the login request through
 * the SSO-token and logon requests.
 */
package my.com.elnefen.mpos.ui.login

import android.annotation.SuppressLint
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.os.CountDownTimer
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.util.Log
import android.view.Gravity
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat

import app.attestation.AttestationDialogs
import app.auth.BiometricAuthHelper
import app.auth2.AuthService
import app.auth2.CouponRequestManager
import app.auth2.ImageDownloader
import app.auth2.ServiceErrorHandler
import app.auth2.SessionState
import app.auth2.TransactionService
import app.codec.TextUtil
import app.config2.ErrorCodes
import app.config2.UserSession
import app.pelrefen.setOnSafeClickListener
import app.ui.dialog.AlertDialogCallback
import app.ui.dialog.AlertDialogManager
import app.ui.dialog.AlertDialogType
import util.DisplayUtils
import app.device.FingerprintChecker
import util.MainThreadRunner
import com.baiduri.tap2pay.R.id as ViewIds
import app.loadingview.LoadingViewDialog
import app.navigation.ThirdPartyIntegrationManager
import app.navigation.ViewControlManager
import app.pin.FingerprintPopup
import app.setup.AppInitializer
import com.baiduri.tap2pay.R
import com.google.android.material.button.MaterialButton
import com.google.firebase.analytics.FirebaseAnalytics
import error.ErrorType
import error.ReaderException
import elnozo.ELNOZOSuggestedAction
import mpos.model.CoreImageType
import my.com.elnefen.SSMobileMPOSCore.common.SSMobileCoreEnumType.PaymentModeType
import my.com.elnefen.SSMobileMPOSCore.common.SSMobileCoreEnumType.ServiceType
import my.com.elnefen.SSMobileUIComponent.widget.editText.CustomClearableEditText
import my.com.elnefen.SSMobileUIComponent.widget.editText.CustomClearableTextInputLayout
import my.com.elnefen.mpos.SSMPOSApp
import my.com.elnefen.mpos.common.Enums.AppFeature
import my.com.elnefen.mpos.common.Enums.LayoutFeature
import my.com.elnefen.mpos.common.Enums.PinViewType
import my.com.elnefen.mpos.model.vo.CreditSettlementInfoVO
import my.com.elnefen.mpos.model.vo.GetSSOTokenVO
import my.com.elnefen.mpos.model.vo.LoginVO
import my.com.elnefen.mpos.model.vo.LogonServiceVO
import my.com.elnefen.mpos.model.vo.LogonVO
import my.com.elnefen.mpos.ui.acknowledgement.SuccessfulScreenActivity
import my.com.elnefen.mpos.ui.base.MPOSAppBaseActivity
import my.com.elnefen.mpos.ui.component.CustomWebViewActivity
import my.com.elnefen.mpos.ui.settings.AboutAppActivity
import my.com.elnefen.mpos.ui.settings.SupportActivity
import my.com.elnefen.mpos.ui.voidPayment.ConfirmationActivity

import java.io.Serializable
import java.io.UnsupportedEncodingException
import java.net.URLDecoder

/**
 * Implements the edit-text focus and text callbacks, so every registered input layout reports to
 * onFocusChange and onAfterTextChanged. It also implements the biometric AuthCallback, so a
 * successful system biometric prompt starts the SSO-token login through onSuccess.
 */
class LoginActivity : MPOSAppBaseActivity(),
    CustomClearableEditText.FocusChangeCallback,
    CustomClearableEditText.TextChangeCallback, BiometricAuthHelper.AuthCallback {
    /**
     * Read from the Login_Activity_Type extra, with Default used when the extra is absent. Level2
     * and Admin keep the fingerprint button hidden and keep the user ID when fields are cleared.
     * Activation replaces the ID and PIN fields with a single activation-code field.
     */
    enum class LoginActivityType {
        LoginActivityTypeDefault, LoginActivityTypeLoginLevel2, LoginActivityTypeLoginAdmin, LoginActivityTypeActivation
    }

    /**
     * Set each time a fingerprint match or biometric success starts the SSO-token login.
     */
    private var ssoLoginStarted = false
    /**
     * True only from the moment the user accepts the switch-phone dialog until the confirm request
     * has been issued.
     */
    private var switchPhoneConfirmed = false
    /**
     * Becomes true once the switch-phone confirmation succeeds. It is passed to
     * LoginActivationActivity and is inverted into the isNormalActivation flags of later login
     * results.
     */
    private var normalActivation = false
    private var thirdPartyFlow = false
    private var hasThirdPartyToken = false
    /**
     * Request code of the screen that opened this one, read from From_Activity_Code, or 0 when
     * absent. It picks the level-2 title suffix and decides where a level-2 or admin success
     * navigates.
     */
    private var fromActivityCode = 0
    var activityType: LoginActivityType? = null
        private set
    private var loginButton: Button? = null
    private var forgotPinButton: Button? = null
    private var fingerprintButton: ImageButton? = null
    private var supportButton: Button? = null
    /**
     * Stored from a login result when the session is open. The SSO paths read it with !! when they
     * call requestLogon, so they rely on it having been stored first.
     */
    private var terminalAccountId: String? = null
    /**
     * Decides what a successful requestLogon does. True, which the SSO-token path sets, goes
     * straight to the main menu. False runs proceedAfterLogin.
     */
    private var logonPending: Boolean? = false
    private var activationButton: Button? = null
    private var requestCodeButton: Button? = null
    /**
     * Set by the activation button before navigateByCode(5001). While it is true, the new
     * LoginActivity is opened without the activation type extra, so it starts in Default mode.
     */
    private var activationRequested = false
    private var secondaryLayout: ConstraintLayout? = null
    private var smeBannerButton: ImageButton? = null
    private var activationV2Layout: ConstraintLayout? = null
    private var pinActivationButton: Button? = null
    private var aboutAppButton: Button? = null
    /**
     * Sent as isConfirmLogin. It is set after the user confirms the 5024 prompt and reset by the
     * next successful login result. While it is true, clearInputs leaves the fields untouched.
     */
    private var confirmLogin = false
    /**
     * Sent as isSkipUpdate. It is set when the user skips the update dialog and cleared after a
     * successful login result, so it covers only the retry it triggered.
     */
    private var skipUpdate = false
    private var aboutInfoButton: Button? = null

    /**
     * Only one countdown is kept: startRequestCodeCountdown cancels and drops any earlier timer
     * before creating a new one.
     */
    private var requestCodeTimer: CountDownTimer? = null
    /**
     * Length of the request-code lockout. The timer adds 900 ms on top, so the last whole second
     * is still shown before the button is re-enabled.
     */
    private val countdownMillis = 60000L
    private val tickIntervalMillis = 1000L

    private var tncLayout: ConstraintLayout? = null
    private var tncCheckBox: CheckBox? = null
    private var privacyPolicyButton: Button? = null
    private var termsButton: Button? = null

    private val analytics = FirebaseAnalytics.getInstance(this)

    /**
     * Passed unchanged to every AttestationDialogs permission check. Nothing in this class changes
     * it from false.
     */
    private var allowDismiss = false

    private var fingerPrintDialog: FingerprintPopup? = null
    /**
     * True means the fingerprint button is hidden and the PIN visibility toggle is on. It is
     * recomputed from fingerprint availability, the SSO-user check for the typed ID and the PIN
     * field whenever the ID, focus or background touch changes.
     */
    private var fingerprintSkipped = false
    /**
     * Filled in bindViews according to the mode: only the activation-code layout in Activation
     * mode, otherwise the user ID and PIN layouts. setupListeners and areAllInputsFilled
     * dereference it with !!, so bindViews must run before them.
     */
    private var inputLayouts: ArrayList<CustomClearableTextInputLayout>? = null
    /**
     * Read from Login_Prompt_Fingerprint only when fingerprint login is usable for the stored SSO
     * user. It controls whether the prompt opens by itself when the Default screen starts.
     */
    private var promptFingerprint = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        // Must run first, because bindViews, the bypass check and setupScreenForMode all branch on
        // activityType and fromActivityCode.
        readIntentExtras()

        // Handles a level-2 login opened from request code 5018 when BypassLoginLevel2 is on and
        // the session has already shown its prompt. In that case the screen returns 5020 to its
        // caller and finishes without asking for credentials.
        if (activityType === LoginActivityType.LoginActivityTypeLoginLevel2 && AppFeature.BypassLoginLevel2.isSupported()
            && UserSession.getInstance().isPromptShown && fromActivityCode == 5018
        ) {
            navigateByCode(
                5020,
                null
            )
        }

        // Views are bound before listeners are attached, because setupListeners walks inputLayouts
        // and uses the TnC checkbox that bindViews fills.
        this.bindViews()

        this.setupListeners()

        // setupScreenForMode disables the login button and sets the initial fingerprint state, so
        // it has to follow bindViews.
        this.setupScreenForMode()

        this.setupClickListeners()

        // The register success screen opens one second after startup. This happens only when the
        // session has not been register-prompted and the configuration carries a non-empty default
        // login ID.
        if (!UserSession.getInstance().isRegisterPrompted) {
            val defaultLoginId = AppInitializer.configuration2.defaultLoginId
            if (defaultLoginId.isNotEmpty()) {
                MainThreadRunner.postDelayed({ this.openRegisterSuccess() }, 1000)
            }
        }
    }

    /**
     * Each handler is attached through ?., so a button that the current layout lacks simply gets
     * no handler.
     */
    private fun setupClickListeners() {
        loginButton?.setOnClickListener {
            this.submitLogin()
        }
        pinActivationButton?.setOnClickListener {
            this.openPinActivation()
        }
        forgotPinButton?.setOnClickListener {
            this.openForgotPin()
        }
        fingerprintButton?.setOnClickListener {
            this.startFingerprintLogin()
        }
        supportButton?.setOnClickListener {
            this.openSupport()
        }
        findViewById<MaterialButton>(ViewIds.btnAboutApp)?.setOnClickListener {
            this.openAboutApp()
        }
        aboutInfoButton?.setOnClickListener {
            this.openAboutApp()
        }
        // Setting activationRequested first makes the 5001 branch start a Default-mode
        // LoginActivity rather than an Activation one.
        activationButton?.setOnClickListener {
            activationRequested = true
            this.navigateByCode(5001, null)
        }
        // The button is disabled and greyed inside startRequestCodeCountdown, so repeated taps
        // during the countdown cannot send more requests.
        requestCodeButton?.setOnClickListener {
            this.startRequestCodeCountdown()
        }
        smeBannerButton?.setOnClickListener {
            this.openSmeApplication()
        }

        // Privacy policy and terms go through codes 5030 and 5031, which build the page URL from
        // the configuration.
        privacyPolicyButton?.setOnClickListener {
            navigateByCode(5030, null)
        }

        termsButton?.setOnClickListener {
            navigateByCode(5031, null)
        }
    }

    /**
     * Passes PinActivation in a data intent. The 5007 branch copies Pin_View_Type_Arg from it into
     * the ChangePINActivity intent.
     */
    private fun openPinActivation() {
        val intent = Intent()
        intent.putExtra("Pin_View_Type_Arg", PinViewType.PinActivation)
        navigateByCode(5007, intent)
    }

    /**
     * Opens the banner URL in whatever app handles a VIEW intent, then logs a casa_banner_click
     * analytics event with a count of 1.
     */
    private fun openSmeApplication() {
        val url = "https://portal.example/sme-application"
        val intent = Intent(Intent.ACTION_VIEW)
        intent.data = Uri.parse(url)
        startActivity(intent)

        val bundle = Bundle()
        bundle.putInt("casa_banner_click", 1)
        analytics.logEvent("casa_banner_click", bundle)
    }

    private fun openForgotPin() {
        this.navigateByCode(5006, null)
    }

    /**
     * Hides the keyboard and clears focus first. Losing focus fires onFocusChange, which re-runs
     * validateInputs and may update the fingerprint button before the submit decision below.
     */
    private fun submitLogin() {
        DisplayUtils.hideKeyboard(this)
        clearInputFocus()

        // A request is sent only when validation passes. A pending third-party request, detected
        // in setupScreenForMode, sends that request's auth token instead of the typed credentials.
        if (this.validateInputs()) {
            if (thirdPartyFlow) {
                this.loginWithThirdPartyToken()
            } else {
                this.performLogin()
            }
        }
    }

    /**
     * BiometricAuthHelper calls this after a successful biometric check. The failure, cancel and
     * error callbacks below do nothing, which leaves the screen for manual PIN entry.
     */
    override fun onSuccess() {
        startSsoLogin()
    }

    override fun onFailure() {
    }

    override fun onCancel() {
    }

    override fun onError() {
    }

    /**
     * Opens whichever prompt showFingerprintPrompt selects. A match then continues into the
     * SSO-token login.
     */
    private fun startFingerprintLogin() {
        showFingerprintPrompt()
    }

    /**
     * Sends the code request first, then disables and greys the button while a countdown shows the
     * seconds left. The button comes back on the first tick with one second or less remaining.
     */
    private fun startRequestCodeCountdown() {
        fetchUserState()

        requestCodeButton?.isEnabled = false
        (requestCodeButton as? TextView)?.setTextColor(
            ContextCompat.getColor(
                SSMPOSApp.getActiveContext(),
                R.color.colorLightGrey
            )
        )
        requestCodeButton?.alpha = 0.4f
        requestCodeTimer?.let {
            it.cancel()
            requestCodeTimer = null
        }

        // The timer runs for 60 900 ms with 1 s ticks. The first tick reports about 60 900 ms and
        // shows 60, and later ticks show 59, 58 and so on down to 1 at about 1 900 ms. The next
        // tick, at about 900 ms, fails the > 1000 check and restores the button, which leaves
        // onFinish nothing to do.
        requestCodeTimer = object : CountDownTimer(countdownMillis + 900, tickIntervalMillis) {
            override fun onTick(millisUntilFinished: Long) {
                if (millisUntilFinished > 1000L) {
                    val secondsLeft = millisUntilFinished / 1000

                    val textView = requestCodeButton as? TextView
                    textView?.text = getResources().getString(
                        R.string.LOGIN_BTN_REQUEST_CODE_AGAIN,
                        secondsLeft
                    )

                } else {
                    // Restores the enabled state, full opacity, original label and blue text
                    // colour that were changed when the countdown started.
                    requestCodeButton?.isEnabled = true
                    requestCodeButton?.alpha = 1f
                    val textView = requestCodeButton as? TextView
                    textView?.text = getString(R.string.LOGIN_BTN_REQUEST_CODE)
                    val textViewColour = requestCodeButton as? TextView
                    textViewColour?.setTextColor(
                        ContextCompat.getColor(
                            SSMPOSApp.getActiveContext(),
                            R.color.borderless_btn_blue
                        )
                    )
                }
            }

            override fun onFinish() {
            }
        }.start()
    }

    private fun openSupport() {
        this.navigateByCode(5027, null)
    }

    private fun openAboutApp() {
        this.navigateByCode(5040, null)
    }

    /**
     * Checks only the layouts registered for the current mode. It returns false at the first empty
     * layout and clears that layout's error, so an empty field shows no stale error. For example,
     * with the ID filled and the PIN empty, the PIN error is cleared and the result is false.
     */
    private fun areAllInputsFilled(): Boolean {
        for (il in this.inputLayouts!!) {
            if (TextUtil.isNullOrEmpty(il.getText())) {
                il.clearError()
                return false
            }
        }
        return true
    }

    /**
     * Produces two outcomes: the enabled state it sets on the login button, and whether a request
     * may be sent. The button is enabled once both ID and PIN have text, even when the PIN fails a
     * check, but the return value also needs the PIN checks to pass. For example, PIN "12a456"
     * shows the format error, enables the button and returns false, while "123456" returns true.
     */
    private fun validateInputs(): Boolean {
        var result = false
        var pinValidation = true

        // Errors are cleared first, so only problems found in this pass stay on screen.
        findViewById<CustomClearableTextInputLayout>(ViewIds.txtLoginUserId)!!.clearError()
        findViewById<CustomClearableTextInputLayout>(ViewIds.txtLoginUserPin)!!.clearError()

        if (!TextUtil.isNullOrEmpty(findViewById<CustomClearableTextInputLayout>(ViewIds.txtLoginUserId)!!.getText()) &&
            !TextUtil.isNullOrEmpty(findViewById<CustomClearableTextInputLayout>(ViewIds.txtLoginUserPin)!!.getText())
        ) {
            // The digit check runs before the length check, so a PIN with both faults shows only
            // the format error.
            if (!TextUtil.isAllDigits(findViewById<CustomClearableTextInputLayout>(ViewIds.txtLoginUserPin)!!.getText())) {
                findViewById<CustomClearableTextInputLayout>(ViewIds.txtLoginUserPin)!!.setCustomError(getString(R.string.PASSWORD_ERROR_FORMAT_INVALID))
                pinValidation = false
            } else if (!isPinLengthValid(findViewById<CustomClearableTextInputLayout>(ViewIds.txtLoginUserPin)!!.getText())) {
                findViewById<CustomClearableTextInputLayout>(ViewIds.txtLoginUserPin)!!.setCustomError(
                    getString(
                        R.string.PASSWORD_ERROR_LENGTH_INVALID
                    )
                )
                pinValidation = false
            }
            result = true
        }

        // A non-empty activation code also counts as complete. In Activation mode, where the ID
        // and PIN layouts are hidden, this is what enables the button, and ?. covers layouts
        // without that field.
        if (!TextUtil.isNullOrEmpty(findViewById<CustomClearableTextInputLayout>(ViewIds.txtLoginActivationCode)?.getText()))
            result = true

        //Check for TnC Checkbox on the default login screen
        if (AppFeature.LoginTncCheck.isSupported() && activityType == LoginActivityType.LoginActivityTypeDefault) {
            // With the TnC feature on the Default screen, an unchecked or missing checkbox forces
            // the result to false whatever the fields contain.
            result = tncCheckBox != null && tncCheckBox!!.isChecked && result
        }

        loginButton!!.isEnabled = result

        return result && pinValidation
    }

    /**
     * Requires exactly six characters; validateInputs checks for digits separately, before this
     * length check.
     */
    private fun isPinLengthValid(text: String): Boolean {
        val pinLength = 6
        return text.length == pinLength
    }

    /**
     * Focus loss reaches onFocusChange only for fields registered in setupListeners. In Activation
     * mode those are not the ID and PIN fields cleared here.
     */
    private fun clearInputFocus() {
        findViewById<CustomClearableTextInputLayout>(ViewIds.txtLoginUserId)!!.getCustomEditText().clearFocus()
        findViewById<CustomClearableTextInputLayout>(ViewIds.txtLoginUserPin)!!.getCustomEditText().clearFocus()
    }

    /**
     * Runs only while the user ID field is enabled and no confirmed-login retry is pending.
     * Level-2 and admin screens keep the user ID, which level 2 prefills from the session, so only
     * the PIN and its error are wiped there.
     */
    private fun clearInputs() {
        if (findViewById<CustomClearableTextInputLayout>(ViewIds.txtLoginUserId).isEnabled && !confirmLogin) {
            if (activityType !== LoginActivityType.LoginActivityTypeLoginLevel2 && activityType !== LoginActivityType.LoginActivityTypeLoginAdmin) {
                findViewById<CustomClearableTextInputLayout>(ViewIds.txtLoginUserId)!!.setText("")
                findViewById<CustomClearableTextInputLayout>(ViewIds.txtLoginUserId)!!.clearError()
            }

            findViewById<CustomClearableTextInputLayout>(ViewIds.txtLoginUserPin)!!.setText("")
            findViewById<CustomClearableTextInputLayout>(ViewIds.txtLoginUserPin)!!.clearError()
        }
    }

    /**
     * A missing type extra falls back to Default mode. A missing From_Activity_Code leaves 0,
     * which matches none of the codes the level-2 title and the success routing look for.
     */
    private fun readIntentExtras() {
        this.activityType = intent?.extras?.get("Login_Activity_Type") as LoginActivityType? ?: LoginActivityType.LoginActivityTypeDefault
        this.fromActivityCode = intent?.extras?.getInt("From_Activity_Code") ?: 0
    }

    private fun bindViews() {
        this.inputLayouts = ArrayList()
        // This list decides which fields the focus and text callbacks watch and which fields must
        // be filled before the button can enable.
        if (activityType === LoginActivityType.LoginActivityTypeActivation) {
            this.inputLayouts!!.add(findViewById<CustomClearableTextInputLayout>(ViewIds.txtLoginActivationCode) as CustomClearableTextInputLayout)
        } else {
            this.inputLayouts!!.add(findViewById<CustomClearableTextInputLayout>(ViewIds.txtLoginUserId) as CustomClearableTextInputLayout)
            this.inputLayouts!!.add(findViewById<CustomClearableTextInputLayout>(ViewIds.txtLoginUserPin) as CustomClearableTextInputLayout)
        }

        // With ActivationV2 on the Default screen, the V2 login button is used and
        // setupScreenForMode hides btnLogin. Clicks and enabled-state updates therefore go to the
        // visible button.
        loginButton = (if (AppFeature.ActivationV2.isSupported() && activityType == LoginActivityType.LoginActivityTypeDefault) findViewById<Button>(
            ViewIds.btnLoginV2
        ) else findViewById<Button>(
            ViewIds.btnLogin
        )) as MaterialButton?

        forgotPinButton = findViewById(ViewIds.btnForgotUserPin)

        fingerprintButton = findViewById(ViewIds.btnFingerprint)
        supportButton = findViewById(ViewIds.btnSupport)
        aboutInfoButton = findViewById(ViewIds.btnAboutInfo)

        activationButton = findViewById(ViewIds.btnActivation)
        requestCodeButton = findViewById(ViewIds.btnRequestCode)

        activationV2Layout = findViewById(ViewIds.layoutActivationV2)
        pinActivationButton = findViewById(ViewIds.btnPinActivation)
        aboutAppButton = findViewById(ViewIds.btnAboutApp)
        secondaryLayout = findViewById(ViewIds.layoutSecondary)

        //SME Banner Button
        smeBannerButton = findViewById(ViewIds.btnSmeBanner)

        //TNC link layout
        tncLayout = findViewById(ViewIds.layoutTnc)
        tncCheckBox = findViewById(ViewIds.cbTnc)

        privacyPolicyButton = findViewById(ViewIds.btnPrivacyPolicy)
        termsButton = findViewById(ViewIds.btnTerms)
    }

    /**
     * Marks the login module as the current root each time the screen comes back, and clears field
     * focus.
     */
    override fun onResume() {
        super.onResume()

        ViewControlManager.rootModuleType = ViewControlManager.RootModuleType.SSMPOSRootModuleTypeLogin

        clearInputFocus()
    }

    /**
     * Unlike the text-change rule, this check ignores whether the PIN field has text. It needs
     * only usable fingerprint login and an SSO user for the typed ID, and when both hold the
     * prompt opens after 500 ms. Level-2 and admin screens never prompt here.
     */
    override fun handleReturnFromBackground() {
        super.handleReturnFromBackground()

        if (activityType !== LoginActivityType.LoginActivityTypeLoginLevel2 && activityType !== LoginActivityType.LoginActivityTypeLoginAdmin) {
            fingerprintSkipped = !canUseFingerprintLogin() || !UserSession.getInstance().isSsoUser(
                findViewById<CustomClearableTextInputLayout>(
                    ViewIds.txtLoginUserId
                ).getText()
            )

            if (!fingerprintSkipped) {
                MainThreadRunner.postDelayed({ this.showFingerprintPrompt() }, 500)
            }
        }
    }

    /**
     * Closes a visible fingerprint popup on the Default and Activation screens, and drops any
     * loading dialog left by an activation request. The fields are wiped unless this is the
     * Default screen with AutoPopulateUserID on.
     */
    override fun onPause() {
        if (activityType !== LoginActivityType.LoginActivityTypeLoginLevel2 && activityType !== LoginActivityType.LoginActivityTypeLoginAdmin) {
            fingerPrintDialog?.let {
                if (it.isVisible) {
                    fingerPrintDialog!!.dismiss()
                }
            }
        }

        if (activityType === LoginActivityType.LoginActivityTypeActivation)
            LoadingViewDialog.dismiss()

        if (!AppFeature.AutoPopulateUserID.isSupported() || activityType != LoginActivityType.LoginActivityTypeDefault) {
            clearInputs()
        }

        super.onPause()
    }

    /**
     * Request code 10000 is handled here instead of in the base class. The user is marked logged
     * out while the attestation check evaluates the granted results. Only when the check reports
     * success are they marked logged in and sent on through proceedAfterLogin.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String?>, grantResults: IntArray) {
        if (requestCode == 10000) {
            SSMPOSApp.setLoggedIn(false)
            LoadingViewDialog.show(this, R.style.Animation_Fade_In)
            AttestationDialogs.checkPermissionsOnMainThread(
                this,
                object : AttestationDialogs.ResultCallback {
                    override fun onResult(
                        success: Boolean?,
                        requestCode: Int,
                        permissions: String?,
                        results: MutableList<ELNOZOSuggestedAction>?
                    ) {
                        LoadingViewDialog.dismiss()
                        if (success == true) {
                            SSMPOSApp.setLoggedIn(true)
                            proceedAfterLogin()
                        } else {
                            LoadingViewDialog.dismiss()
                            SSMPOSApp.setLoggedIn(false)
                        }
                    }
                },
                grantResults,
                false,
                allowDismiss
            )
            return
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    fun setupListeners() {
        findViewById<CustomClearableTextInputLayout>(ViewIds.txtLoginUserPin)!!.getCustomEditText()
            .setOnKeyListener { _, keyCode, event ->
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    if (event.action == MotionEvent.ACTION_UP) {
                        DisplayUtils.hideKeyboard(this)
                        clearInputFocus()
                        fingerprintSkipped =
                            !(canUseFingerprintLogin() && UserSession.getInstance().isSsoUser(
                                findViewById<CustomClearableTextInputLayout>(
                                    ViewIds.txtLoginUserId
                                ).getText()
                            )
                                    && findViewById<CustomClearableTextInputLayout>(
                                ViewIds.txtLoginUserPin
                            ).getText().isEmpty())
                        updatePasswordVisibility(fingerprintSkipped)
                    }
                }
                false
            }

        //update fingerprint availability
        findViewById<CustomClearableTextInputLayout>(ViewIds.txtLoginUserId)!!.getCustomEditText()!!
            .addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(
                    s: CharSequence?,
                    start: Int,
                    count: Int,
                    after: Int
                ) {
                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

                // Each edit of the user ID applies the same rule as the Enter handler to the new
                // text, so the fingerprint button follows the SSO-user lookup as the ID is typed.
                override fun afterTextChanged(s: Editable?) {
                    fingerprintSkipped =
                        !(canUseFingerprintLogin() && UserSession.getInstance().isSsoUser(s.toString())
                                && findViewById<CustomClearableTextInputLayout>(
                            ViewIds.txtLoginUserPin
                        ).getText().isEmpty())
                    updatePasswordVisibility(fingerprintSkipped)
                }
            })

        //set focus with outside touch
        (findViewById<ConstraintLayout>(ViewIds.layoutLogin) as View).setOnTouchListener { _, _ ->
            DisplayUtils.hideKeyboard(this)
            // A touch on the background applies the same rule in if-else form. Fingerprint is
            // skipped unless it is usable for an SSO user, and in that case it is skipped only
            // once a PIN has been typed. Focus then moves to the container, and returning true
            // consumes the touch.
            fingerprintSkipped =
                if (canUseFingerprintLogin() && UserSession.getInstance().isSsoUser(
                        findViewById<CustomClearableTextInputLayout>(
                            ViewIds.txtLoginUserId
                        ).getText()
                    )
                ) {
                    findViewById<CustomClearableTextInputLayout>(ViewIds.txtLoginUserPin).getText().isNotEmpty()
                } else true
            updatePasswordVisibility(fingerprintSkipped)
            findViewById<ConstraintLayout>(ViewIds.layoutLogin)?.requestFocus()
            true
        }

        // Every layout registered for the mode reports focus and text changes back to this
        // activity, which drives validation and the login button state.
        for (il in this.inputLayouts!!) {
            il.getCustomEditText().setCustomClearableEditTextOnFocusChangeListener(this)
            il.getCustomEditText().setCustomClearableEditTextOnTextChangeListener(this)
        }

        // Caps the user ID at 20 characters.
        findViewById<CustomClearableTextInputLayout>(ViewIds.txtLoginUserId)!!.getCustomEditText()
            .setFilters(arrayOf<InputFilter>(InputFilter.LengthFilter(20)))

        findViewById<Button>(ViewIds.btnForgotUserPin).setOnSafeClickListener { this.openForgotPin() }

        // Ticking the box enables the button only when every registered field is filled. Unticking
        // disables it regardless of the fields.
        tncCheckBox?.setOnCheckedChangeListener { _, isChecked ->
            loginButton?.isEnabled = isChecked && this.areAllInputsFilled()
        }
    }

    private fun setupScreenForMode() {
        // Tracks two separate third-party states. A pending integration request makes submit use
        // the auth token, while a stored request changes the app bar and the back and cancel
        // handling.
        thirdPartyFlow = ThirdPartyIntegrationManager.hasRequest()
        hasThirdPartyToken = SessionState.getInstance().thirdPartyRequest != null

        // Starts disabled. Validation, the text and focus callbacks and the checkbox turn it on
        // later.
        loginButton?.isEnabled = false

        // Starts with the fingerprint button hidden. The Default branch below may show it for a
        // stored SSO user.
        fingerprintSkipped = true
        updatePasswordVisibility(fingerprintSkipped)
        setStatusBarColor2(R.color.colorStatusBar)

        findViewById<TextView>(ViewIds.txtToolbarTitle)?.setVisibility(View.VISIBLE)
        findViewById<TextView>(ViewIds.txtToolbarTitle)?.setText(getString(R.string.PAYMENT_ENTRY_REFUND_PAYMENT_TITLE))

        //Hide TNC layout for LoginActivityType = Level2, Admin & Activation
        tncLayout?.visibility = View.GONE

        // Re-lays out the support row as a centred child with weight 1 that wraps its content.
        // When the layout lacks the view, only an error is logged.
        if (AppFeature.MatchRefundNonCardPresent.isSupported()) {
            val loginSupportLayout = findViewById<LinearLayout>(ViewIds.layoutLoginSupport)
            if (loginSupportLayout != null) {
                val weight = ViewGroup.LayoutParams.WRAP_CONTENT
                val height = ViewGroup.LayoutParams.WRAP_CONTENT
                val params = LinearLayout.LayoutParams(weight, height)
                params.weight = 1f
                params.gravity = Gravity.CENTER
                loginSupportLayout.layoutParams = params
            } else {
                Log.e("LoginActivity", "layout_login_support is null")
            }
        }

        when (activityType) {
            LoginActivityType.LoginActivityTypeActivation -> {
                setAppBarLeftButton(MPOSAppBaseActivity.AppBarLeftButton.HIDE)

                findViewById<RelativeLayout>(ViewIds.layoutActivationHeader).visibility = View.VISIBLE
                findViewById<LinearLayout>(ViewIds.layoutActivationCode).visibility = View.VISIBLE

                findViewById<ImageView>(ViewIds.imgLoginLogo).visibility = View.GONE

                findViewById<CustomClearableTextInputLayout>(ViewIds.txtLoginUserPin).visibility = View.GONE
                findViewById<CustomClearableTextInputLayout>(ViewIds.txtLoginUserId).visibility = View.GONE
                findViewById<Button>(ViewIds.btnForgotUserPin).visibility = View.INVISIBLE
                findViewById<ImageButton>(ViewIds.btnFingerprint).visibility = View.GONE
                findViewById<View>(ViewIds.viewLoginDivider).visibility = View.INVISIBLE
                findViewById<TextView>(ViewIds.txtLoginMessage).text =
                    getString(R.string.LOGIN_ET_ACTIVATION_CODE_MSG)
                findViewById<TextView>(ViewIds.txtLoginTitle).text =
                    getString(R.string.LOGIN_ET_ACTIVATION_CODE)

                findViewById<CustomClearableTextInputLayout>(ViewIds.txtLoginActivationCode)?.customEditText?.setCustomClearableEditTextUI(
                    ContextCompat.getDrawable(
                        this,
                        R.drawable.icn_cancel
                    )
                )
                loginButton?.setText(getString(R.string.LOGIN_BTN_CONTINUE))
                activationV2Layout?.visibility = View.GONE
                requestCodeButton?.visibility = View.VISIBLE
                requestCodeButton?.text = getString(R.string.LOGIN_BTN_REQUEST_CODE)
                secondaryLayout?.visibility = View.GONE
            }
            // The title is the level-2 prefix plus a suffix chosen by the caller's request code,
            // and unlisted codes add nothing. For 5018 and 5019, the void-refund text is used only
            // when the transaction status is 106 and MatchRefundNonCardPresent is on.
            LoginActivityType.LoginActivityTypeLoginLevel2 -> {
                setAppBarLeftButton(MPOSAppBaseActivity.AppBarLeftButton.BACK)

                findViewById<TextView>(ViewIds.txtLoginTitle).text = getString(R.string.LOGIN_LEVEL_2_TITLE)
                    .plus(
                        when (fromActivityCode) {
                            5013 -> getString(R.string.LOGIN_LEVEL_2_TITLE_REFUND)
                            5026 -> getString(R.string.LOGIN_LEVEL_2_TITLE_FINGERPRINT_SETTING)
                            5047 -> getString(R.string.LOGIN_LEVEL_2_TITLE_REFUND)
                            5017 -> getString(R.string.LOGIN_LEVEL_2_TITLE_SETTLE_CREDIT)
                            5018, 5019 -> {
                                if (SessionState.getInstance().transactionDetail?.transactionStatus == 106
                                    && AppFeature.MatchRefundNonCardPresent.isSupported()
                                ) {
                                    getString(R.string.LOGIN_LEVEL_2_TITLE_VOID_REFUND)
                                } else {
                                    getString(R.string.LOGIN_LEVEL_2_TITLE_VOID_PAYMENT)
                                }
                            }
                            else -> ""
                        })

                //Hide logo
                findViewById<ImageView>(ViewIds.imgLoginLogo).visibility = View.GONE

                findViewById<TextView>(ViewIds.txtLoginMessage).visibility = View.GONE
                findViewById<Button>(ViewIds.btnForgotUserPin).visibility = View.INVISIBLE

                // The user ID is filled from the session and locked, so only the PIN is typed on
                // the level-2 screen.
                findViewById<CustomClearableTextInputLayout>(ViewIds.txtLoginUserId).setText(UserSession.getInstance().userId)
                findViewById<CustomClearableTextInputLayout>(ViewIds.txtLoginUserId).setEditable(false)

                loginButton?.setText(getString(R.string.LOGIN_BTN_CONTINUE))

                //Hide SecondaryLayout & ActivationV2
                activationV2Layout?.visibility = View.GONE
                secondaryLayout?.visibility = View.GONE
            }
            LoginActivityType.LoginActivityTypeLoginAdmin -> {
                setAppBarLeftButton(MPOSAppBaseActivity.AppBarLeftButton.BACK)
                findViewById<TextView>(ViewIds.txtLoginTitle).text =
                    getString(R.string.LOGIN_ADMIN_TITLE_REFUND_PAYMENT)

                //Hide logo
                findViewById<ImageView>(ViewIds.imgLoginLogo).visibility = View.GONE

                findViewById<TextView>(ViewIds.txtLoginMessage).visibility = View.GONE
                findViewById<Button>(ViewIds.btnForgotUserPin).visibility = View.INVISIBLE

                loginButton?.setText(getString(R.string.LOGIN_BTN_CONTINUE))

                //Hide SecondaryLayout & ActivationV2
                activationV2Layout?.visibility = View.GONE
                secondaryLayout?.visibility = View.GONE
            }
            LoginActivityType.LoginActivityTypeDefault -> {
                // With no stored user ID, the fields are cleared. Otherwise the ID is filled in
                // only when AutoPopulateUserID is on.
                if (UserSession.getInstance().userId.isNullOrEmpty()) {
                    clearInputs()
                } else if (AppFeature.AutoPopulateUserID.isSupported()) {
                    findViewById<CustomClearableTextInputLayout>(ViewIds.txtLoginUserId)?.setText(
                        UserSession.getInstance().userId
                    )
                }
                setStatusBarColor2(R.color.colorWhite)

                findViewById<TextView>(ViewIds.txtToolbarTitle)?.setVisibility(View.GONE)

                // ActivationV2 hides btnLogin and the about-info button and shows the V2 layout.
                // bindViews has already picked the V2 login button for this case.
                if (!AppFeature.ActivationV2.isSupported()) {
                    activationV2Layout?.visibility = View.GONE
                } else {
                    findViewById<MaterialButton>(ViewIds.btnLogin).visibility = View.GONE
                    activationV2Layout?.visibility = View.VISIBLE
                    aboutInfoButton?.visibility = View.GONE
                }

                if (LayoutFeature.LoginImageViewNotShown.isSupported()) {
                    findViewById<ImageView>(ViewIds.imgLoginLogo).visibility = View.GONE
                }

                if (AppFeature.LoginTncCheck.isSupported())
                    tncLayout?.visibility = View.VISIBLE

                // Sets the app bar's left button: back while an integration request is pending,
                // cancel when only a stored third-party request exists, and hidden otherwise.
                if (thirdPartyFlow) {
                    setAppBarLeftButton(MPOSAppBaseActivity.AppBarLeftButton.BACK)
                } else if (hasThirdPartyToken) {
                    setAppBarLeftButton(MPOSAppBaseActivity.AppBarLeftButton.CANCEL)
                } else {
                    setAppBarLeftButton(MPOSAppBaseActivity.AppBarLeftButton.HIDE)
                }

                findViewById<CustomClearableTextInputLayout>(ViewIds.txtLoginUserId)?.customEditText?.setCustomClearableEditTextUI(
                    ContextCompat.getDrawable(this, R.drawable.icn_cancel)
                )

                // Fingerprint is offered at startup only when a user ID is stored, fingerprint
                // login is usable and the typed ID is an SSO user. A ReaderException from these
                // checks leaves the button hidden.
                try {
                    if (!TextUtil.isNullOrEmpty(UserSession.getInstance().userId) && canUseFingerprintLogin() && UserSession.getInstance().isSsoUser(
                            findViewById<CustomClearableTextInputLayout>(ViewIds.txtLoginUserId).getText()
                        )
                    ) {
                        fingerprintSkipped = false
                        updatePasswordVisibility(false)
                        intent.extras?.let {
                            promptFingerprint = it.getBoolean("Login_Prompt_Fingerprint", false)
                        }
                    }
                } catch (e: ReaderException) {
                }

                // The automatic prompt opens only when the caller asked for it through the extra,
                // 1.5 s after startup.
                if (!fingerprintSkipped && promptFingerprint) {
                    MainThreadRunner.postDelayed({ this.showFingerprintPrompt() }, 1500)
                }
            }
            null -> {}
        }

        // Must follow the mode branch, because it reads the logo visibility that branch set. When
        // the logo is shown, or the logo feature hides it, the title stays in the body over a
        // white status bar. Otherwise the body title is hidden and its text is copied into the
        // toolbar.
        if (findViewById<ImageView>(ViewIds.imgLoginLogo).visibility == View.VISIBLE || LayoutFeature.LoginImageViewNotShown.isSupported()) {
            setStatusBarColor2(R.color.colorWhite)

            findViewById<TextView>(ViewIds.txtLoginTitle)?.visibility = View.VISIBLE
            findViewById<TextView>(ViewIds.txtToolbarTitle)?.visibility = View.GONE
        } else {
            setStatusBarColor2(R.color.colorStatusBar)

            findViewById<TextView>(ViewIds.txtLoginTitle)?.visibility = View.GONE
            findViewById<TextView>(ViewIds.txtToolbarTitle)?.visibility = View.VISIBLE
            findViewById<TextView>(ViewIds.txtToolbarTitle)?.text = findViewById<TextView>(ViewIds.txtLoginTitle)?.text
        }

        //Show aboutInfoButton only on the default login screen
        if (AppInitializer.configuration2.isAboutInfoEnabled && activityType !== LoginActivityType.LoginActivityTypeLoginLevel2 && activityType !== LoginActivityType.LoginActivityTypeLoginAdmin && activityType !== LoginActivityType.LoginActivityTypeActivation && !AppFeature.ActivationV2.isSupported()) {
            aboutInfoButton?.visibility = View.VISIBLE
        }
    }

    /**
     * hide=true hides the fingerprint button and enables the PIN visibility toggle, and hide=false
     * does the reverse. Level-2 and admin screens keep the button hidden either way but still
     * switch the toggle.
     */
    private fun updatePasswordVisibility(hide: Boolean) {
        if (activityType !== LoginActivityType.LoginActivityTypeLoginLevel2 && activityType !== LoginActivityType.LoginActivityTypeLoginAdmin) {
            findViewById<ImageButton>(ViewIds.btnFingerprint)!!.visibility =
                if (hide) View.GONE else View.VISIBLE
        } else {
            findViewById<ImageButton>(ViewIds.btnFingerprint)!!.visibility = View.GONE
        }

        //Password toggle is enabled only while the fingerprint button is hidden
        findViewById<CustomClearableTextInputLayout>(ViewIds.txtLoginUserPin)!!.isPasswordVisibilityToggleEnabled =
            hide
    }

    /**
     * Leaving any registered field re-runs validation, and leaving an empty PIN field brings the
     * fingerprint button back unless fingerprint is skipped. Entering the PIN field hides the
     * button, so the visibility toggle is available while typing.
     */
    override fun onFocusChange(v: View, hasFocus: Boolean) {
        if (v is CustomClearableEditText) {
            if (!hasFocus) {
                validateInputs()

                // Show fingerprint icon only when password field is empty
                if (v == findViewById<CustomClearableTextInputLayout>(
                        ViewIds.txtLoginUserPin
                    )!!.getCustomEditText() &&
                    findViewById<CustomClearableTextInputLayout>(ViewIds.txtLoginUserPin)!!.getText().isEmpty() && !fingerprintSkipped
                ) {
                    updatePasswordVisibility(false)
                }
            } else {
                if (v == findViewById<CustomClearableTextInputLayout>(ViewIds.txtLoginUserPin)!!.getCustomEditText() && !fingerprintSkipped) {
                    updatePasswordVisibility(true)
                }
            }
        }
    }

    override fun onBeforeTextChanged(v: View, s: CharSequence) {
    }

    override fun onTextEdited(input: String) {
    }

    /**
     * Recomputes the button after every edit without the PIN format and length checks, which run
     * on focus loss and on submit. With the TnC feature on the Default screen, the checkbox must
     * also be ticked.
     */
    override fun onAfterTextChanged(view: View, s: Editable) {
        if (AppFeature.LoginTncCheck.isSupported() && activityType == LoginActivityType.LoginActivityTypeDefault)
            loginButton!!.isEnabled = tncCheckBox != null && tncCheckBox!!.isChecked && areAllInputsFilled()
        else
            loginButton!!.isEnabled = this.areAllInputsFilled()
    }

    /**
     * Logs in with the typed user ID and the app's stored SSO token instead of a PIN. On failure,
     * business errors are shown, the stored SSO entry is cleared and the user is logged out. The
     * fingerprint button is also hidden, so the next attempt needs the PIN.
     */
    private fun loginWithSsoToken() {
        LoadingViewDialog.show(
            SSMPOSApp.getActiveContext(),
            R.style.Animation_Fade_In
        )
        val loginVO = LoginVO()
        loginVO.userID = findViewById<CustomClearableTextInputLayout>(ViewIds.txtLoginUserId).getText()
        loginVO.ssoToken = SSMPOSApp.getSsoToken()
        loginVO.notificationToken = UserSession.getInstance().notificationToken

        AuthService.getInstance().loginWithSsoToken(this, loginVO, object : ServiceErrorHandler.ServiceListener {
            override fun onServiceError(serviceType: ServiceType, error: ReaderException) {
                if (error.errorType == ErrorType.SSErrorTypeBusiness) {
                    AlertDialogManager.show3(
                        SSMPOSApp.getActiveContext(),
                        null,
                        AlertDialogType.AlertDialogTypeNoAction,
                        0,
                        getResources().getString(R.string.app_name),
                        error.message,
                        getResources().getString(R.string.ALERT_BTN_OK),
                        null
                    )
                }

                UserSession.getInstance().saveSsoEntry(null)
                UserSession.getInstance().setLoggedIn(false)

                fingerprintSkipped = true
                updatePasswordVisibility(fingerprintSkipped)

                LoadingViewDialog.dismiss()
            }

            override fun onServiceResult(serviceType: ServiceType, responseObject: Any) {
                val loginVO = responseObject as LoginVO
                SSMPOSApp.setLoggedIn(true)

                // With an open session, logonPending is set before requestLogon, so its success
                // goes straight to the main menu. Without an open session, the main menu is opened
                // through the attestation check.
                if (UserSession.getInstance().isOpenSession) {
                    val logonServiceVO = LogonServiceVO()
                    val logonVO = LogonVO()
                    terminalAccountId = loginVO.terminalAccountId
                    UserSession.getInstance().partnerCode = loginVO.partnerCode
                    logonVO.terminalAccountId = loginVO.terminalAccountId
                    logonVO.partnerCode = loginVO.partnerCode
                    logonServiceVO.logonModelVO = logonVO
                    logonPending = true
                    requestLogon(terminalAccountId!!, UserSession.getInstance().partnerCode)
                } else {
                    navigateByCode(5003, null)
                    LoadingViewDialog.dismiss()
                }
            }
        })
    }

    /**
     * Authenticates with the auth token from the stored third-party request and marks the token
     * mandatory. Success records the returned user ID, clears thirdPartyLoginRequired and opens
     * the main menu through the attestation check.
     */
    private fun loginWithThirdPartyToken() {
        LoadingViewDialog.show(
            SSMPOSApp.getActiveContext(),
            R.style.Animation_Fade_In
        )
        val loginVO = LoginVO()
        loginVO.authToken = SessionState.getInstance().thirdPartyRequest?.getAuthToken()
        loginVO.isAuthTokenMandatory = true

        AuthService.getInstance().loginWithAuthToken(this, loginVO, object : ServiceErrorHandler.ServiceListener {
            override fun onServiceError(serviceType: ServiceType, error: ReaderException) {
                if (error.errorType == ErrorType.SSErrorTypeBusiness) {
                    AlertDialogManager.show3(
                        SSMPOSApp.getActiveContext(),
                        null,
                        AlertDialogType.AlertDialogTypeNoAction,
                        0,
                        getResources().getString(R.string.app_name),
                        error.message,
                        getResources().getString(R.string.ALERT_BTN_OK),
                        null
                    )
                }

                LoadingViewDialog.dismiss()
            }

            override fun onServiceResult(serviceType: ServiceType, responseObject: Any) {
                val loginVO = responseObject as LoginVO
                UserSession.getInstance().userId = loginVO.userID
                SSMPOSApp.setLoggedIn(true)
                SessionState.getInstance().thirdPartyLoginRequired = false
                navigateByCode(5003, null)
                LoadingViewDialog.dismiss()
            }
        })
    }

    /**
     * Confirms the switch-phone step with the user ID and PIN kept in SessionState.loginInfo from
     * the earlier login, not with the current field contents.
     */
    private fun loginWithStoredCredentials() {

        LoadingViewDialog.show(
            SSMPOSApp.getActiveContext(),
            R.style.Animation_Fade_In
        )
        val loginVO = LoginVO()
        loginVO.userID = SessionState.getInstance().loginInfo?.userID
        loginVO.userPIN = SessionState.getInstance().loginInfo?.userPIN
        loginVO.notificationToken = UserSession.getInstance().notificationToken

        AuthService.getInstance().confirmSwitchPhone(this, loginVO, object : ServiceErrorHandler.ServiceListener {
            override fun onServiceError(serviceType: ServiceType, error: ReaderException) {
                if (error.errorType == ErrorType.SSErrorTypeBusiness) {
                    AlertDialogManager.show3(
                        SSMPOSApp.getActiveContext(),
                        null,
                        AlertDialogType.AlertDialogTypeSingleAction,
                        0,
                        resources.getString(R.string.ALERT_LOGIN_FAIL_DENIED_TITLE),
                        error.message,
                        resources.getString(R.string.ALERT_BTN_OK),
                        null
                    )
                }

                LoadingViewDialog.dismiss()
            }

            override fun onServiceResult(serviceType: ServiceType, responseObject: Any) {
                // Marks the switch-phone path: loginInfo then carries isNormalActivation false,
                // and a later LoginActivationActivity receives normalActivation true.
                normalActivation = true
                SessionState.getInstance().loginInfo?.isNormalActivation = !normalActivation
                val loginVO = responseObject as LoginVO

                // Overwrites the login mode of the returned object with 10 before routing.
                loginVO.loginMode = 10
                SSMPOSApp.setLoggedIn(false)

                // A third-party caller may not continue this way, and the alert's only button goes
                // back. Otherwise ChangePINActivity opens through 5007.
                if (SessionState.getInstance().thirdPartyRequest != null) {
                    AlertDialogManager.show3(
                        applicationContext,
                        { _: Int, _: Int ->
                            onBackPressed()
                        },
                        AlertDialogType.AlertDialogTypeSingleAction,
                        1007,
                        getResources().getString(R.string.ALERT_THIRD_PARTY_NOT_ALLOWED_TITLE),
                        getResources().getString(R.string.ALERT_THIRD_PARTY_NOT_ALLOWED_MSG),
                        getResources().getString(R.string.BTN_BACK_TO_APP),
                        null
                    )
                } else {
                    navigateByCode(5007, null)
                }

                LoadingViewDialog.dismiss()
            }
        })

        // Reset right after the request is issued, not in either callback.
        switchPhoneConfirmed = false
    }

    @SuppressLint("StringFormatInvalid")
    private fun showFingerprintError(error: ReaderException?, keyInvalidation: Boolean) {
        if (keyInvalidation) {
            AlertDialogManager.show3(
                this,
                { i: Int, _: Int ->
                    if (i == -2) {
                        SessionState.getInstance().remembered = false
                        try {
                            fingerprintSkipped = true
                            updatePasswordVisibility(fingerprintSkipped)
                            UserSession.getInstance().isFingerprintEnabled = false
                        } catch (ignored: ReaderException) {
                        }
                    } else {
                        SessionState.getInstance().remembered = true
                    }
                },
                AlertDialogType.AlertDialogTypeTwoButtonsTwoActions,
                0,
                getString(R.string.app_name),
                resources?.getString(
                    R.string.FINGER_PRINT_POPUP_ERROR_KEY_INVALIDATED_LOGIN,
                    getString(R.string.app_name)
                ),
                getString(R.string.ALERT_BTN_OK),
                getString(R.string.FINGER_PRINT_POPUP_BTN_DISABLE)
            )
        } else if (error != null) {
            if (error.primaryInfo.equals(
                    "9957",
                    ignoreCase = true
                )
            ) {
                Toast.makeText(
                    this,
                    getString(R.string.FINGER_PRINT_POPUP_ERROR_LOCK_SCREEN_NOT_SETUP),
                    Toast.LENGTH_LONG
                ).show()
            } else if (error.primaryInfo.equals(
                    "9956",
                    ignoreCase = true
                )
            ) {
                Toast.makeText(
                    this,
                    getString(R.string.FINGER_PRINT_POPUP_ERROR_FINGERPRINT_NOT_ENROLLED),
                    Toast.LENGTH_LONG
                ).show()
            }
        }
    }

    /**
     * Maps an error to a dialog title and message. The message is always the error's own text, or
     * empty when it is null, and only the title depends on the code. primaryInfo must parse as a
     * decimal integer, or toInt() throws NumberFormatException. For example, 3011 gives the
     * suspended title and 9999 falls through to the denied title.
     */
    private fun buildErrorAlert(error: ReaderException): Pair<String, String> {
        val msg = error.message ?: ""

        return when (error.primaryInfo.toInt()) {
            5014 -> Pair(
                getResources().getString(R.string.ALERT_LOGIN_FAIL_LAST_ATTEMPT_TITLE),
                msg
            )
            3011 -> Pair(
                getResources().getString(R.string.ALERT_LOGIN_FAIL_SUSPENDED_TITLE),
                msg
            )
            5024 -> Pair(
                getResources().getString(R.string.ALERT_LOGIN_CONFIRM_LOGIN_TITLE),
                msg
            )
            5025, ErrorCodes.codeFingerprintReset -> Pair(
                getResources().getString(R.string.app_name),
                msg
            )
            else -> Pair(getResources().getString(R.string.ALERT_LOGIN_FAIL_DENIED_TITLE), msg)
        }
    }

    /**
     * Fetches the credit settlement summary, adding the third-party auth token when an integration
     * request is pending. Success returns 5021 to the caller with the confirmation type, formatted
     * total, transaction count and detail list as extras.
     */
    private fun requestSettlementInfo() {
        LoadingViewDialog.show(
            SSMPOSApp.getActiveContext(),
            R.style.Animation_Fade_In
        )

        val creditSettlementInfoVO = CreditSettlementInfoVO()
        if (ThirdPartyIntegrationManager.hasRequest()) {
            creditSettlementInfoVO.authToken = SessionState.getInstance().thirdPartyRequest?.getAuthToken()
            creditSettlementInfoVO.isAuthTokenMandatory = true
        }

        TransactionService.getInstance().fetchCreditSettlementInfo(
            SSMPOSApp.getActiveContext(),
            creditSettlementInfoVO,
            object : ServiceErrorHandler.ServiceListener {
                override fun onServiceError(serviceType: ServiceType, error: ReaderException) {
                    if (error.errorType == ErrorType.SSErrorTypeBusiness) {
                        AlertDialogManager.show3(
                            SSMPOSApp.getActiveContext(),
                            null,
                            AlertDialogType.AlertDialogTypeNoAction,
                            0,
                            SSMPOSApp.getActiveContext().getString(R.string.app_name),
                            error.message,
                            SSMPOSApp.getActiveContext()
                                .getString(R.string.ALERT_BTN_OK),
                            null
                        )
                    }

                    LoadingViewDialog.dismiss()
                }

                override fun onServiceResult(serviceType: ServiceType, responseObject: Any) {
                    // The dialog is closed before navigating, because 5021 finishes this screen.
                    LoadingViewDialog.dismiss()

                    val creditSettlementInfoVO = responseObject as CreditSettlementInfoVO
                    val intent = Intent()
                    intent.putExtra(
                        "Confirmation_Activity_Type",
                        ConfirmationActivity.ConfirmationActivityType.ConfirmationActivityTypeSettlement
                    )
                    intent.putExtra(
                        "Confirm_Settlement_Total_Amount",
                        TextUtil.formatNumberString(
                            creditSettlementInfoVO.totalAmount,
                            !AppInitializer.configuration2.isCompactAmountFormat
                        )
                    )
                    intent.putExtra(
                        "Confirm_Settlement_Total_Trx",
                        creditSettlementInfoVO.totalTransactionCount.toString()
                    )
                    // The detail list goes into the intent as a Serializable, so its runtime type
                    // must be serializable.
                    intent.putExtra("Confirm_Settlement_Detail_List", creditSettlementInfoVO.settlementDetailList as Serializable?)
                    navigateByCode(5021, intent)
                }
            })
    }

    /**
     * Builds one request from the fields, the confirm and skip-update flags and the notification
     * token. The mode then chooses the service and overrides the login mode and credentials. Every
     * error path dismisses the loading dialog. The non-Default modes always clear the fields on
     * error, and the Default mode clears them except for codes 5024 and 5026.
     */
    private fun performLogin() {
        LoadingViewDialog.show(
            SSMPOSApp.getActiveContext(),
            R.style.Animation_Fade_In
        )
        val loginVO = LoginVO()
        loginVO.userID = findViewById<CustomClearableTextInputLayout>(ViewIds.txtLoginUserId).getText()
        loginVO.loginMode = 20
        loginVO.userPIN = findViewById<CustomClearableTextInputLayout>(ViewIds.txtLoginUserPin).getText()
        loginVO.isConfirmLogin = confirmLogin
        loginVO.isSkipUpdate = skipUpdate
        loginVO.notificationToken = UserSession.getInstance().notificationToken

        when (activityType) {
            LoginActivityType.LoginActivityTypeActivation -> {
                // Activation sends the credentials saved from the earlier login together with the
                // typed activation code.
                loginVO.loginMode = 98
                loginVO.userID = SessionState.getInstance().loginInfo?.userID
                loginVO.userPIN = SessionState.getInstance().loginInfo?.userPIN
                loginVO.activationCode = findViewById<CustomClearableTextInputLayout>(ViewIds.txtLoginActivationCode).getText()

                AuthService.getInstance().verifyActivation(this, loginVO, object : ServiceErrorHandler.ServiceListener {
                    override fun onServiceError(serviceType: ServiceType, error: ReaderException) {
                        if (error.errorType == ErrorType.SSErrorTypeBusiness) {
                            val errorAlert = buildErrorAlert(error)
                            AlertDialogManager.show3(
                                SSMPOSApp.getActiveContext(),
                                null,
                                AlertDialogType.AlertDialogTypeSingleAction,
                                0,
                                errorAlert.first,
                                errorAlert.second,
                                resources.getString(R.string.ALERT_BTN_OK),
                                null
                            )
                        }

                        clearInputs()

                        LoadingViewDialog.dismiss()
                    }

                    override fun onServiceResult(serviceType: ServiceType, responseObject: Any) {
                        LoadingViewDialog.dismiss()
                        // ChangePINActivity sends the verified code with the new PIN.
                        SessionState.getInstance().loginInfo?.activationCode = loginVO.activationCode
                        navigateByCode(5007, null)
                    }
                })
            }
            LoginActivityType.LoginActivityTypeLoginLevel2 -> {
                // Level 2 sends the typed credentials with login mode 99.
                loginVO.loginMode = 99

                AuthService.getInstance().loginLevel2(this, loginVO, object : ServiceErrorHandler.ServiceListener {
                    override fun onServiceError(serviceType: ServiceType, error: ReaderException) {
                        if (error.errorType == ErrorType.SSErrorTypeBusiness) {
                            val errorAlert = buildErrorAlert(error)
                            AlertDialogManager.show3(
                                SSMPOSApp.getActiveContext(),
                                null,
                                AlertDialogType.AlertDialogTypeSingleAction,
                                0,
                                errorAlert.first,
                                errorAlert.second,
                                resources.getString(R.string.ALERT_BTN_OK),
                                null
                            )
                        }

                        clearInputs()

                        LoadingViewDialog.dismiss()
                    }

                    override fun onServiceResult(serviceType: ServiceType, responseObject: Any) {
                        LoadingViewDialog.dismiss()
                        val loginVO = responseObject as LoginVO
                        // Routing happens only when the response still carries mode 99, and it is
                        // chosen by the request code that opened this screen. 5013 goes to 5039
                        // unless the payment session is a card refund, in which case it goes to
                        // 5016. Unlisted codes leave the screen open with the loading dialog
                        // closed.
                        if (loginVO.loginMode == 99) {
                            when (fromActivityCode) {
                                5013 -> {
                                    val paymentSession = SessionState.getInstance().paymentSession
                                    if (paymentSession?.paymentModeType !== PaymentModeType.PaymentModeTypeCardRefundPayment) {
                                        navigateByCode(5039, null)
                                    } else {
                                        navigateByCode(5016, null)
                                    }
                                }
                                5026 -> {
                                    navigateByCode(5026, null)
                                }
                                5016 -> {
                                    navigateByCode(50210, null)
                                }
                                5017 -> {
                                    requestSettlementInfo()
                                }
                                5018, 5048 -> {
                                    navigateByCode(5020, null)
                                }
                                5047, 5049 -> {
                                    navigateByCode(5016, null)
                                }
                            }
                        }
                    }
                })
            }
            LoginActivityType.LoginActivityTypeLoginAdmin -> {
                loginVO.loginMode = 99
                // The typed ID and PIN are sent twice: once as the user fields and again as the
                // admin fields.
                loginVO.adminUserID = findViewById<CustomClearableTextInputLayout>(ViewIds.txtLoginUserId).getText()
                loginVO.adminUserPIN = findViewById<CustomClearableTextInputLayout>(ViewIds.txtLoginUserPin).getText()

                AuthService.getInstance().loginAdmin(this, loginVO, object : ServiceErrorHandler.ServiceListener {
                    override fun onServiceError(serviceType: ServiceType, error: ReaderException) {
                        if (error.errorType == ErrorType.SSErrorTypeBusiness) {
                            val errorAlert = buildErrorAlert(error)
                            AlertDialogManager.show3(
                                SSMPOSApp.getActiveContext(),
                                null,
                                AlertDialogType.AlertDialogTypeSingleAction,
                                0,
                                errorAlert.first,
                                errorAlert.second,
                                resources.getString(R.string.ALERT_BTN_OK),
                                null
                            )
                        }

                        clearInputs()

                        LoadingViewDialog.dismiss()
                    }

                    override fun onServiceResult(serviceType: ServiceType, responseObject: Any) {
                        LoadingViewDialog.dismiss()

                        val loginVO = responseObject as LoginVO
                        // The admin ID from the response is kept as the session's customerName
                        // before routing.
                        SessionState.getInstance().customerName = loginVO.adminUserID
                        if (loginVO.loginMode == 99) {
                            // Admin routing differs from level 2: it handles 5019 and has no
                            // entries for 5018, 5047, 5048 or 5049.
                            when (fromActivityCode) {
                                5013 -> {
                                    val paymentSession = SessionState.getInstance().paymentSession
                                    if (paymentSession?.paymentModeType !== PaymentModeType.PaymentModeTypeCardRefundPayment) {
                                        navigateByCode(5039, null)
                                    } else {
                                        navigateByCode(5016, null)
                                    }
                                }
                                5019 -> {
                                    navigateByCode(5020, null)
                                }
                                5026 -> {
                                    navigateByCode(5026, null)
                                }
                                5016 -> {
                                    navigateByCode(50210, null)
                                }
                                5017 -> {
                                    requestSettlementInfo()
                                }
                            }
                        }
                    }
                })
            }
            LoginActivityType.LoginActivityTypeDefault -> {
                loginVO.loginMode = 20

                AuthService.getInstance().login(this, loginVO, object : ServiceErrorHandler.ServiceListener {
                    override fun onServiceError(serviceType: ServiceType, error: ReaderException) {
                        if (error.errorType == ErrorType.SSErrorTypeBusiness) {
                            val errorAlert = buildErrorAlert(error)
                            // Codes 5024 and 5026 get dialogs that can retry the login. Every
                            // other business code gets a single-button alert and clears the
                            // fields.
                            when (error.primaryInfo.toInt()) {
                                5024 -> {
                                    AlertDialogManager.show3(
                                        SSMPOSApp.getActiveContext(),
                                        { i: Int, _: Int ->
                                            if (i == -2) {
                                                // Button -2 (DialogInterface.BUTTON_NEGATIVE)
                                                // resends the same fields with confirmLogin set.
                                                // Because confirmLogin is then true, the clearInputs
                                                // call after it leaves the fields in place.
                                                confirmLogin = true
                                                performLogin()
                                                clearInputs()
                                            }
                                        },
                                        AlertDialogType.AlertDialogTypeTwoButtonsSingleAction,
                                        1039,
                                        errorAlert.first,
                                        errorAlert.second,
                                        resources.getString(R.string.ALERT_BTN_NO),
                                        resources.getString(R.string.ALERT_BTN_YES)
                                    )
                                }
                                5026 -> {
                                    // For 5026, the error message is treated as a URL-encoded
                                    // update link. The negative button decodes it as UTF-8 and
                                    // opens it, and the positive button retries with skipUpdate
                                    // set.
                                    val updateUrl: String? = error.message
                                    AlertDialogManager.show3(
                                        SSMPOSApp.getActiveContext(),
                                        { i: Int, _: Int ->
                                            when (i) {
                                                DialogInterface.BUTTON_NEGATIVE -> {
                                                    if (updateUrl != null) {
                                                        try {
                                                            val decodedUrl = URLDecoder.decode(updateUrl, "UTF-8")
                                                            AppInitializer.logger2.error("Update URL : $decodedUrl")
                                                            startActivity(
                                                                Intent(
                                                                    Intent.ACTION_VIEW,
                                                                    Uri.parse(decodedUrl)
                                                                )
                                                            )
                                                        } catch (e: UnsupportedEncodingException) {
                                                            AppInitializer.logger2.error(
                                                                "Fail to decode URL to UTF-8 string"
                                                            )
                                                        }
                                                    }
                                                }
                                                DialogInterface.BUTTON_POSITIVE -> {
                                                    skipUpdate = true
                                                    performLogin()
                                                }
                                            }
                                        },
                                        AlertDialogType.AlertDialogTypeTwoButtonsTwoActions,
                                        1026,
                                        resources?.getString(R.string.ALERT_UPDATE_LATEST_VERSION_TITLE),
                                        resources?.getString(R.string.ALERT_UPDATE_LATEST_VERSION_MANDATORY_MSG),
                                        resources?.getString(R.string.ALERT_BTN_SKIP),
                                        resources?.getString(R.string.ALERT_BTN_UPDATE_NOW)
                                    )
                                }
                                else -> {
                                    // Only the fingerprint-reset code gets a callback. On any
                                    // button, it hides the fingerprint button and clears the
                                    // stored fingerprint.
                                    val callback: AlertDialogCallback? =
                                        if (error.primaryInfo.toInt() == ErrorCodes.codeFingerprintReset) {
                                            AlertDialogCallback { _: Int, _: Int ->
                                                try {
                                                    fingerprintSkipped = true
                                                    updatePasswordVisibility(fingerprintSkipped)
                                                    UserSession.getInstance().clearFingerprint()
                                                } catch (ignored: ReaderException) {
                                                }
                                            }
                                        } else null
                                    AlertDialogManager.show3(
                                        SSMPOSApp.getActiveContext(),
                                        callback,
                                        AlertDialogType.AlertDialogTypeSingleAction,
                                        0,
                                        errorAlert.first,
                                        errorAlert.second,
                                        resources.getString(R.string.ALERT_BTN_OK),
                                        null
                                    )
                                    clearInputs()
                                }
                            }
                        }
                        // Dismissal runs for every error, including those that open the retry
                        // dialogs.
                        LoadingViewDialog.dismiss()
                    }

                    override fun onServiceResult(serviceType: ServiceType, responseObject: Any) {
                        val loginVO = responseObject as LoginVO
                        // The returned user ID becomes the session user before routing by the
                        // returned login mode. Modes not listed below are not routed.
                        UserSession.getInstance().userId = loginVO.userID

                        loginVO.isNormalActivation = !normalActivation

                        // A pending confirm-login retry ends as soon as any result arrives.
                        confirmLogin = false
                        when (loginVO.loginMode) {
                            // Mode 10 stays logged out. Third-party callers are sent back;
                            // everyone else goes to the activation screen when TnC is enabled,
                            // otherwise to ChangePINActivity.
                            10 -> {
                                LoadingViewDialog.dismiss()
                                SSMPOSApp.setLoggedIn(false)
                                if (SessionState.getInstance().thirdPartyRequest != null) {
                                    AlertDialogManager.show3(
                                        SSMPOSApp.getActiveContext(),
                                        { _: Int, _: Int ->
                                            onBackPressed()
                                        },
                                        AlertDialogType.AlertDialogTypeSingleAction,
                                        1007,
                                        getResources().getString(R.string.ALERT_THIRD_PARTY_NOT_ALLOWED_TITLE),
                                        getResources().getString(R.string.ALERT_THIRD_PARTY_NOT_ALLOWED_MSG),
                                        getResources().getString(R.string.BTN_BACK_TO_APP),
                                        null
                                    )
                                } else {
                                    if (AppInitializer.configuration2.isTncEnabled) {
                                        navigateByCode(5009, null)
                                    } else {
                                        navigateByCode(5007, null)
                                    }
                                }
                            }
                            20 -> {
                                // Keeps the loading dialog up while the SSO token is requested.
                                requestSsoToken()
                            }
                            30 -> {
                                LoadingViewDialog.dismiss()

                                AlertDialogManager.show3(
                                    SSMPOSApp.getActiveContext(),
                                    { i: Int, _: Int ->
                                        if (i == -2) {
                                            // Accepting the switch-phone dialog re-authenticates
                                            // with the stored credentials.
                                            switchPhoneConfirmed = true
                                            loginWithStoredCredentials()
                                        }
                                    },
                                    AlertDialogType.AlertDialogTypeTwoButtonsSingleAction,
                                    1001,
                                    resources.getString(R.string.ALERT_LOGIN_CONFIRM_SWITCH_PHONE_TITLE),
                                    resources.getString(R.string.ALERT_LOGIN_CONFIRM_SWITCH_PHONE_MSG),
                                    resources.getString(R.string.ALERT_BTN_NO),
                                    resources.getString(R.string.ALERT_BTN_YES)
                                )
                            }
                            40 -> {
                                LoadingViewDialog.dismiss()
                                navigateByCode(5007, null)
                            }
                            50, 60 -> {
                                LoadingViewDialog.dismiss()
                                SSMPOSApp.setLoggedIn(false)
                                navigateByCode(5007, null)
                            }
                            // Mode 98 sends third-party callers back. Otherwise, with TnC enabled
                            // and either a reconfirm flag in loginInfo or TnC not yet confirmed by
                            // the user, the activation screen opens. In all other cases navigation
                            // goes through 5001.
                            98 -> {
                                LoadingViewDialog.dismiss()
                                SSMPOSApp.setLoggedIn(false)
                                if (SessionState.getInstance().thirdPartyRequest != null) {
                                    AlertDialogManager.show3(
                                        SSMPOSApp.getActiveContext(),
                                        { _: Int, _: Int ->
                                            onBackPressed()
                                        },
                                        AlertDialogType.AlertDialogTypeSingleAction,
                                        1007,
                                        getResources().getString(R.string.ALERT_THIRD_PARTY_NOT_ALLOWED_TITLE),
                                        getResources().getString(R.string.ALERT_THIRD_PARTY_NOT_ALLOWED_MSG),
                                        getResources().getString(R.string.BTN_BACK_TO_APP),
                                        null
                                    )
                                } else {
                                    if (AppInitializer.configuration2.isTncEnabled) {
                                        val isConfirmedTnc = SessionState.getInstance().loginInfo?.isConfirmTnc ?: false
                                        if (isConfirmedTnc || !UserSession.getInstance().isTncConfirmed()) {
                                            navigateByCode(5009, null)
                                        } else {
                                            navigateByCode(5001, null)
                                        }
                                    } else {
                                        navigateByCode(5001, null)
                                    }

                                }
                            }
                        }
                        // With an open session, the terminal account and partner code are kept for
                        // the success path of requestSsoToken, which passes them to requestLogon.
                        if (UserSession.getInstance().isOpenSession) {
                            val logonVO = LogonVO()
                            terminalAccountId = loginVO.terminalAccountId
                            UserSession.getInstance().partnerCode = loginVO.partnerCode
                            logonVO.terminalAccountId = loginVO.terminalAccountId
                            logonVO.partnerCode = loginVO.partnerCode
                            LogonServiceVO().logonModelVO = logonVO
                        }
                        skipUpdate = false
                    }
                })
            }
            null -> {}
        }
    }

    /**
     * Sends the session user's logon with the given terminal account and partner code, and any
     * error still opens the main menu. Success copies the logon model's fields into UserSession.
     * It then goes to the main menu when logonPending is set, or runs proceedAfterLogin otherwise,
     * and logonPending ends false either way.
     */
    private fun requestLogon(accountId: String, partnerCode: String) {
        val logonServiceVO = LogonServiceVO()
        val logonVO = LogonVO()
        logonServiceVO.userID = UserSession.getInstance().userId
        logonVO.terminalAccountId = accountId
        logonVO.partnerCode = partnerCode
        logonServiceVO.logonModelVO = logonVO

        CouponRequestManager.getInstance().requestCouponLogon(this, logonServiceVO, object : ServiceErrorHandler.ServiceListener {
            override fun onServiceError(serviceType: ServiceType, error: ReaderException) {
                if (error.errorType == ErrorType.SSErrorTypeUnknown) {
                }

                navigateByCode(5003, null)
                LoadingViewDialog.dismiss()
                logonPending = false
            }

            override fun onServiceResult(serviceType: ServiceType, responseObject: Any) {
                val logonServiceVO = responseObject as LogonServiceVO
                // isRestricted becomes true only when hasCampaign is exactly true. A null logon
                // model or flag gives false, while the other fields become null.
                UserSession.getInstance().isRestricted =
                    logonServiceVO.logonModelVO?.hasCampaign == true
                UserSession.getInstance().cardRef = logonServiceVO.logonModelVO?.defaultQuestionCode
                UserSession.getInstance().receiptTemplate = logonServiceVO.logonModelVO?.defaultQuestion
                UserSession.getInstance().printerName = logonServiceVO.logonModelVO?.defaultAnswerType
                UserSession.getInstance().lastTxnRef = logonServiceVO.logonModelVO?.questionCode
                UserSession.getInstance().merchantLocation = logonServiceVO.logonModelVO?.question
                UserSession.getInstance().deviceAddress = logonServiceVO.logonModelVO?.answerType
                if (logonPending == true) {
                    navigateByCode(5003, null)
                    LoadingViewDialog.dismiss()
                    logonPending = false
                } else {
                    proceedAfterLogin()
                    LoadingViewDialog.dismiss()
                }
            }
        })
    }

    /**
     * Closes the loading dialog on either outcome. loadShopLogo uses it as the completion listener
     * for the logo download.
     */
    private inner class LogoutCallback : ServiceErrorHandler.ServiceListener {
        override fun onServiceResult(serviceType: ServiceType, result: Any) {
            LoadingViewDialog.dismiss()
        }

        override fun onServiceError(serviceType: ServiceType, error: ReaderException) {
            LoadingViewDialog.dismiss()
        }
    }

    /**
     * Shows a loading dialog and fetches the shop logo image; completion only closes the dialog.
     */
    private fun loadShopLogo() {
        LoadingViewDialog.show(
            SSMPOSApp.getActiveContext(),
            R.style.Animation_Fade_In
        )

        ImageDownloader.getInstance().fetchImage(
            SSMPOSApp.getActiveContext(),
            CoreImageType.CoreImageTypeShopLogo,
            LogoutCallback()
        )
    }

    /**
     * Asks for an SSO token with the user ID from loginInfo and the PIN still in the field, so it
     * has to run before the fields are cleared.
     */
    private fun requestSsoToken() {
        val getSSOTokenVO = GetSSOTokenVO()
        getSSOTokenVO.userID = SessionState.getInstance().loginInfo?.userID
        getSSOTokenVO.userPIN = findViewById<CustomClearableTextInputLayout>(ViewIds.txtLoginUserPin).getText()
        getSSOTokenVO.notificationToken = UserSession.getInstance().notificationToken

        AuthService.getInstance().getSsoToken(this, getSSOTokenVO, object : ServiceErrorHandler.ServiceListener {
            override fun onServiceError(serviceType: ServiceType, error: ReaderException) {
                if (error.errorType == ErrorType.SSErrorTypeBusiness) {
                    AlertDialogManager.show3(
                        SSMPOSApp.getActiveContext(),
                        null,
                        AlertDialogType.AlertDialogTypeNoAction,
                        0,
                        getResources().getString(R.string.app_name),
                        error.message,
                        getResources().getString(R.string.ALERT_BTN_OK),
                        null
                    )
                }

                clearInputs()

                LoadingViewDialog.dismiss()
            }

            override fun onServiceResult(serviceType: ServiceType, responseObject: Any) {
                // The user counts as logged in once the token is issued. The logo download is
                // requested when GetMerchantLogo is on.
                SSMPOSApp.setLoggedIn(true)

                if (AppFeature.GetMerchantLogo.isSupported()) {
                    loadShopLogo()
                }

                if (UserSession.getInstance().isOpenSession) {
                    // An open session continues through requestLogon with logonPending still
                    // false, which ends in proceedAfterLogin.
                    requestLogon(terminalAccountId!!, UserSession.getInstance().partnerCode)
                } else {
                    val loginVO = SessionState.getInstance().loginInfo
                    val isConfirmedTnc = loginVO?.isConfirmTnc ?: false
                    // && binds tighter than ||, so this reads as (no reconfirm flag and TnC
                    // confirmed) or TnC disabled or ConfirmTnc off. For example, with TnC enabled,
                    // ConfirmTnc on, TnC confirmed and no reconfirm flag, proceedAfterLogin runs.
                    // The same case with the reconfirm flag set goes to activation through 5009.
                    if (!isConfirmedTnc && UserSession.getInstance().isTncConfirmed() || !AppInitializer.configuration2.isTncEnabled || !AppFeature.ConfirmTnc.isSupported()) {
                        proceedAfterLogin()
                    } else {
                        navigateByCode(5009, null)
                    }
                }
            }
        })
    }

    /**
     * Final step before the main menu. With OTP on, OTPActivity takes over. Otherwise login modes
     * 10, 30, 50 and 98 pass an attestation check and then go to the permission screen if access
     * was never prompted. If fingerprint is available but not enabled, they go to the fingerprint
     * permission screen, and otherwise to the main menu. For other modes, a first-time user never
     * prompted goes to the permission screen after the check, and everyone else goes to the main
     * menu. A ReaderException falls back to the main menu.
     */
    private fun proceedAfterLogin() {
        try {
            if (AppFeature.OTP.isSupported()) {
                LoadingViewDialog.dismiss()
                startActivityForResult(
                    Intent(this, OTPActivity::class.java),
                    5044
                )
            } else {
                if (SessionState.getInstance().loginInfo?.loginMode == 10
                    || SessionState.getInstance().loginInfo?.loginMode == 30
                    || SessionState.getInstance().loginInfo?.loginMode == 50
                    || SessionState.getInstance().loginInfo?.loginMode == 98
                ) {
                    // The user is marked logged out until the attestation check reports success,
                    // and a failed check leaves them logged out.
                    SSMPOSApp.setLoggedIn(false)
                    AttestationDialogs.checkPermissionsOnMainThread(
                        this,
                        object : AttestationDialogs.ResultCallback {
                            override fun onResult(
                                success: Boolean?,
                                requestCode: Int,
                                permissions: String?,
                                results: MutableList<ELNOZOSuggestedAction>?
                            ) {
                                if (success == true) {
                                    SSMPOSApp.setLoggedIn(true)
                                    if (!UserSession.getInstance().isAccessPrompted) {
                                        navigateByCode(5028, null)
                                    } else if (canUseFingerprintOnly()) {
                                        navigateByCode(5029, null)
                                    } else {
                                        navigateByCode(5003, null)
                                    }
                                } else {
                                    LoadingViewDialog.dismiss()
                                    SSMPOSApp.setLoggedIn(false)
                                }
                            }
                        },
                        null,
                        false,
                        allowDismiss
                    )
                } else {
                    val isFirstLogin = UserSession.getInstance().isFirstTimeLogin
                    //If First time login and access has not been prompted, then open access prompt
                    if (isFirstLogin && !UserSession.getInstance().isAccessPrompted) {
                        SSMPOSApp.setLoggedIn(false)
                        AttestationDialogs.checkPermissionsOnMainThread(
                            this,
                            object : AttestationDialogs.ResultCallback {
                                override fun onResult(
                                    success: Boolean?,
                                    requestCode: Int,
                                    permissions: String?,
                                    results: MutableList<ELNOZOSuggestedAction>?
                                ) {
                                    if (success == true) {
                                        SSMPOSApp.setLoggedIn(true)
                                        navigateByCode(5028, null)
                                    } else {
                                        LoadingViewDialog.dismiss()
                                        SSMPOSApp.setLoggedIn(false)
                                    }
                                }
                            },
                            null,
                            false,
                            allowDismiss
                        )
                    } else {
                        navigateByCode(5003, null)
                    }
                }
            }
        } catch (e: ReaderException) {
            navigateByCode(5003, null)
        }
    }

    /**
     * True when the device can take a fingerprint but fingerprint login is not enabled yet, which
     * offers the fingerprint permission screen. A ReaderException counts as false.
     */
    private fun canUseFingerprintOnly(): Boolean {
        try {
            return !UserSession.getInstance().isFingerprintEnabled && FingerprintChecker.isFingerprintAvailable(
                this
            )
        } catch (e: ReaderException) {
            return false
        }
    }

    /**
     * True only when fingerprint login is enabled for the session and the device has a usable
     * fingerprint. A ReaderException from either check gives false, which keeps the fingerprint
     * button hidden.
     */
    private fun canUseFingerprintLogin(): Boolean {
        try {
            return UserSession.getInstance().isFingerprintEnabled && FingerprintChecker.isFingerprintAvailable(
                this
            )
        } catch (e: ReaderException) {
            return false
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Only two results are handled. A successful forgot-PIN flow opens the success screen. A
        // cancelled ChangePINActivity closes this screen when LoginActivationCode is on.
        if (requestCode == 5006) {
            if (resultCode == RESULT_OK) {
                // Passing null data makes the 5005 branch use the Register screen type.
                navigateByCode(5005, null)
            }
        } else if (requestCode == 5007) {
            if (AppFeature.LoginActivationCode.isSupported() && resultCode == RESULT_CANCELED) {
                finish()
            }
        }
    }

    /**
     * The app bar cancel reports a cancelled status with code "0" to the third-party app when a
     * stored request exists. Otherwise the task moves to the background and this screen is not
     * finished.
     */
    override fun handleCancel() {
        if (hasThirdPartyToken) {
            ThirdPartyIntegrationManager.sendStatus("0", resources.getString(R.string.ALERT_THIRD_PARTY_APP_STATUS_MESSAGE_CANCELLED))
        } else {
            moveTaskToBack(true)
        }
    }

    /**
     * Back reports cancellation to any third-party caller. It closes level-2 and admin screens so
     * their caller regains control, and otherwise moves the task to the background without
     * finishing.
     */
    override fun onBackPressed() {
        if (thirdPartyFlow || hasThirdPartyToken) {
            ThirdPartyIntegrationManager.sendStatus("0", resources.getString(R.string.ALERT_THIRD_PARTY_APP_STATUS_MESSAGE_CANCELLED))
        } else if (activityType === LoginActivityType.LoginActivityTypeLoginLevel2 || activityType === LoginActivityType.LoginActivityTypeLoginAdmin) {
            finish()
        } else {
            moveTaskToBack(true)
        }
    }

    /**
     * Passes DoRegister in a data intent. The 5005 branch copies the screen type from its extras
     * into a fresh intent.
     */
    private fun openRegisterSuccess() {
        val intent = Intent(this, SuccessfulScreenActivity::class.java)
        intent.putExtra(
            "Successful_Screen_Type",
            SuccessfulScreenActivity.SuccessfulScreenType.DoRegister
        )
        navigateByCode(5005, intent)
    }

    /**
     * Turns a request code into the next step. Codes 5016, 50210, 5020, 5021, 5026 and 5039 return
     * to the caller with the code itself as the result code and then finish. The other handled
     * codes start activities, mostly for a result, or show a dialog, and unknown codes do nothing.
     */
    private fun navigateByCode(requestCode: Int, data: Intent?) {
        when (requestCode) {
            5001 -> {
                // Starts another LoginActivity. The activation type is added only when the
                // activation button has not set activationRequested.
                val intent = Intent(this, LoginActivity::class.java)
                if (!activationRequested) {
                    intent.putExtra("Login_Activity_Type", LoginActivityType.LoginActivityTypeActivation)
                }
                startActivityForResult(intent, requestCode)
            }
            5003 -> {
                // The user is marked logged out and a loading dialog is shown until the
                // attestation check completes. On success, the main menu opens with CLEAR_TOP and
                // CLEAR_TASK, replacing the task's back stack.
                SSMPOSApp.setLoggedIn(false)
                LoadingViewDialog.show(SSMPOSApp.getActiveContext(), R.style.Animation_Fade_In)
                AttestationDialogs.checkPermissionsOnMainThread(
                    this,
                    object : AttestationDialogs.ResultCallback {
                        override fun onResult(
                            success: Boolean?,
                            requestCode: Int,
                            permissions: String?,
                            results: MutableList<ELNOZOSuggestedAction>?
                        ) {
                            LoadingViewDialog.dismiss()
                            if (success == true) {
                                SSMPOSApp.setLoggedIn(true)
                                ViewControlManager.openMainMenu(
                                    Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_CLEAR_TASK
                                )
                            } else {
                                LoadingViewDialog.dismiss()
                                SSMPOSApp.setLoggedIn(false)
                            }
                        }
                    },
                    null,
                    false,
                    allowDismiss
                )
            }
            // Opens the activation screen with the stored credentials and a flag saying whether
            // TnC must be reconfirmed. Mode 40 always reconfirms. Other modes reconfirm only when
            // ConfirmTnc is on and either loginInfo's flag is set or TnC is unconfirmed. With no
            // loginInfo, the flag is false and no credentials are passed.
            5009 -> {
                val intent = Intent(this, LoginActivationActivity::class.java)
                SSMPOSApp.setLoggedIn(false)
                val sessionState = SessionState.getInstance()
                if (sessionState.loginInfo != null) {
                    intent.putExtra("Login_User_ID", sessionState.loginInfo!!.userID)
                    intent.putExtra("Login_User_PIN", sessionState.loginInfo!!.userPIN)
                    intent.putExtra("Login_Is_Normal_Activation", normalActivation)
                    if (sessionState.loginInfo!!.loginMode != 40) {
                        if (AppFeature.ConfirmTnc.isSupported()) {
                            if (sessionState.loginInfo?.isConfirmTnc == true || !UserSession.getInstance().isTncConfirmed()) {
                                intent.putExtra("Login_Is_Reconfirm_TnC_Version", true)
                            } else {
                                intent.putExtra("Login_Is_Reconfirm_TnC_Version", false)
                            }
                        } else {
                            intent.putExtra("Login_Is_Reconfirm_TnC_Version", false)
                        }
                    } else {
                        intent.putExtra("Login_Is_Reconfirm_TnC_Version", true)
                    }
                } else {
                    intent.putExtra("Login_Is_Reconfirm_TnC_Version", false)
                }
                startActivityForResult(intent, requestCode)
            }
            5016, 50210, 5020, 5021, 5026, 5039 -> {
                // The request code doubles as the result code, so the caller's onActivityResult
                // receives, for example, 5020 as the resultCode.
                setResult(requestCode, data)
                finish()
            }
            5040 -> {
                startActivityForResult(Intent(this, AboutAppActivity::class.java), requestCode)
            }
            5005 -> {
                val intent = Intent(this, SuccessfulScreenActivity::class.java)
                // When the data has extras, the screen type is taken from them, and the cast
                // throws if that extra is not a SuccessfulScreenType. With no extras, it defaults
                // to Register.
                if (data?.extras != null) {
                    intent.putExtra(
                        "Successful_Screen_Type",
                        data.extras?.get("Successful_Screen_Type")
                                as SuccessfulScreenActivity.SuccessfulScreenType
                    )
                } else {
                    intent.putExtra(
                        "Successful_Screen_Type",
                        SuccessfulScreenActivity.SuccessfulScreenType.Register
                    )
                }
                startActivityForResult(intent, requestCode)
                overridePendingTransition(R.anim.fade_in_anim, R.anim.fade_out_anim)
            }
            5006 -> {
                val intent = Intent(this, ForgotPinMainActivity::class.java)
                startActivityForResult(intent, requestCode)
            }
            5007 -> {
                val intent = Intent(this, ChangePINActivity::class.java)
                // An incoming Pin_View_Type_Arg is forwarded, and without one ChangePINActivity
                // receives no view type extra.
                if (data?.extras != null) {
                    intent.putExtra(
                        "Pin_View_Type_Arg",
                        data.extras?.get("Pin_View_Type_Arg") as PinViewType
                    )
                }
                startActivityForResult(intent, requestCode)
            }
            5027 -> {
                startActivityForResult(Intent(this, SupportActivity::class.java), requestCode)
            }
            5028 -> {
                startActivityForResult(Intent(this, PermissionAccessActivity::class.java), requestCode)
            }
            5029 -> {
                startActivityForResult(Intent(this, FingerPrintPermissionActivity::class.java), requestCode)
            }
            5030 -> {
                val intent = Intent(this, CustomWebViewActivity::class.java)
                val appInitializer = AppInitializer
                // A configured path that does not start with http is appended to baseUrl. For
                // example, the path "/privacy" opens baseUrl followed by "/privacy".
                intent.putExtra("Webview_Url",
                    if (appInitializer.configuration2.privacyPolicyUrl.startsWith("http")) appInitializer.configuration2.privacyPolicyUrl
                    else appInitializer.configuration2.baseUrl + appInitializer.configuration2.privacyPolicyUrl)
                intent.putExtra("Webview_Title", getResources().getString(R.string.APP_INFO_PRIVACY_POLICY))
                startActivity(intent)
            }
            5031 -> {
                // Show the privacy policy alert when a message is configured, else open the terms page
                val url = getString(R.string.PRIVACY_POLICY_ALERT_MESSAGE)
                // A non-empty configured alert message replaces the terms page. Otherwise the
                // terms URL is built the same way as the privacy policy URL.
                if (url.length > 0) {
                    AlertDialogManager.show3(
                        SSMPOSApp.getActiveContext(),
                        null,
                        AlertDialogType.AlertDialogTypeNoAction, 0,
                        getResources().getString(R.string.app_name),
                        getString(R.string.PRIVACY_POLICY_ALERT_MESSAGE),
                        getResources().getString(R.string.ALERT_BTN_OK),
                        null
                    )
                }
                else {
                    val intent = Intent(this, CustomWebViewActivity::class.java)
                    val appInitializer = AppInitializer
                    intent.putExtra("Webview_Url",
                        if (appInitializer.configuration2.termsOfServiceUrl.startsWith("http")) appInitializer.configuration2.termsOfServiceUrl
                        else appInitializer.configuration2.baseUrl + appInitializer.configuration2.termsOfServiceUrl)
                    intent.putExtra("Webview_Title", getResources().getString(R.string.APP_INFO_TERMS_OF_SERVICE))
                    startActivity(intent)
                }
            }
            else -> {}
        }
    }

    /**
     * Both fingerprint paths and the biometric callback enter the SSO-token login here.
     */
    private fun startSsoLogin() {
        ssoLoginStarted = true
        loginWithSsoToken()
    }

    /**
     * With DefaultFingerprint on, the system biometric prompt reports through this activity's
     * AuthCallback methods. Otherwise the in-app FingerprintPopup is shown unless one is already
     * visible, so repeated triggers cannot stack popups.
     */
    private fun showFingerprintPrompt() {
        if (AppFeature.DefaultFingerprint.isSupported()) {
            val authHelper = BiometricAuthHelper(this, this)
            authHelper.authenticate()
        } else {
            if (fingerPrintDialog != null && fingerPrintDialog!!.isVisible) {
                return
            }
            fingerPrintDialog = FingerprintPopup()
            fingerPrintDialog!!.setPopUpType(FingerprintPopup.PopUpType.FingerPrintPopUpTypeLogin)
            fingerPrintDialog!!.setCallback(object : FingerprintPopup.Callback {
                // Starts true, so a dismissal with no auth result or cancel before it counts as a
                // match. It is cleared before the login starts, so a second dismissal cannot start
                // another login.
                private var authenticated = true

                override fun onAuthResult(
                    fingerPrintPopUpType: FingerprintPopup.PopUpType,
                    keyInvalidated: Boolean,
                    error: ReaderException?
                ) {
                    // The popup reports here only what ended it without a match (an error, a key
                    // invalidation, a button); a match it reports by dismissing itself.
                    authenticated = false
                    showFingerprintError(error, keyInvalidated)
                }

                override fun onCancel() {
                    authenticated = false
                }

                override fun onDismissed(fingerPrintPopUpType: FingerprintPopup.PopUpType) {
                    if (authenticated) {
                        authenticated = false
                        startSsoLogin()
                    }
                }
            })
            // The popup is shown through the support fragment manager under a fixed tag.
            fingerPrintDialog!!.show(supportFragmentManager, "FingerPrintFragment")
        }
    }

    /**
     * Calls requestActivationCode for the user in loginInfo behind a loading dialog. Success only
     * closes the dialog, and a business error shows the login-denied alert.
     */
    private fun fetchUserState() {
        val loginVO = LoginVO()
        loginVO.userID = SessionState.getInstance().loginInfo?.userID

        LoadingViewDialog.show(
            SSMPOSApp.getActiveContext(),
            R.style.Animation_Fade_In
        )
        AuthService.getInstance().requestActivationCode(this, loginVO, object : ServiceErrorHandler.ServiceListener {
            override fun onServiceError(serviceType: ServiceType, error: ReaderException) {
                if (error.errorType == ErrorType.SSErrorTypeBusiness) {
                    AlertDialogManager.show3(
                        SSMPOSApp.getActiveContext(),
                        null,
                        AlertDialogType.AlertDialogTypeSingleAction,
                        0,
                        resources.getString(R.string.ALERT_LOGIN_FAIL_DENIED_TITLE),
                        error.message,
                        resources.getString(R.string.ALERT_BTN_OK),
                        null
                    )
                }

                LoadingViewDialog.dismiss()
            }

            override fun onServiceResult(serviceType: ServiceType, responseObject: Any) {
                LoadingViewDialog.dismiss()
            }
        })
    }
}
