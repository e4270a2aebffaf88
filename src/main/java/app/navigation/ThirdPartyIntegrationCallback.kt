/*
 * Runs after a successful third-party integration reply. It clears the awaiting-result flag, shows
 * a loading dialog on the active Activity and runs the attestation permission check, whose
 * callback goes to handleResult. A passing check resumes the launch through
 * Flow.resumeAfterLaunch, posted on the main thread. A failing check reports its code and message
 * through sendStatus. A service error instead clears the developer ID and reports the error.
 */
package app.navigation

import android.app.Activity
import com.baiduri.tap2pay.R
import app.config2.UserSession
import error.ReaderException
import app.loadingview.LoadingViewDialog
import my.com.elnefen.SSMobileMPOSCore.common.SSMobileCoreEnumType
import my.com.elnefen.mpos.SSMPOSApp
import app.auth2.ServiceErrorHandler
import app.auth2.SessionState
import util.MainThreadRunner
import app.attestation.AttestationDialogs

/**
 * Callback that runs the attestation check after a successful service response.
 */
class ThirdPartyIntegrationCallback : ServiceErrorHandler.ServiceListener {

    override fun onServiceError(serviceType: SSMobileCoreEnumType.ServiceType, error: ReaderException) {
        UserSession.getInstance().setDeveloperId(null)
        ThirdPartyIntegrationManager.sendStatus(error.primaryInfo, error.message.toString())
    }

    override fun onServiceResult(serviceType: SSMobileCoreEnumType.ServiceType, responseObject: Any) {
        ThirdPartyIntegrationManager.isAwaitingResult = false
        // The cast assumes the active context is an Activity, so any other Context throws here.
        val context = SSMPOSApp.getActiveContext() as Activity
        LoadingViewDialog.show(context, R.style.Animation_Fade_In)
        AttestationDialogs.checkPermissions(
            context,
            { success, code, message, errors ->
                handleResult(success, code, message, errors)
            },
            null
        )
    }

    companion object {
        private fun handleResult(success: Boolean?, code: Int, message: String?, errors: List<*>?) {
            if (success == true) {
                val flow = ThirdPartyIntegrationManager.Flow
                // A payment action in offline mode waits 1000 ms before proceeding, and every
                // other case waits 0 ms. The !! throws if the session holds no third-party request
                // or action type.
                val delay = if (flow.isPaymentAction(
                        SessionState.getInstance().thirdPartyRequest?.actionType!!)
                    && UserSession.getInstance().isOfflineMode) 1000L else 0L
                MainThreadRunner.postDelayed(Runnable { proceed() }, delay)
            } else {
                // The code is appended only when the errors list is present and empty; for
                // example, message "Denied" with code 3 becomes "Denied (3)".
                val errorMessage = if (errors?.isEmpty() == true) "$message ($code)" else message
                ThirdPartyIntegrationManager.sendStatus(code.toString(), errorMessage)
            }
        }

        private fun proceed() {
            val flow = ThirdPartyIntegrationManager.Flow
            flow.resumeAfterLaunch()
        }
    }
}
