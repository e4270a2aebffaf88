/*
 * Asks the user after login whether to grant app access, with allow and skip buttons and back
 * navigation disabled. Allow goes through the base class's initializeAppPermissions, and
 * onPermissionsReady then uses a Play services check to save access as allowed or denied. Skip and
 * both permission outcomes meet in savePermissionAndNavigate. It stores the choice and opens
 * fingerprint setup, an activation-complete screen for login mode 10, or the payment tab. Any
 * result reported through onResult leads to the payment tab.
 */
package my.com.elnefen.mpos.ui.login

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import mpos.model.AppConfig
import app.auth2.SessionState
import com.baiduri.tap2pay.R
import app.config2.UserSession
import util.ConnectivityChecker
import app.device.FingerprintChecker
import error.ReaderException
import my.com.elnefen.mpos.common.Enums
import my.com.elnefen.mpos.ui.acknowledgement.SuccessfulScreenActivity
import my.com.elnefen.mpos.ui.base.MPOSAppBaseActivity
import app.navigation.ViewControlManager
import app.setup.AppInitializer
import elnozo.ELNOZOSuggestedAction

class PermissionAccessActivity : MPOSAppBaseActivity() {

    private var permissionState: Int = AppConfig.getInstance().getPermissionState()
    private var allowAccessButton: Button? = null
    private var skipAccessButton: Button? = null
    private var subtitleView: TextView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_permission_access)
        setAppBarLeftButton(MPOSAppBaseActivity.AppBarLeftButton.HIDE)

        // Clearing the first-time flag on open means OTPActivity's first-time branch will not
        // route here again.
        UserSession.getInstance().setFirstTimeLogin(false)
        initViews()
        setupListeners()
        setSubtitle()
    }

    // Back navigation is disabled on this screen
    override fun onBackPressed() {}

    override fun onDestroy() {
        // An IllegalStateException thrown during the base teardown is swallowed so closing the
        // screen does not crash.
        try {
            super.onDestroy()
        } catch (e: IllegalStateException) {
            // Ignored on teardown
        }
    }

    override fun onResult(
        success: Boolean?,
        resultCode: Int,
        message: String?,
        suggestedActions: List<ELNOZOSuggestedAction?>?
    ) {
        // Whatever the reported outcome, the user goes on to the payment tab.
        navigateByResultCode(5003)
    }

    private fun onAllow() {
        // The base class reports back through onPermissionsReady, which then saves the choice.
        super.initializeAppPermissions(true)
    }

    private fun onSkip() {
        savePermissionAndNavigate(false)
    }

    // ----------------------------------------------------------
    // initViews()
    // ----------------------------------------------------------
    private fun initViews() {
        allowAccessButton = findViewById(R.id.btnAllowAccess)
        skipAccessButton  = findViewById(R.id.btnSkipAccess)
        subtitleView      = findViewById(R.id.lblSubtitlePermissionAccess)
    }

    private fun setSubtitle() {
        subtitleView?.text = getString(R.string.PERMISSION_ACCESS_SUBHEADER_TITLE, getString(R.string.app_name))
    }

    // ----------------------------------------------------------
    // canUseFingerprint()
    // ----------------------------------------------------------
    fun canUseFingerprint(): Boolean {
        return try {
            !UserSession.getInstance().isFingerprintEnabled() &&
                    FingerprintChecker.isAvailable(this)
        } catch (e: ReaderException) {
            false
        }
    }

    // ----------------------------------------------------------
    // navigateByResultCode()
    // ----------------------------------------------------------
    private fun navigateByResultCode(resultCode: Int) {
        when (resultCode) {
            5003 -> {
                ViewControlManager.openPaymentTab()
            }

            5005 -> {
                val intent = Intent(this, SuccessfulScreenActivity::class.java)
                intent.putExtra(
                    "Successful_Screen_Type",
                    SuccessfulScreenActivity.SuccessfulScreenType.Register
                )
                startActivityForResult(intent, resultCode)
            }

            5029 -> {
                startActivityForResult(Intent(this, FingerPrintPermissionActivity::class.java), resultCode)
            }
        }
    }

    // ----------------------------------------------------------
    // savePermissionAndNavigate()
    // ----------------------------------------------------------
    private fun savePermissionAndNavigate(isAllowed: Boolean) {
        try {
            UserSession.getInstance().setAccessPrompted(isAllowed)
            // The flag is written onto this activity's own launching intent, not set as a result.
            intent.putExtra("Permission_Access_Is_Allowed", isAllowed)

            // Fingerprint setup takes priority. For example, a mode-10 user with fingerprint
            // available sees fingerprint setup, not the activation-complete screen.
            if (canUseFingerprint() && Enums.AppFeature.Fingerprint.isSupported()) {
                navigateByResultCode(5029)
            } else if (SessionState.getInstance().loginInfo?.loginMode == 10 &&
                Enums.LayoutFeature.ActivationComplete.isSupported()
            ) {
                navigateByResultCode(5005)
            } else {
                // Result 5003 is the fallback when neither fingerprint setup nor the mode-10
                // activation screen applies.
                navigateByResultCode(5003)
            }
        } catch (e: ReaderException) {
            // Ignored
        }
    }

    // ----------------------------------------------------------
    // setupListeners()
    // ----------------------------------------------------------
    private fun setupListeners() {
        allowAccessButton?.setOnClickListener {
            onAllow()
        }

        skipAccessButton?.setOnClickListener {
            onSkip()
        }
    }

    override fun onPermissionsReady() {
        // When the check returns false, access is saved as allowed. The lambda, logged as the Play
        // services prompt's cancel, saves it as denied instead.
        if (!ConnectivityChecker.showPlayServicesErrorIfNeeded(this, true) {
                AppInitializer.logger2.info("makeGooglePlayServicesAvailable - onCancel")
                savePermissionAndNavigate(false)
            }) {
            savePermissionAndNavigate(true)
        }
    }

}
