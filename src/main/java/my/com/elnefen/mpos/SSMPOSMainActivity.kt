/*
 * Entry activity that checks device integrity, takes in any third-party integration request, runs
 * attestation and then hands off to the first real screen before finishing itself. In the usual
 * flow, onCreate runs the integrity checks and then onPermissionsReady, which starts attestation
 * with this activity as the callback. When a third-party request sets the refresh flag, onCreate
 * skips that call and onResume asks for permissions instead; a result for request code 10000 then
 * starts attestation. On success, onResult posts runDeferredCheck, which calls routeToStartScreen
 * and then routeToActivity. resumeDelayMs, attestationStartTime and lastAttestationFailed carry
 * timing and failure state between these callbacks.
 */
package my.com.elnefen.mpos

import android.content.Intent
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.Toast
import app.attestation.AttestationDialogs
import app.auth.CrashReporter
import app.auth2.SessionState
import app.config2.UserSession
import app.loadingview.LoadingViewDialog
import app.navigation.ThirdPartyIntegrationManager
import app.navigation.ViewControlManager
import app.setup.AppInitializer
import app.ui.dialog.AlertDialogManager
import app.ui.dialog.AlertDialogType
import com.baiduri.tap2pay.R
import com.google.firebase.perf.FirebasePerformance
import com.google.firebase.perf.metrics.Trace
import cardreader.BaseDeviceManager
import network.ConnectivityChecker
import my.com.elnefen.SSMobileThirdPartyEngine.shared.ThirdPartyEnum
import my.com.elnefen.mpos.common.Enums
import my.com.elnefen.mpos.ui.base.AppBaseActivity
import my.com.elnefen.mpos.ui.language.LanguageSelectionActivity
import my.com.elnefen.mpos.ui.login.GetSSOTokenActivity
import my.com.elnefen.mpos.ui.login.LoginActivity
import my.com.elnefen.mpos.ui.login.RegistrationActivity
import my.com.elnefen.mpos.ui.login.WelcomeActivity
import util.DisplayUtils
import elnozo.ELNOZOService
import elnozo.ELNOZOSuggestedAction

class SSMPOSMainActivity : AppBaseActivity() {
    /**
     * If any of these four flags is true, the checks in onCreate and onResume fail and show the
     * same jailbroken-device alert as an exception thrown by the check calls.
     */
    private var isRooted: Boolean = false
    private var isDebuggable: Boolean = false
    private var isEmulatorDetected: Boolean = false
    private var isTampered: Boolean = false

    private var viewMap = mutableMapOf<Int, View>()

    /**
     * Starts true, but onCreate sets it to false before it returns, so any routing that runs after
     * onCreate passes false as Login_Prompt_Fingerprint.
     */
    private var showFingerprintPrompt = true

    // Main handler used to reschedule the check
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Set when the last attestation or connectivity check failed, and passed into the next
     * attestOnMainThread call. A null success does not count as a failure.
     */
    private var lastAttestationFailed = false
    /**
     * Kept from the latest permission result so the post-attestation pass in onResult can reuse
     * it.
     */
    private var grantResults: IntArray? = null
    private var attestationTrace: Trace? = null
    /**
     * Set when an attestation starts, and used both for the 500 ms trace threshold and to shorten
     * the routing delay in onResult.
     */
    private var attestationStartTime: Long = 0

    /**
     * Set by onStop. When onResume runs after a resume was already handled, it uses this flag to
     * decide whether attestation runs again.
     */
    private var isStopped = false
    private var isResumeHandled = false
    /**
     * Set to 3000 ms, or 1000 ms for an SSO request, on the first handled resume. It stays 0 until
     * then, so the 9990 status posted on an integrity failure before that point runs with no
     * delay.
     */
    private var resumeDelayMs = 0L
    private var isAttestationSupported: Boolean = Enums.AppFeature.BackgroundAttestation.isSupported()
    private var isAttestationEnabled: Boolean = Enums.AppFeature.BackgroundAttestation.isSupported()

