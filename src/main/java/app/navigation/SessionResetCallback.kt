/*
 * Handles the session reset reply. Success moves straight on to login through the Flow, and
 * failure clears the developer ID and reports the error.
 */
package app.navigation

import app.config2.UserSession
import error.ReaderException
import my.com.elnefen.SSMobileMPOSCore.common.SSMobileCoreEnumType
import my.com.elnefen.mpos.common.Enums
import app.auth2.ServiceErrorHandler
import app.setup.AppInitializer

/**
 * Callback for session reset service response.
 */
class SessionResetCallback : ServiceErrorHandler.ServiceListener {

    override fun onServiceError(serviceType: SSMobileCoreEnumType.ServiceType, error: ReaderException) {
        // For any configured application identifier other than the Zebra value, a failed reset
        // also marks the user as new.
        if (AppInitializer.configuration2.applicationIdentifier != Enums.ApplicationIdentifier.Zebra.value) {
            UserSession.getInstance().isNewUser = true
        }
        UserSession.getInstance().setDeveloperId(null)
        // Calling toString() on a null message yields the text "null".
        ThirdPartyIntegrationManager.sendStatus(error.primaryInfo, error.message.toString())
    }

    override fun onServiceResult(serviceType: SSMobileCoreEnumType.ServiceType, responseObject: Any) {
        val flow = ThirdPartyIntegrationManager.Flow
        flow.callLogin()
    }
}
