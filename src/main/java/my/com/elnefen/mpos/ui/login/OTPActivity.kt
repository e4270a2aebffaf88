/*
 * Drives the one-time-password step of login. On creation it marks the session logged out, masks
 * the stored mobile number into the subtitle, wires the listeners and requests a code. Typing six
 * characters starts validation; on success the user is marked logged in and checkLoginMode picks
 * the next screen from the login mode, the first-time and access-prompted flags, and fingerprint
 * availability. All navigation goes through navigateByResultCode, which is fed both by the
 * permission callbacks and by onActivityResult, so a child screen's result code decides the next
 * step. The resend button is disabled during each request and comes back on an error or when a
 * 30-second CountDownTimer finishes.
 */
package my.com.elnefen.mpos.ui.login

import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.text.Editable
import android.text.TextWatcher
import android.widget.Button
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import app.attestation.AttestationDialogs
import app.auth2.OtpManager
import app.auth2.ServiceErrorHandler
import app.auth2.SessionState
import com.baiduri.tap2pay.R
import app.config2.UserSession
import app.device.FingerprintChecker
import app.ui.dialog.AlertDialogManager
import app.ui.dialog.AlertDialogType
import util.DisplayUtils
import error.ReaderException
import java.util.Locale
import app.loadingview.LoadingViewDialog
import my.com.elnefen.SSMobileMPOSCore.common.SSMobileCoreEnumType
import my.com.elnefen.mpos.SSMPOSApp
import my.com.elnefen.mpos.model.vo.OTPVO
import my.com.elnefen.mpos.ui.acknowledgement.SuccessfulScreenActivity
import my.com.elnefen.mpos.ui.base.MPOSAppBaseActivity
import my.com.elnefen.mpos.ui.component.customViews.OtpEditText
import my.com.elnefen.mpos.ui.settings.AboutAppActivity
import my.com.elnefen.mpos.ui.settings.SupportActivity
import app.navigation.ViewControlManager

class OTPActivity : MPOSAppBaseActivity() {

    private var otpEditText: OtpEditText? = null
    private var subheaderView: TextView? = null
    private var resendButton: Button? = null
    /**
     * Holds the countdown started after a successful OTP request, so onDestroy can cancel it.
     */
    private var resendTimer: CountDownTimer? = null

    /**
     * Sent as the Login_Is_Normal_Activation extra when result code 5009 opens
     * LoginActivationActivity.
     */
    private var isNormalActivation = false

    // ----------------------------------------------------------
    // initViews()
    // ----------------------------------------------------------
    private fun initViews() {
        // Must run after the content view is set; the fields stay nullable, so later null-safe
        // calls do nothing if an id is not found.
        resendButton    = findViewById(R.id.btnResendOTP)
        otpEditText     = findViewById(R.id.edtOtp)
        subheaderView   = findViewById(R.id.lblSubtitleOTP)
    }

    // ----------------------------------------------------------
    // setSubheaderText()
    //
    // Masks all but the last 4 characters of the mobile number
    // with 'X'.
    // ----------------------------------------------------------
    private fun setSubheaderText() {
        val subheader = subheaderView ?: return

        val mobileNo = SessionState.getInstance().loginInfo?.mobileNo
        val maskedMobile = mobileNo?.let {
            // Keeps only the last four characters. For example, "0123456789" has length 10, so
            // maskLen is 6 and the result is "XXXXXX6789".
            val maskLen = it.length - 4
            it.replaceRange(0, maskLen, "X".repeat(maskLen))
        }

        subheader.text = resources.getString(R.string.OTP_SUBHEADER, maskedMobile)
    }

    // ----------------------------------------------------------
    // canUseFingerprint()
    // Returns true only when fingerprint is not yet enabled and
    // the device supports it.
    // ----------------------------------------------------------
    fun canUseFingerprint(): Boolean {
        // A ReaderException from either check counts as "unavailable". checkLoginMode then sends
        // the user to the payment tab instead of fingerprint setup.
        return try {
            !UserSession.getInstance().isFingerprintEnabled() &&
                    FingerprintChecker.isAvailable(this)
        } catch (e: ReaderException) {
            false
        }
    }

