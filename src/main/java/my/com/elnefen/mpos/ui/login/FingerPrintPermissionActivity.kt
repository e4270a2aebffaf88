/*
 * Asks the user whether to turn on fingerprint login, and back navigation does nothing here. Allow
 * first runs FingerprintChecker.enroll, then opens either the system biometric prompt
 * (BiometricAuthHelper) or the in-app FingerprintPopup, and a success from either ends in
 * setTouchIdPermission(true); Skip calls setTouchIdPermission(false). setTouchIdPermission records
 * the choice in the UserSession singleton and on this activity's intent, shows the loading view
 * and starts AttestationDialogs.checkPermissions. Permission results with code 10000 re-enter that
 * check, and onResult dismisses the loading view and on success picks the next screen through
 * navigateForResult.
 */
package my.com.elnefen.mpos.ui.login

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import app.attestation.AttestationDialogs
import app.auth.BiometricAuthHelper
import app.auth2.SessionState
import app.config2.UserSession
import app.loadingview.LoadingViewDialog
import app.navigation.ViewControlManager
import app.pin.FingerprintPopup
import app.setup.AppInitializer
import app.ui.dialog.AlertDialogManager
import app.ui.dialog.AlertDialogType
import com.baiduri.tap2pay.R
import error.ReaderException
import app.device.FingerprintChecker
import my.com.elnefen.mpos.SSMPOSApp
import my.com.elnefen.mpos.common.Enums
import my.com.elnefen.mpos.ui.acknowledgement.SuccessfulScreenActivity
import my.com.elnefen.mpos.ui.base.MPOSAppBaseActivity
import elnozo.ELNOZOSuggestedAction

/**
 * Implementing AuthCallback lets BiometricAuthHelper report back through onSuccess, onError and
 * onFailure below.
 */
class FingerPrintPermissionActivity : MPOSAppBaseActivity(), BiometricAuthHelper.AuthCallback {

    /**
     * Set only on the popup path, so it stays null when the system biometric prompt is used
     * instead.
     */
    private var fingerPrintFragment: FingerprintPopup? = null
    private var mainLayout: View? = null
    private var allowPermissionButton: Button? = null
    private var skipPermissionButton: Button? = null
    private var subtitleView: TextView? = null
    private var bottomReminderView: TextView? = null
    private var titleView: TextView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.setContentView(R.layout.activity_finger_print_permission)

        this.setAppBarLeftButton(MPOSAppBaseActivity.AppBarLeftButton.HIDE)

        this.bindViews()
        this.setClickListeners()