    /**
     * With the refresh flag set, it clears the flag and passes control to checkRequest without
     * routing or finishing. If neither refresh nor a third-party request is pending, it sends
     * logged-in users with a non-empty ssoUserId to Welcome and everyone else to login. It routes
     * nowhere if a third-party request is pending without refresh.
     */
    private fun routeToStartScreen() {
        if (SSMPOSApp.isRefreshRequired()) {
            SSMPOSApp.updateRefreshRequired(false)

            ThirdPartyIntegrationManager.checkRequest()
        } else {
            if (SessionState.getInstance().thirdPartyRequest == null) {
                if (UserSession.getInstance().isLoggedIn) {
                    val sequence = UserSession.getInstance().ssoUserId

                    if (!sequence.isNullOrEmpty()) {
                        routeToActivity(5004)
                    } else {
                        routeToActivity(5001)
                    }
                } else {
                    routeToActivity(5001)
                }
            }
        }

        // Resetting this makes the next onResume work out resumeDelayMs again and, if needed,
        // request permissions again.
        isResumeHandled = false
    }

    /**
     * Maps the fixed activity codes to screens. An unknown code starts nothing, yet the activity
     * still finishes.
     */
    private fun routeToActivity(activityCode: Int) {
        when (activityCode) {
            5001 -> {
                // With language selection supported and no saved locale, 5001 opens language
                // selection under request code 5043 instead of login.
                if (Enums.AppFeature.LanguageSelection.isSupported() && UserSession.getInstance().locale == null) {
                    startActivityForResult(Intent(this, LanguageSelectionActivity::class.java), 5043)
                } else {
                    ViewControlManager.rootModuleType = ViewControlManager.RootModuleType.SSMPOSRootModuleTypeLogin
                    val intent = Intent(this, LoginActivity::class.java).apply {
                        putExtra("Login_Prompt_Fingerprint", showFingerprintPrompt)
                        flags = DisplayUtils.getActivityFlags()
                    }
                    startActivityForResult(intent, activityCode)
                }
            }
            5000 -> {
                startActivityForResult(Intent(this, RegistrationActivity::class.java), activityCode)
            }
            5004 -> {
                ViewControlManager.rootModuleType = ViewControlManager.RootModuleType.SSMPOSRootModuleTypeWelcome
                val intent = Intent(this, WelcomeActivity::class.java).apply {
                    // NO_HISTORY keeps Welcome off the back stack once the user leaves it.
                    flags = Intent.FLAG_ACTIVITY_NO_HISTORY
                }
                startActivityForResult(intent, activityCode)
            }
            5003 -> {
                ViewControlManager.openPaymentTab()
            }
            5008 -> {
                startActivityForResult(Intent(this, GetSSOTokenActivity::class.java), activityCode)
            }

            else -> {}
        }
        // Runs for every code, so this activity never remains under the screen it starts.
        finish()
    }