    // ----------------------------------------------------------
    // requestOtp()
    // ----------------------------------------------------------
    fun requestOtp() {
        // The button is disabled before the request so taps cannot start overlapping requests.
        // Only onServiceError or the end of the countdown enables it again.
        resendButton?.isEnabled = false
        // Both service callbacks dismiss this loading dialog.
        LoadingViewDialog.show(SSMPOSApp.getActiveContext(), R.style.Animation_Fade_In)

        OtpManager.instance.requestOtp(this, object : ServiceErrorHandler.ServiceListener {
            override fun onServiceError(
                serviceType: SSMobileCoreEnumType.ServiceType,
                error: ReaderException
            ) {
                resendButton?.isEnabled = true
                // Shows the exception's message in a single-button alert; the user can then tap
                // resend again.
                AlertDialogManager.show3(
                    SSMPOSApp.getActiveContext(),
                    null,
                    AlertDialogType.AlertDialogTypeNoAction,
                    0,
                    resources.getString(R.string.ALERT_ERROR_TITLE),
                    error.message,
                    resources.getString(R.string.ALERT_BTN_OK),
                    null
                )
                LoadingViewDialog.dismiss()
            }

            override fun onServiceResult(
                serviceType: SSMobileCoreEnumType.ServiceType,
                responseObject: Any
            ) {
                LoadingViewDialog.dismiss()

                // With minutes fixed at 0 and seconds at 30, "%s %02d%s%02d" renders the resend
                // label followed by " 00:30". Minutes can stay 0 because the countdown never
                // exceeds 30 seconds.
                resendButton?.text = String.format(
                    Locale.ENGLISH,
                    "%s %02d%s%02d",
                    resources.getString(R.string.OTP_BTN_RESEND), 0, ":", 30
                )

                // Runs for 30000 ms with ticks every 1000 ms. Each tick shows the remaining time
                // in whole seconds: 29400 ms becomes 29 and shows "00:29".
                resendTimer = object : CountDownTimer(30000L, 1000L) {
                    override fun onTick(millisUntilFinished: Long) {
                        resendButton?.text = String.format(
                            Locale.ENGLISH,
                            "%s %02d%s%02d",
                            resources.getString(R.string.OTP_BTN_RESEND), 0, ":",
                            millisUntilFinished / 1000
                        )
                    }

                    // Restores the plain label without a time and lets the user request a new
                    // code.
                    override fun onFinish() {
                        resendButton?.text = resources.getString(R.string.OTP_BTN_RESEND)
                        resendButton?.isEnabled = true
                    }
                }.start()
            }
        })
    }

    // ----------------------------------------------------------
    // checkLoginMode()
    //
    // Login modes 10, 30, 50 and 98 run the check on the current
    // activity and then go on to permission access, fingerprint
    // permission or the payment tab.
    // ----------------------------------------------------------
    private fun checkLoginMode() {
        try {
            // If loginInfo is missing, loginMode is null. It then matches none of the four modes
            // and the first-time check decides.
            val loginMode = SessionState.getInstance().loginInfo?.loginMode
            if (loginMode == 10 || loginMode == 30 || loginMode == 50 || loginMode == 98) {
                // On success the order matters: the permission-access screen comes first if access
                // was never prompted, then fingerprint setup if possible, then result 5003.
                AttestationDialogs.checkPermissions(SSMPOSApp.getActiveContext(), { success, _, _, _ ->
                    if (success) {
                        if (!UserSession.getInstance().isAccessPrompted()) {
                            navigateByResultCode(5028, null)
                        } else if (canUseFingerprint()) {
                            navigateByResultCode(5029, null)
                        } else {
                            navigateByResultCode(5003, null)
                        }
                    } else {
                        // A failed check marks the user logged out instead of navigating.
                        LoadingViewDialog.dismiss()
                        SSMPOSApp.setLoggedIn(false)
                    }
                }, null)
            } else if (UserSession.getInstance().isFirstTimeLogin() &&
                !UserSession.getInstance().isAccessPrompted()
            ) {
                // Permission access screen
                AttestationDialogs.checkPermissions(this, { success, _, _, _ ->
                    if (success) {
                        // The first-time path only opens the permission-access screen; that screen
                        // decides the next step itself.
                        navigateByResultCode(5028, null)
                    } else {
                        LoadingViewDialog.dismiss()
                        SSMPOSApp.setLoggedIn(false)
                    }
                }, null)
            } else {
                // Users who are neither in the four modes nor first-time and unprompted go
                // straight to result 5003.
                navigateByResultCode(5003, null)
            }

        } catch (e: ReaderException) {
            // A ReaderException while reading the session falls back to the same 5003 route.
            navigateByResultCode(5003, null)
        }
    }

