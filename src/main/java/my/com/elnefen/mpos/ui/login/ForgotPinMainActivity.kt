/*
 * Lets a user request a PIN reset from a screen hosting ForgotPinEntryFragment. The fragment calls
 * onForgotPinSubmitted, and requestResetPin builds a ResetPINVO and sends it through
 * AuthService.resetPin. Success opens SuccessfulScreenActivity for result with code 5005, and its
 * return finishes this activity with RESULT_OK; failure shows an alert and stays here. The
 * fragment's privacy policy and terms actions arrive through onActionSelected and open
 * CustomWebViewActivity. The loading view is shown before the request and dismissed in both the
 * success and error callbacks.
 */
package my.com.elnefen.mpos.ui.login

import android.content.Intent
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import androidx.fragment.app.Fragment
import app.auth2.AuthService
import app.auth2.ServiceErrorHandler
import app.forgotpin.ForgotPinEntryFragment
import app.loadingview.LoadingViewDialog
import app.pin.PinFragment
import app.setup.AppInitializer
import app.ui.dialog.AlertDialogManager
import app.ui.dialog.AlertDialogType
import com.baiduri.tap2pay.R
import error.ErrorType
import error.ReaderException
import my.com.elnefen.SSMobileMPOSCore.common.SSMobileCoreEnumType
import my.com.elnefen.mpos.SSMPOSApp
import my.com.elnefen.mpos.common.Enums
import my.com.elnefen.mpos.model.vo.ResetPINVO
import my.com.elnefen.mpos.ui.acknowledgement.SuccessfulScreenActivity
import my.com.elnefen.mpos.ui.base.MPOSAppBaseActivity
import my.com.elnefen.mpos.ui.component.CustomWebViewActivity
import util.DisplayUtils

class ForgotPinMainActivity : MPOSAppBaseActivity(), ForgotPinEntryFragment.ForgotPinEntryFragmentListener, PinFragment.UpdatePINFragmentListener {
    /**
     * alertTitle and alertMessage are overwritten on each failed reset just before the alert is
     * shown.
     */
    var alertTitle: String = ""
    var alertMessage: String = ""
    private var layoutView: View? = null
    /**
     * Holds the entry fragment created in showInitialFragment.
     */
    private var pinFragment: ForgotPinEntryFragment? = null

    // hide the keyboard and close the screen as cancelled
    override fun onBackPressed() {
        DisplayUtils.hideKeyboard(this)
        setResult(RESULT_CANCELED)
        this@ForgotPinMainActivity.finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        super.setContentView(R.layout.activity_forgot_pin_main)

        this.setAppBarLeftButton(MPOSAppBaseActivity.AppBarLeftButton.CANCEL)

        this.bindViews()
        this.setupTouchListener()
        this.showInitialFragment()
    }

    // ================================================================================================================
    // HANDLE : BINDINGS
    // ================================================================================================================
    private fun bindViews() {
        layoutView = findViewById(R.id.layout_forgot_pin_main)
    }

    // ================================================================================================================
    // PRIVATE FUNCTIONS
    // ================================================================================================================
    private fun setupTouchListener() {
        // The !! needs bindViews to have run first, which the order in onCreate ensures.
        layoutView!!.setOnTouchListener { view, event -> this.onLayoutTouch(view, event) }
    }

    /**
     * A tap on the background hides the keyboard and moves focus to the layout; returning true
     * consumes the touch.
     */
    private fun onLayoutTouch(view: View?, event: MotionEvent?): Boolean {
        DisplayUtils.hideKeyboard(this)
        layoutView!!.requestFocus()
        return true
    }

    private fun replaceFragment(fragment: Fragment?, resId: Int, addToBackStack: Boolean, tag: String?, animation: Boolean) {
        val fragmentManager = supportFragmentManager
        val transaction = fragmentManager.beginTransaction()
        // Slide animations apply only when requested and the back stack already has entries, so
        // the first fragment appears without sliding.
        if (animation && fragmentManager.backStackEntryCount > 0) transaction.setCustomAnimations(
                R.anim.slide_fragment_enter, R.anim.slide_fragment_exit, R.anim.slide_fragment_popenter, R.anim.slide_fragment_popexit)
        transaction.replace(resId, fragment!!)
        if (addToBackStack) {
            transaction.addToBackStack(tag)
        }
        // commitAllowingStateLoss lets the commit go through even after the activity state has
        // been saved, at the cost of that change possibly being lost on restore.
        transaction.commitAllowingStateLoss()
    }

    private fun showInitialFragment() {
        pinFragment = ForgotPinEntryFragment.newInstance()
        // The first fragment is added to the back stack with an empty tag and no animation.
        replaceFragment(pinFragment, R.id.layout_forgot_pin_fragment_container, true, "", false)
    }

