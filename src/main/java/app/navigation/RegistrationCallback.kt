/*
 * Handles the registration service reply. A result records in UserSession whether the user is new
 * and then calls login. Business or application errors report the error's primaryInfo together
 * with the localized registration-failed message instead of the server message.
 */
package app.navigation

import com.baiduri.tap2pay.R
import app.config2.UserSession
import error.ErrorType
import error.ReaderException
import my.com.elnefen.SSMobileMPOSCore.common.SSMobileCoreEnumType
import my.com.elnefen.mpos.SSMPOSApp
import my.com.elnefen.mpos.model.vo.RegistrationVO
import app.auth2.ServiceErrorHandler

/**
 * Callback handler for Registration.
 */
class RegistrationCallback : ServiceErrorHandler.ServiceListener {

    override fun onServiceError(serviceType: SSMobileCoreEnumType.ServiceType, error: ReaderException) {
        // Any other error type produces no status report and no login call.
        if (error.errorType == ErrorType.SSErrorTypeBusiness
            || error.errorType == ErrorType.SSErrorTypeApplication) {
            ThirdPartyIntegrationManager.sendStatus(
                error.primaryInfo,
                SSMPOSApp.getActiveContext().getString(R.string.ALERT_REGISTER_FAIL_MSG)
            )
        }
    }

    override fun onServiceResult(serviceType: SSMobileCoreEnumType.ServiceType, responseObject: Any) {
        val vo = responseObject as RegistrationVO
        UserSession.getInstance().isNewUser = vo.isNewUser
        ThirdPartyIntegrationManager.callLogin()
    }
}