    // ----------------------------------------------------------
    // navigateByResultCode()
    // ----------------------------------------------------------
    private fun navigateByResultCode(resultCode: Int, data: Intent?) {
        // Handles codes from checkLoginMode and also result codes returned by child activities.
        // Any code not listed, such as a plain cancel, does nothing and leaves the user on the OTP
        // screen.
        when (resultCode) {
            5003 -> {
                LoadingViewDialog.show(this, R.style.Animation_Fade_In)

                val loginMode = SessionState.getInstance().loginInfo?.loginMode
                // These four modes open the payment tab without another permission check. Every
                // other mode must first pass checkPermissions, and a failure marks the app logged
                // out.
                if (loginMode == 10 || loginMode == 30 || loginMode == 50 || loginMode == 98) {
                    LoadingViewDialog.dismiss()
                    ViewControlManager.openPaymentTab()
                } else {
                    AttestationDialogs.checkPermissions(this, { success, _, _, _ ->
                        LoadingViewDialog.dismiss()
                        if (success) {
                            ViewControlManager.openPaymentTab()
                        } else {
                            LoadingViewDialog.dismiss()
                            SSMPOSApp.setLoggedIn(false)
                        }
                    }, null)
                }
            }

            5006 -> {
                startActivityForResult(Intent(this, ForgotPinMainActivity::class.java), resultCode)
            }

            5005 -> {
                val intent = Intent(this, SuccessfulScreenActivity::class.java)
                val incoming = data
                // If the returning screen supplied extras, its Successful_Screen_Type is passed
                // on. With no extras, the success screen defaults to Register.
                if (incoming?.extras != null) {
                    val type = incoming.extras?.get("Successful_Screen_Type")
                    intent.putExtra("Successful_Screen_Type",
                        type as SuccessfulScreenActivity.SuccessfulScreenType)
                } else {
                    intent.putExtra("Successful_Screen_Type",
                        SuccessfulScreenActivity.SuccessfulScreenType.Register)
                }
                startActivityForResult(intent, resultCode)
                overridePendingTransition(R.anim.fade_in_anim, R.anim.fade_out_anim)
            }

            // These codes close this activity and pass the code and data back to whoever started
            // it.
            5016, 5020, 5021, 5026, 5039 -> {
                // Finish and return the result to the caller
                setResult(resultCode, data)
                finish()
            }

            5009 -> {
                // Go to LoginActivationActivity
                val intent = Intent(this, LoginActivationActivity::class.java)
                val session = SessionState.getInstance()
                if (session.loginInfo != null) {
                    // Copies the user ID and PIN from loginInfo. The reconfirm flag is true only
                    // for login mode 40; without loginInfo only the flag, set to false, is sent.
                    intent.putExtra("Login_User_ID",     session.loginInfo!!.userID)
                    intent.putExtra("Login_User_PIN",    session.loginInfo!!.userPIN)
                    intent.putExtra("Login_Is_Normal_Activation", isNormalActivation)
                    val isReconfirm = session.loginInfo!!.loginMode == 40
                    intent.putExtra("Login_Is_Reconfirm_TnC_Version", isReconfirm)
                } else {
                    intent.putExtra("Login_Is_Reconfirm_TnC_Version", false)
                }
                startActivityForResult(intent, resultCode)
            }

            // Each child is started with its code as the request code. Its own result code later
            // comes back through onActivityResult into this method.
            5028 -> {
                startActivityForResult(
                    Intent(this, PermissionAccessActivity::class.java), resultCode
                )
            }

            5029 -> {
                startActivityForResult(
                    Intent(this, FingerPrintPermissionActivity::class.java), resultCode
                )
            }

            5007 -> {
                startActivityForResult(
                    Intent(this, ChangePINActivity::class.java), resultCode
                )
            }

            5027 -> {
                startActivityForResult(
                    Intent(this, SupportActivity::class.java), resultCode
                )
            }

            5040 -> {
                startActivityForResult(
                    Intent(this, AboutAppActivity::class.java), resultCode
                )
            }
        }
    }

