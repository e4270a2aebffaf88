/*
 * Handles the result of a logout service call: on success the shop logo moves into the merchant
 * logo slot and is then cleared; on success or error the loading dialog is dismissed.
 */
package my.com.elnefen.mpos.ui.login

import app.config2.UserSession
import error.ReaderException
import app.loadingview.LoadingViewDialog
import my.com.elnefen.SSMobileMPOSCore.common.SSMobileCoreEnumType.ServiceType
import app.auth2.ServiceErrorHandler

class LogoutCallback : ServiceErrorHandler.ServiceListener {
    override fun onServiceResult(serviceType: ServiceType, responseObject: Any) {
        UserSession.instance.merchantLogo = UserSession.instance.shopLogo
        UserSession.instance.shopLogo = null
        LoadingViewDialog.dismiss()
    }

    override fun onServiceError(serviceType: ServiceType, error: ReaderException) {
        LoadingViewDialog.dismiss()
    }
}
