/*
 * Shows a terms-and-conditions page in a web view and sends the user onward once they agree or
 * decline. onCreate reads the login extras, builds the web view and buttons, and wires their
 * clicks. The web view listener callbacks enable Agree only after a page finishes loading while
 * the connectivity check returns null. Agreeing either sends confirmTnc to the auth service or
 * records confirmation locally and opens PIN change. All moves go through navigateToScreen with
 * numeric request codes, and onActivityResult closes this screen when the login screen returns
 * cancelled in activation-code mode.
 */
package my.com.elnefen.mpos.ui.login

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.RelativeLayout
import android.widget.TextView
import app.attestation.AttestationDialogs
import com.baiduri.tap2pay.R
import com.google.android.material.button.MaterialButton
import app.config2.UserSession
import util.ConnectivityChecker
import app.pelrefen.CustomWebView
import app.ui.dialog.AlertDialogManager
import app.ui.dialog.AlertDialogType
import error.ErrorType
import error.ReaderException
import com.baiduri.tap2pay.R.id as ViewIds
import app.loadingview.LoadingViewDialog
import my.com.elnefen.SSMobileMPOSCore.common.SSMobileCoreEnumType.ServiceType
import my.com.elnefen.mpos.SSMPOSApp
import my.com.elnefen.mpos.common.Enums
import my.com.elnefen.mpos.model.vo.LoginVO
import my.com.elnefen.mpos.ui.base.MPOSAppBaseActivity
import app.navigation.ViewControlManager
import app.auth2.AuthService
import app.auth2.ServiceErrorHandler
import app.auth2.SessionState
import app.setup.AppInitializer

class LoginActivationActivity : MPOSAppBaseActivity(), CustomWebView.WebViewListener {

    private lateinit var webViewContainer: ViewGroup
    private lateinit var btnAgree: Button
    private lateinit var btnDecline: MaterialButton