    // ----------------------------------------------------------
    // setupListeners()
    // ----------------------------------------------------------
    private fun setupListeners() {
        otpEditText?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, i: Int, i2: Int, i3: Int) {}
            override fun onTextChanged(s: CharSequence?, i: Int, i2: Int, i3: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // Verify once all 6 digits are entered
                if (s?.toString()?.length == 6) {
                    verifyOtp(s.toString())
                }
            }
        })

        resendButton?.setOnClickListener { requestOtp() }
    }

    // ----------------------------------------------------------
    // verifyOtp()
    //
    // Validates the entered OTP, then continues with
    // checkLoginMode().
    // ----------------------------------------------------------
    private fun verifyOtp(otp: String) {
        LoadingViewDialog.show(SSMPOSApp.getActiveContext(), R.style.Animation_Fade_In)

        val vo = OTPVO().also { it.otp = otp }

        OtpManager.instance.validateOtp(this, vo,
            object : ServiceErrorHandler.ServiceListener {
                override fun onServiceError(
                    serviceType: SSMobileCoreEnumType.ServiceType,
                    error: ReaderException
                ) {
                    // On failure only the dialog closes; no message is shown here and the field
                    // keeps the entered text.
                    LoadingViewDialog.dismiss()
                }

                override fun onServiceResult(
                    serviceType: SSMobileCoreEnumType.ServiceType,
                    responseObject: Any
                ) {
                    LoadingViewDialog.dismiss()
                    // The session is marked logged in before checkLoginMode so the next screens
                    // see a logged-in user.
                    UserSession.getInstance().setLoggedIn(true)
                    checkLoginMode()
                }
            }
        )
    }

    // ----------------------------------------------------------
    // Life cycle
    // ----------------------------------------------------------
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        super.setContentView(R.layout.activity_otp)
        setAppBarLeftButton(MPOSAppBaseActivity.AppBarLeftButton.BACK)

        // Clears the logged-in flag on entry; only a validated OTP sets it again in verifyOtp.
        UserSession.getInstance().setLoggedIn(false)
        initViews()

        setSubheaderText()

        // Dismiss keyboard on background tap
        findViewById<ConstraintLayout>(R.id.lytMainContainer).setOnTouchListener { _, _ ->
            DisplayUtils.hideKeyboard(this)
            // Returning true consumes the touch after hiding the keyboard.
            true
        }

        setupListeners()

        // The request comes last, after the views are bound, so the resend button exists when
        // requestOtp disables it.
        requestOtp()
    }

    override fun onPause() {
        // Dismisses any loading dialog so it is not left showing while another screen covers this
        // one.
        LoadingViewDialog.dismiss()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        // Re-request focus on OTP field when returning to activity
        otpEditText?.requestFocus()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Routes by the child's resultCode and ignores requestCode, so a child decides the next
        // step by the code it sets.
        navigateByResultCode(resultCode, data)
    }

    override fun onDestroy() {
        // Cancelling stops later onTick/onFinish calls from updating the button after the activity
        // is destroyed.
        resendTimer?.cancel()
        resendTimer = null
        super.onDestroy()
    }
}