    /**
     * Repeats the integrity checks when the app returns from background. Unlike onResume, it only
     * shows the alert and never sends a third-party status.
     */
    override fun handleReturnFromBackground() {
        super.handleReturnFromBackground()

        SSMPOSApp.checkJailbreak()

        try {
            SSMPOSApp.requestQueryAllPackages()
            SSMPOSApp.checkRootStatus()
        } catch (e: Exception) {
            AlertDialogManager.show3(
                this,
                null,
                AlertDialogType.AlertDialogTypeNoAction,
                0,
                resources.getString(R.string.ALERT_JAIL_BROKEN_DEVICE),
                resources.getString(R.string.ALERT_JAIL_BROKEN_DEVICE_MSG, getString(R.string.app_name)),
                null,
                null
            )
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Services are set up only while the alert-shown flag is unset. The flag is set right
        // after, so later launches in the same process skip setup.
        if (!SSMPOSApp.isAlertShown()) {
            AppInitializer.setupServices(this)
        }
        SSMPOSApp.updateAlertShown(true)

        super.onCreate(savedInstanceState)

        SSMPOSApp.updateBackgroundLocation(false)
        SSMPOSApp.updateRefreshRequired(false)
        SSMPOSApp.updateOfflineMode(true)
        isResumeHandled = false

        // A launcher intent that reaches an activity that is not the task root means the task
        // already exists. Finishing here brings that task forward instead of stacking a second
        // start screen on it.
        if (!isTaskRoot && intent.hasCategory(Intent.CATEGORY_LAUNCHER) && intent.action != null && intent.action == Intent.ACTION_MAIN) {
            finish()
            return
        }

        // From here on, uncaught exceptions go to CrashReporter. A relaunch carrying the crash
        // extra shows the restart toast.
        Thread.setDefaultUncaughtExceptionHandler(CrashReporter(this))
        if (intent.getBooleanExtra("crash", false)) {
            Toast.makeText(this, "Whoops! Something went wrong. App has been restarted. ", Toast.LENGTH_LONG).show()
        }

        // A non-zero route code skips the integrity checks and attestation and routes at once.
        // Because routeToActivity finishes the activity, fingerprint prompting is turned off
        // first.
        if (intent.getIntExtra("Route_To_Activity_Code", 0) != 0) {
            showFingerprintPrompt = false
            routeToActivity(intent.getIntExtra("Route_To_Activity_Code", 0))
        } else {
            try {
                SSMPOSApp.requestQueryAllPackages()
                SSMPOSApp.checkRootStatus()
                // The catch also handles any exception thrown by requestQueryAllPackages or
                // checkRootStatus, so every failure shows the alert and stops onCreate.
                if (isTampered || isRooted || isDebuggable || isEmulatorDetected) {
                    throw Exception()
                }
            } catch (e: Exception) {
                AlertDialogManager.show3(
                    this,
                    null,
                    AlertDialogType.AlertDialogTypeNoAction,
                    0,
                    resources.getString(R.string.ALERT_JAIL_BROKEN_DEVICE),
                    resources.getString(R.string.ALERT_JAIL_BROKEN_DEVICE_MSG, getString(R.string.app_name)),
                    null,
                    null
                )
                return
            }

            val deviceIntegrationManager = ThirdPartyIntegrationManager
            // A processed request is expected to be stored in SessionState, which the !! relies
            // on. A caller that fails validation leaves the activity without attestation or
            // routing.
            if (deviceIntegrationManager.processRequest(this)) {
                val request = SessionState.getInstance().thirdPartyRequest!!
                if (!deviceIntegrationManager.validateCaller(request)) {
                    return
                }

                AppInitializer.logger2.info("Third Party Integration Started")

                SSMPOSApp.updateValbenoSupported(false)
                SSMPOSApp.updateBackgroundLocation(true)
                // Setting the refresh flag defers attestation to onResume's permission request. It
                // also makes routeToStartScreen pass control back to the integration manager.
                SSMPOSApp.updateRefreshRequired(true)
                SSMPOSApp.updateOfflineMode(true)
            } else {
                SSMPOSApp.updateValbenoSupported(false)
                SSMPOSApp.updateRefreshRequired(false)
            }

            SSMPOSApp.checkJailbreak()

            // Only the non-integration path starts attestation straight from onCreate.
            if (!SSMPOSApp.isRefreshRequired()) {
                onPermissionsReady()
            }
        }

        showFingerprintPrompt = false
    }

    override fun onPause() {
        super.onPause()
        // Passing 0 for both animations removes the transition when this activity is paused.
        overridePendingTransition(0,0)
    }

    /**
     * Callback for the post-attestation pass started in onResult. That pass's result is ignored.
     */
    private fun onAttestationResult(
        success: Boolean?, code: Int, message: String?, actions: List<ELNOZOSuggestedAction>?
    ) {
        // empty fun
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String?>, grantResults: IntArray) {
        this.grantResults = grantResults

        // Request code 10000 is the permission request that leads into attestation. Timing starts
        // here because onPermissionsReady is not called on this path.
        if (requestCode == 10000) {
            attestationStartTime = System.currentTimeMillis()
            attestationTrace = FirebasePerformance.getInstance().newTrace("Attestation Time")
            attestationTrace?.start()
            AttestationDialogs.attestOnMainThread(this, this, true, grantResults, false, lastAttestationFailed, isAttestationSupported, isAttestationEnabled)
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    override fun onResume() {
        super.onResume()

        // With no connectivity it returns before any checks, so isResumeHandled and isStopped keep
        // their values until a reachable resume.
        if (!ConnectivityChecker.isReachable(this)) {
            return
        }

        try {
            SSMPOSApp.requestQueryAllPackages()
            SSMPOSApp.checkRootStatus()
            if (isTampered || isRooted || isDebuggable || isEmulatorDetected) {
                throw Exception()
            }
            SSMPOSApp.checkJailbreak()
        } catch (e: Exception) {
            AlertDialogManager.show3(
                this,
                null,
                AlertDialogType.AlertDialogTypeNoAction,
                0,
                resources.getString(R.string.ALERT_JAIL_BROKEN_DEVICE),
                resources.getString(R.string.ALERT_JAIL_BROKEN_DEVICE_MSG, getString(R.string.app_name)),
                null,
                null
            )
            // For an integration caller, the failure is also reported back as status 9990 after
            // resumeDelayMs.
            if (SSMPOSApp.isRefreshRequired()) {
                mainHandler.postDelayed(object : Runnable {
                    override fun run() {
                        ThirdPartyIntegrationManager.sendStatus("9990", resources.getString(R.string.ALERT_JAIL_BROKEN_DEVICE_MSG, getString(R.string.app_name)))
                        mainHandler.removeCallbacks(this)
                    }
                }, resumeDelayMs)
            }
            return
        }

        // The first resume after creation or routing sets the delay. A later resume after onStop
        // re-runs attestation, and any other resume does nothing.
        if (!isResumeHandled) {
            // Default delay
            resumeDelayMs = 3000L

            // Special case: SSO integration
            val request = SessionState.getInstance().thirdPartyRequest
            if (request != null && request.integrationType == ThirdPartyEnum.IntegrationType.IntegrationTypeSSO) {
                resumeDelayMs = 1000L
            }

            if (SSMPOSApp.isRefreshRequired()) {
                super.initializeAppPermissions(true)
            }
        } else if (isStopped) {
            // Returning after onStop triggers the attestation again
            AppInitializer.logger2.debug("isStop = true , and trigger attestation.")
            onPermissionsReady()
        }

        isStopped = false
        isResumeHandled = true
    }

    override fun onStop() {
        super.onStop()
        isStopped = true
        // Removing every pending callback cancels a scheduled routing or status report, so a
        // stopped activity will not navigate. The next resume re-runs attestation instead.
        mainHandler.removeCallbacksAndMessages(null)
        LoadingViewDialog.dismiss()
    }

    override fun onResult(success: Boolean?, code: Int, message: String?, actions: List<ELNOZOSuggestedAction?>?) {
        super.onResult(success, code, message, actions)

        lastAttestationFailed = success == false

        LoadingViewDialog.dismiss()

        // Record the time taken
        if ((System.currentTimeMillis() - attestationStartTime) > 500) {
            attestationTrace?.putAttribute("Instance", ELNOZOService.getInstance().instanceInfo.c())
            attestationTrace?.putAttribute("Result", code.toString())
            attestationTrace?.stop()
        }

        if (success == true) {

            if (AppInitializer.configuration2.isPostAttestationEnabled) {
                if (isAttestationEnabled) {
                    AttestationDialogs.attestOnMainThread(this, { vSuccess, vCode, vMessage, vActions ->
                        onAttestationResult(vSuccess, vCode, vMessage, vActions)

                    }, true, grantResults, true, false, false, isAttestationEnabled)
                }

                // When no USB devices are attached, the same intent is broadcast as disable and
                // then enable, in that order.
                if (!BaseDeviceManager.getInstance().isPaused && BaseDeviceManager.getInstance().isSupported) {
                    val usbManager = SSMPOSApp.getActiveContext().getSystemService(USB_SERVICE) as UsbManager?
                    val availableUsbDevices: Collection<UsbDevice>? = usbManager?.deviceList?.values

                    if (availableUsbDevices!!.isEmpty()) {
                        val spocIntent = Intent()

                        //To disable SPoC
                        spocIntent.action = "com.symbol.intent.usb.SPOC_DISABLE"
                        SSMPOSApp.getActiveContext().sendBroadcast(spocIntent)

                        //To enable SPoC
                        spocIntent.action = "com.symbol.intent.usb.SPOC_ENABLE"
                        SSMPOSApp.getActiveContext().sendBroadcast(spocIntent)
                    }
                }
            }

            val heartbeatRunnable = { runDeferredCheck(this) }
            // The delay counts from attestation start: with resumeDelayMs 3000 and 1200 ms
            // elapsed, routing runs after 1800 ms. If the elapsed time is over the target, Handler
            // clamps the negative delay to zero.
            mainHandler.postDelayed(heartbeatRunnable, resumeDelayMs - (System.currentTimeMillis() - attestationStartTime))

        } else {
            if (ThirdPartyIntegrationManager.hasRequest()) {
                // The code is appended only for an empty, non-null actions list. For example,
                // "Timeout" with code 12 becomes "Timeout (12)", while null or non-empty actions
                // send the message unchanged.
                ThirdPartyIntegrationManager.sendStatus(code.toString(), if (actions != null && actions.isEmpty()) "$message ($code)" else message)
            }
        }

        attestationTrace = null
    }

    override fun onPermissionsReady() {
        attestationStartTime = System.currentTimeMillis()

        // The loading dialog is shown only when background attestation is not supported.
        if (!isAttestationSupported) {
            LoadingViewDialog.show(this, R.style.Animation_Fade_In)
        }

        val deviceIntegrationManager = ThirdPartyIntegrationManager
        if (deviceIntegrationManager.hasRequest()) {
            val connectionError = ConnectivityChecker.getConnectionError()

            // A connection error is reported to the caller instead of attesting. It is also
            // flagged as a failure for the next attempt.
            if (connectionError != null) {
                lastAttestationFailed = true
                deviceIntegrationManager.sendStatus(
                    connectionError.primaryInfo,
                    resources.getString(R.string.SERVICE_ERROR_NETWORK_NOT_AVAILABLE_MSG)
                )
            } else {
                attestationTrace = FirebasePerformance.getInstance().newTrace("Attestation Time")
                attestationTrace?.start()
                AttestationDialogs.attestOnMainThread(this, this, true, null, false, lastAttestationFailed, isAttestationSupported, isAttestationEnabled)
                // The previous failure has already been passed into the call, so clearing it here
                // means it counts for one attempt only.
                lastAttestationFailed = false
            }
        } else {
            attestationTrace = FirebasePerformance.getInstance().newTrace("Attestation Time")
            attestationTrace?.start()
            AttestationDialogs.attestOnMainThread(this, this, true, null, false, lastAttestationFailed, isAttestationSupported, isAttestationEnabled)
            lastAttestationFailed = false
        }
    }

    companion object {
        /**
         * Takes an explicit activity so the posted lambda routes the instance that received the
         * attestation result.
         */
        fun runDeferredCheck(activity: SSMPOSMainActivity) {
            activity.routeToStartScreen()
        }
    }
}
