/*
 * Handles the SSO token or login reply. A result takes the attestation path: clear the awaiting
 * flag, show the loading dialog, run the permission check and, on success, post
 * Flow.resumeAfterLaunch with a delay. Business errors whose primaryInfo is 14020, 14012 or 14010
 * start a token request instead of failing. Other business errors clear the saved SSO entry and
 * the logged-in state before reporting. Non-business errors are only reported.
 */
package app.navigation

import android.app.Activity
import android.content.Intent
import com.baiduri.tap2pay.R
import app.config2.UserSession
import error.ErrorType
import error.ReaderException
import app.loadingview.LoadingViewDialog
import my.com.elnefen.SSMobileMPOSCore.common.SSMobileCoreEnumType
import my.com.elnefen.SSMobileThirdPartyEngine.shared.ThirdPartyEnum
import my.com.elnefen.mpos.SSMPOSApp
import my.com.elnefen.mpos.SSMPOSMainActivity
import my.com.elnefen.mpos.common.Enums
import app.auth2.ServiceErrorHandler
import app.auth2.SessionState
import app.setup.AppInitializer
import util.DisplayUtils
import util.MainThreadRunner
import app.attestation.AttestationDialogs

/**
 * Callback for checking attestation and proceed getting SSO token/login.
 */
class TokenRequestCallback : ServiceErrorHandler.ServiceListener {

    override fun onServiceError(serviceType: SSMobileCoreEnumType.ServiceType, error: ReaderException) {
        if (error.errorType == ErrorType.SSErrorTypeBusiness
        ) {
            if (error.primaryInfo == "14020"
                || error.primaryInfo == "14012"
                || error.primaryInfo == "14010") {
                // When the configuration enables SSO token requests, the call goes straight to
                // requestSsoToken. Otherwise the pending third-party request is first switched to
                // the get-token action.
                if (AppInitializer.configuration2.isSsoTokenRequestEnabled) {
                    ThirdPartyIntegrationManager.requestSsoToken()
                } else {
                    // The !! throws if no third-party request is held in the session.
                    SessionState.getInstance().thirdPartyRequest!!.actionType =
                        ThirdPartyEnum.ActionType.ActionTypeGetToken
                    // If the token screen is supported, the main activity opens with launch flags
                    // from DisplayUtils and route code 5008 under Route_To_Activity_Code.
                    // Otherwise callGetSsoToken runs directly.
                    if (Enums.AppFeature.GetSSOTokenScreen.isSupported()) { // SSO token screen
                        val intent = Intent(
                            SSMPOSApp.getActiveContext(),
                            SSMPOSMainActivity::class.java
                        )
                        intent.flags = DisplayUtils.getLaunchFlags()
                        intent.putExtra(
                            "Route_To_Activity_Code",
                            5008
                        )
                        SSMPOSApp.getActiveContext().startActivity(intent)
                    } else {
                        ThirdPartyIntegrationManager.callGetSsoToken()
                    }
                }
            } else {
                // The SSO entry and the logged-in flag are both reset before the status is sent.
                UserSession.getInstance().saveSsoEntry(null)
                UserSession.getInstance().setLoggedIn(false)
                ThirdPartyIntegrationManager.sendStatus(error.primaryInfo, error.message.toString())
            }
        } else {
            ThirdPartyIntegrationManager.sendStatus(error.primaryInfo, error.message.toString())
        }
    }

    override fun onServiceResult(serviceType: SSMobileCoreEnumType.ServiceType, responseObject: Any) {
        ThirdPartyIntegrationManager.isAwaitingResult = false
        // The cast throws if the active context is not an Activity.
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
                // Offline payment actions wait 1000 ms and everything else waits 0 ms. The !!
                // throws when no action type is set.
                val delay = if (flow.isPaymentAction(
                        SessionState.getInstance().thirdPartyRequest?.actionType!!)
                    && UserSession.getInstance().isOfflineMode) 1000L else 0L
                MainThreadRunner.postDelayed(Runnable { proceed() }, delay)
            } else {
                // The code is added to the message only for a non-null, empty errors list; with
                // any other list, the message is sent as it is.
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