    private fun requestResetPin(userId: String, email: String) {
        LoadingViewDialog.show(this, R.style.Animation_Fade_In)

        val requestVo = ResetPINVO()
        requestVo.userid = userId

        // The email is sent only when HideEmail is not supported; otherwise the field keeps its
        // ResetPINVO default.
        if (!Enums.AppFeature.HideEmail.isSupported) {
            requestVo.email = email
        }

        AuthService.getInstance().resetPin(this, requestVo, object : ServiceErrorHandler.ServiceListener {
            override fun onServiceResult(serviceType: SSMobileCoreEnumType.ServiceType, responseObject: Any) {
                // Success goes through handleResetResult with 5005, which starts the ResetPin
                // success screen; the loading view is dismissed after that call.
                handleResetResult(REQUEST_CODE_SUCCESS_ACKNOWLEDGEMENT)
                LoadingViewDialog.dismiss()
            }

            override fun onServiceError(serviceType: SSMobileCoreEnumType.ServiceType, error: ReaderException) {
                // Business errors show the server's message under the activation-code-failed
                // title. Every other error type shows the generic service-unavailable title and
                // message.
                if (error.errorType == ErrorType.SSErrorTypeBusiness) {
                    alertTitle = resources.getString(R.string.ALERT_REQUEST_ACTIVATION_CODE_FAILED_TITLE)
                    alertMessage = error.message.toString()
                } else {
                    alertTitle = resources.getString(R.string.ALERT_GENERAL_SERVICE_UNAVAILABLE_TITLE)
                    alertMessage = resources.getString(R.string.ALERT_GENERAL_SERVICE_UNAVAILABLE_MSG)
                }

                AlertDialogManager.show3(SSMPOSApp.getActiveContext(),
                        null, AlertDialogType.AlertDialogTypeNoAction,
                        0,
                        alertTitle,
                        alertMessage,
                        resources.getString(R.string.ALERT_BTN_OK),
                        null)
                LoadingViewDialog.dismiss()
            }
        })
    }

    override fun onForgotPinSubmitted(userID: String, email: String) {
        this.requestResetPin(userID, email)
    }

    override fun onPinSubmitted(v: View, passwordEntered: String, mode: Enums.PasswordEntryMode?) {
    }

    /**
     * 5030 opens the privacy policy page. 5031 shows an alert or opens the terms page. Other
     * action ids are ignored.
     */
    override fun onActionSelected(actionId: Int) {
        when (actionId) {
            5030 -> {
                val webViewActivity = Intent(this, CustomWebViewActivity::class.java)
                val initializer = AppInitializer

                // A configured value starting with "http" (which also covers https) is used as is.
                // Any other value is appended to baseUrl by plain string concatenation, so no
                // separator is added between them.
                val privacyPolicy: String = if (initializer.configuration2.privacyPolicyUrl.startsWith("http")) {
                    initializer.configuration2.privacyPolicyUrl
                } else {
                    initializer.configuration2.baseUrl + initializer.configuration2.privacyPolicyUrl
                }

                webViewActivity.putExtra("Webview_Url", privacyPolicy)
                webViewActivity.putExtra("Webview_Title", resources.getString(R.string.APP_INFO_PRIVACY_POLICY))
                startActivity(webViewActivity)
            }

            5031 -> {
                // A non-empty alert message resource replaces the terms page entirely; only an
                // empty one leads to the web view.
                if (getString(R.string.PRIVACY_POLICY_ALERT_MESSAGE).isNotEmpty()) {
                    AlertDialogManager.show3(SSMPOSApp.getActiveContext(),
                            null, AlertDialogType.AlertDialogTypeNoAction,
                            0,
                            resources.getString(R.string.app_name),
                            getString(R.string.PRIVACY_POLICY_ALERT_MESSAGE),
                            resources.getString(R.string.ALERT_BTN_OK),
                            null)

                } else {
                    val webViewActivity = Intent(this, CustomWebViewActivity::class.java)
                    val initializer = AppInitializer

                    val termsOfService: String = if (initializer.configuration2.termsOfServiceUrl.startsWith("http")) {
                        initializer.configuration2.termsOfServiceUrl
                    } else {
                        initializer.configuration2.baseUrl + initializer.configuration2.termsOfServiceUrl
                    }

                    webViewActivity.putExtra("Webview_Url", termsOfService)
                    webViewActivity.putExtra("Webview_Title", resources.getString(R.string.APP_INFO_TERMS_OF_SERVICE))
                    startActivity(webViewActivity)
                }
            }
        }
    }

    /**
     * 5001 finishes with RESULT_OK straight away. 5005 launches the ResetPin success screen for a
     * result, which onActivityResult then handles. Other codes do nothing.
     */
    fun handleResetResult(requestCode: Int) {
        when (requestCode) {
            5001 -> {
                this.setResult(RESULT_OK)
                this.finish()
            }

            REQUEST_CODE_SUCCESS_ACKNOWLEDGEMENT -> {
                val successScreenIntent = Intent(this@ForgotPinMainActivity, SuccessfulScreenActivity::class.java)
                successScreenIntent.putExtra("Successful_Screen_Type", SuccessfulScreenActivity.SuccessfulScreenType.ResetPin)
                this.startActivityForResult(successScreenIntent, requestCode)
            }
        }
    }

    /**
     * When the success screen returns, this activity finishes with RESULT_OK whatever resultCode
     * it got back.
     */
    public override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        when (requestCode) {
            REQUEST_CODE_SUCCESS_ACKNOWLEDGEMENT -> {
                this.setResult(RESULT_OK)
                this.finish()
            }
        }
    }

    companion object {
        /**
         * The same value is both the request code for the success screen and a case in
         * handleResetResult, which ties the launch to its result handling.
         */
        private const val REQUEST_CODE_SUCCESS_ACKNOWLEDGEMENT = 5005
    }
}