        this.showSubtitle()
    }

    override fun onPause() {
        // Only a popup that is currently visible is dismissed on pause; a null field or hidden
        // popup is left alone.
        this.fingerPrintFragment?.let {
            if (it.isVisible) {
                it.dismiss()
            }
        }
        super.onPause()
    }

    override fun onBackPressed() {
        // Back navigation is disabled on this screen
    }

    private fun bindViews() {
        mainLayout = findViewById(R.id.main_layout_fingerprint)
        subtitleView = findViewById(R.id.lblTouchIDSubtitle)
        titleView = findViewById(R.id.lblTouchIDTitle)
        allowPermissionButton = findViewById(R.id.btnAllowPermission)
        skipPermissionButton = findViewById(R.id.btnSkipPermission)
        bottomReminderView = findViewById(R.id.lblBottomReminder)
    }

    private fun setClickListeners() {
        allowPermissionButton?.setOnClickListener {
            this.startFingerprintEnrollment()
        }

        skipPermissionButton?.setOnClickListener {
            this.skipFingerprintPermission()
        }
    }

    private fun showSubtitle() {
        subtitleView?.text = getString(
            R.string.TOUCH_ID_PERMISSION_SUBHEADER_TITLE,
            getString(R.string.app_name)
        )
    }

    private fun startFingerprintEnrollment() {
        // enroll throws ReaderException before any prompt is shown, so no prompt opens on a failed
        // check.
        try {
            FingerprintChecker.enroll(this)

            // The feature flag picks the system prompt or the in-app popup, and both lead to
            // grantTouchIdPermission when they succeed.
            if (Enums.AppFeature.DefaultFingerprint.isSupported) {
                BiometricAuthHelper(this, this).authenticate()
            } else {
                this.showFingerprintPopup()
            }
        } catch (e: ReaderException) {
            // The exception's primaryInfo is logged and also appended in parentheses to the
            // failed-to-initialize message, and the alert uses the app's active context.
            AppInitializer.logger2.info("performFingerprintEnrollment error :: ${e.primaryInfo}")
            AlertDialogManager.show3(
                SSMPOSApp.getActiveContext(), null,
                AlertDialogType.AlertDialogTypeNoAction, 0,
                this.resources.getString(R.string.app_name),
                getString(R.string.FINGER_PRINT_POPUP_ERROR_FAILED_TO_INITIALIZE) + "(" + e.primaryInfo + ")",
                this.resources.getString(R.string.ALERT_BTN_OK), null
            )
        }
    }

    private fun skipFingerprintPermission() {
        // Errors raised while skipping are ignored
        try {
            // Passing false still runs the attestation check, so skipping reaches the same
            // onResult navigation as granting.
            this.setTouchIdPermission(false)
        } catch (e: ReaderException) {
        }
    }

    private fun showFingerprintPopup() {
        this.fingerPrintFragment = FingerprintPopup().apply {
            setPopUpType(FingerprintPopup.PopUpType.FingerPrintPopUpTypeLogin)

            setCallback(object : FingerprintPopup.Callback {
                override fun onCancel() {
                }

                override fun onDismissed(fingerPrintPopUpType: FingerprintPopup.PopUpType) {
                    // Dismissal of the popup is treated as consent and grants the permission.
                    this@FingerPrintPermissionActivity.grantTouchIdPermission()
                }

                override fun onAuthResult(
                    fingerPrintPopUpType: FingerprintPopup.PopUpType,
                    result: Boolean,
                    exception: ReaderException?
                ) {
                    // The result flag is not read here; only the exception decides which message
                    // showEnrollmentError shows.
                    this@FingerPrintPermissionActivity.showEnrollmentError(exception)
                }
            })

            show(this@FingerPrintPermissionActivity.supportFragmentManager, "FingerPrintFragment")
        }
    }

    override fun onResult(
        success: Boolean?,
        requestId: Int,
        message: String?,
        suggestedActions: List<ELNOZOSuggestedAction?>?,
    ) {
        LoadingViewDialog.dismiss()
        // Comparing with true handles the nullable Boolean: null or false only dismisses the
        // loading view and stays on this screen.
        if (true == success) {
            if (UserSession.getInstance().isLoggedIn()) {
                // A logged-in user with loginMode 10 or 98 and ActivationComplete supported goes
                // to the success screen (5005). A logged-in user with mode 98 but the feature off
                // goes to the payment tab (5003).
                if ((SessionState.getInstance().loginInfo?.loginMode == 10 ||
                            SessionState.getInstance().loginInfo?.loginMode == 98) &&
                    Enums.LayoutFeature.ActivationComplete.isSupported
                ) {
                    this.navigateForResult(5005)
                } else {
                    this.navigateForResult(5003)
                }
            } else if (SessionState.getInstance().loginInfo?.loginMode == 10) {
                this.navigateForResult(5005)
            } else {
                this.navigateForResult(5003)
            }
        }
    }

    private fun grantTouchIdPermission() {
        this.setTouchIdPermission(true)
    }
    override fun onSuccess() {
        this.grantTouchIdPermission()
    }

    override fun onError() {
        // Clears the flag without navigating, so the user remains on this screen and can choose
        // again.
        UserSession.getInstance().isFingerprintEnabled = false
    }

    override fun onFailure() {
    }

    /**
     * Always clears the fingerprint flag first. A toast follows only when primaryInfo matches 9957
     * or 9956, compared ignoring case; any other value or a null exception shows nothing.
     */
    private fun showEnrollmentError(exception: ReaderException?) {
        UserSession.getInstance().isFingerprintEnabled = false
        exception?.let {
            when {
                it.primaryInfo.equals(
                    "9957",
                    ignoreCase = true
                ) -> Toast.makeText(
                    this,
                    this.getString(R.string.FINGER_PRINT_POPUP_ERROR_LOCK_SCREEN_NOT_SETUP),
                    Toast.LENGTH_LONG
                ).show()

                it.primaryInfo.equals(
                    "9956",
                    ignoreCase = true
                ) -> Toast.makeText(
                    this,
                    this.getString(R.string.FINGER_PRINT_POPUP_ERROR_FINGERPRINT_NOT_ENROLLED),
                    Toast.LENGTH_LONG
                ).show()
            }
        }
    }

    /**
     * The choice is stored both in the session singleton and as the Touch_Id_Permission_Given
     * extra on this activity's own intent before the check starts.
     */
    private fun setTouchIdPermission(isSelected: Boolean) {
        UserSession.getInstance().isFingerprintEnabled = isSelected
        this.intent.putExtra("Touch_Id_Permission_Given", isSelected)

        // This loading view stays up until onResult dismisses it.
        LoadingViewDialog.show(this, R.style.Animation_Fade_In)
        // The first check passes null grant results; onRequestPermissionsResult later supplies the
        // real array.
        AttestationDialogs.checkPermissions(this, this, null)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String?>,
        grantResults: IntArray
    ) {
        // Only request code 10000 is routed back into the attestation check, with the loading view
        // shown again; every other code goes to the base class.
        if (requestCode == 10000) {
            LoadingViewDialog.show(this, R.style.Animation_Fade_In)
            AttestationDialogs.checkPermissions(this, this, grantResults)
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    /**
     * 5003 opens the payment tab without finishing this activity. 5005 starts the Register success
     * screen for a result. Any other code does nothing.
     */
    fun navigateForResult(requestCode: Int) {
        when (requestCode) {
            5003 -> ViewControlManager.openPaymentTab()

            5005 -> {
                val intent = Intent(this@FingerPrintPermissionActivity, SuccessfulScreenActivity::class.java)
                intent.putExtra("Successful_Screen_Type", SuccessfulScreenActivity.SuccessfulScreenType.Register)
                this.startActivityForResult(intent, requestCode)
            }
        }
    }
}