    /**
     * userId and userPin are only assigned from the extras; performLogin takes its credentials
     * from SessionState instead.
     */
    private var userId: String? = null
    private var userPin: String? = null
    private var isNormalActivation = false
    /**
     * Chooses the server path in agreeAndContinue and, after success, whether the user continues
     * into the app or goes back to login.
     */
    private var isReconfirmTnC = false
    /**
     * Set only by the Decline button; navigateToScreen(5001) reads it to leave out the
     * activation-type extra.
     */
    private var declined = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login_activation)

        // Without extras the fields keep their defaults: null strings and false flags.
        intent.extras?.let {
            userId = it.getString("Login_User_ID")
            userPin = it.getString("Login_User_PIN")
            isNormalActivation = it.getBoolean("Login_Is_Normal_Activation")
            isReconfirmTnC = it.getBoolean("Login_Is_Reconfirm_TnC_Version")
        }

        setupTncViews()
        bindClickListeners()
    }

    private fun setupTncViews() {
        webViewContainer = findViewById<RelativeLayout>(ViewIds.login_activation_webview_container)

        // A relative TnC path is resolved against the base URL
        val tncUrl = AppInitializer.configuration2.termsOfServiceUrl.let {
            // A value such as "/tnc" gets baseUrl put in front of it; anything starting with
            // "http", https included, is used unchanged.
            if (it.startsWith("http")) {
                it
            } else {
                AppInitializer.configuration2.baseUrl + it
            }
        }

        val webView = CustomWebView(this, tncUrl, this)
        webViewContainer.addView(webView)

        btnAgree = findViewById<MaterialButton>(ViewIds.btn_login_agree_activate_tnc)
        btnDecline = findViewById(ViewIds.btn_decline_tnc)

        // Agree starts disabled. Only onWebViewLoadFinished, called through the web view listener,
        // enables it.
        setAgreeEnabled(false)

        // With the decline feature on, the app bar has no left button, so Decline is the visible
        // way out; otherwise the app bar shows Cancel and Decline is hidden. The subtitle is
        // looked up as nullable, so a layout without it still works.
        if (Enums.LayoutFeature.TncDeclineButton.isSupported) {
            setAppBarLeftButton(MPOSAppBaseActivity.AppBarLeftButton.NONE)
            findViewById<TextView>(ViewIds.tnc_title).setText(getString(R.string.LOGIN_TNC_TITLE))
            findViewById<TextView?>(ViewIds.tnc_subtitle)?.visibility = View.VISIBLE
            btnDecline.visibility = View.VISIBLE
        } else {
            setAppBarLeftButton(MPOSAppBaseActivity.AppBarLeftButton.CANCEL)
            findViewById<TextView?>(ViewIds.tnc_subtitle)?.visibility = View.GONE
            btnDecline.visibility = View.GONE
        }
    }

    private fun bindClickListeners() {
        btnAgree.setOnClickListener { agreeAndContinue() }
        // The flag must be set before handleCancel, because handleCancel goes to 5001, which reads
        // it.
        btnDecline.setOnClickListener {
            declined = true
            handleCancel()
        }
    }

    override fun onWebViewLoadFinished() {
        // A null result counts as connected; any non-null result keeps Agree disabled, so a page
        // that finishes loading offline cannot be agreed to.
        if (ConnectivityChecker.checkConnectivity(this) == null) {
            setAgreeEnabled(true)
        } else {
            setAgreeEnabled(false)
        }
    }

    /**
     * Every new load, including in-page navigation, disables Agree until that page finishes.
     */
    override fun onWebViewLoadStarted() {
        setAgreeEnabled(false)
    }

    private fun setAgreeEnabled(enabled: Boolean) {
        btnAgree.isEnabled = enabled
    }

    private fun agreeAndContinue() {
        // Server confirmation is used when reconfirming a TnC version or when the activation-code
        // feature is on; otherwise confirmation is only stored in UserSession and the user goes on
        // to change their PIN.
        if (isReconfirmTnC || Enums.AppFeature.LoginActivationCode.isSupported) {
            performLogin()
        } else {
            UserSession.instance.setTncConfirmed(true)

            Intent().putExtra("Login_Is_Normal_Activation", isNormalActivation)

            // Finishing right after the launch keeps this screen out of the back stack.
            navigateToScreen(5007)
            finish()
        }
    }

    private fun performLogin() {
        // The loader is dismissed on every path below: inside the attestation callback after a
        // result, and at the end of onServiceError.
        LoadingViewDialog.show(SSMPOSApp.getActiveContext(), R.style.Animation_Fade_In)

        val loginInfo = LoginVO()
        loginInfo.userID = SessionState.getInstance().loginInfo?.userID
        loginInfo.userPIN = SessionState.getInstance().loginInfo?.userPIN
        loginInfo.notificationToken = UserSession.instance.notificationToken

        AuthService.getInstance().confirmTnc(this@LoginActivationActivity, loginInfo,
            object : ServiceErrorHandler.ServiceListener {
                override fun onServiceResult(serviceType: ServiceType, responseObject: Any) {
                    // After the server accepts, the permission check decides the outcome; only its
                    // success flag is read.
                    AttestationDialogs.checkPermissions(
                        this@LoginActivationActivity,
                        { success, _, _, _ ->
                            LoadingViewDialog.dismiss()
                            if (success) {
                                UserSession.instance.setTncConfirmed(true)
                                // Reconfirming means the user was already signing in, so they are
                                // marked logged in. A first-time user not yet prompted for access
                                // goes to 5028, anyone else to the payment tab (5003). A fresh
                                // activation goes back to login (5001).
                                if (isReconfirmTnC) {
                                    SSMPOSApp.setLoggedIn(true)
                                    if (UserSession.instance.isFirstTimeLogin && !UserSession.instance.isAccessPrompted) {
                                        navigateToScreen(5028)
                                    } else {
                                        navigateToScreen(5003)
                                    }
                                } else {
                                    navigateToScreen(5001)
                                }
                            } else {
                                // On a failed check the user stays on this screen, marked as not
                                // logged in.
                                SSMPOSApp.setLoggedIn(false)
                            }
                        },
                        null)
                }

                override fun onServiceError(serviceType: ServiceType, error: ReaderException) {
                    // Only business errors show an alert; any other error type just dismisses the
                    // loader.
                    if (error.errorType == ErrorType.SSErrorTypeBusiness) {
                        // The server's message is preferred; a null or empty one falls back to the
                        // generic login-failure text.
                        val message = if (!error.message.isNullOrEmpty()) {
                            error.message
                        } else {
                            resources.getString(R.string.ALERT_LOGIN_FAIL_MSG)
                        }

                        AlertDialogManager.show3(SSMPOSApp.getActiveContext(), null, AlertDialogType.AlertDialogTypeSingleAction, 0,
                            resources.getString(R.string.ALERT_LOGIN_FAIL_DENIED_TITLE), message,
                            resources.getString(R.string.ALERT_BTN_OK), null)
                    }

                    LoadingViewDialog.dismiss()
                }
            })
    }

    /**
     * This method itself does not call finish; in activation-code mode onActivityResult closes
     * this screen when login comes back cancelled.
     */
    override fun handleCancel() {
        super.handleCancel()
        setResult(RESULT_CANCELED)
        navigateToScreen(5001)
    }

    /**
     * Request codes double as screen ids; a code not listed does nothing, and 5003 starts no
     * activity, so no result returns for it.
     */
    private fun navigateToScreen(activityIdentifier: Int) {
        when (activityIdentifier) {
            5001 -> {
                val loginIntent = Intent(this, LoginActivity::class.java)
                // After a decline, or with the feature off, login opens without a type extra.
                if (!declined) {
                    if (Enums.AppFeature.LoginActivationCode.isSupported) {
                        loginIntent.putExtra(
                            "Login_Activity_Type",
                            LoginActivity.LoginActivityType.LoginActivityTypeActivation
                        )
                    }
                }
                startActivityForResult(loginIntent, activityIdentifier)
            }

            5007 -> {
                startActivityForResult(
                    Intent(this, ChangePINActivity::class.java),
                    activityIdentifier
                )
            }

            5003 -> {
                ViewControlManager.openPaymentTab()
            }

            5028 -> {
                startActivityForResult(
                    Intent(this, PermissionAccessActivity::class.java),
                    activityIdentifier
                )
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Any other result leaves this screen open.
        if (requestCode == 5001
            && Enums.AppFeature.LoginActivationCode.isSupported && resultCode == RESULT_CANCELED) {
            finish()
        }
    }
}
