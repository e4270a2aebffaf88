/*
 * Handles the outcome of a location request for the payment screen. A shared boolean holder, owned
 * by the caller, makes sure the payment flow is started only once. On success it starts
 * authentication or the fallback flow. On error it reports to a waiting third-party request or
 * shows an alert, but only while nothing has been started yet.
 */
package my.com.elnefen.mpos.ui.payment

import app.ui.dialog.AlertDialogManager
import app.ui.dialog.AlertDialogType
import com.baiduri.tap2pay.R
import error.ReaderException
import kotlin.jvm.internal.Ref
import app.loadingview.LoadingViewDialog
import my.com.elnefen.mpos.SSMPOSApp
import app.navigation.ThirdPartyIntegrationManager

class LocationResultListener(private val sent: Ref.BooleanRef, private val host: PaymentMainActivity) :
    SSMPOSApp.LocationDelegate {
    /**
     * Success path: the loading dialog is dismissed first, and the reader's readiness decides
     * which flow starts.
     */
    override fun onLocationWait() {
        LoadingViewDialog.dismiss()
        if (host.isReaderReady()) {
            host.updateProcessing(false)
            // The flag is set before the call, so a repeated callback cannot start authentication
            // a second time.
            if (!sent.element) {
                sent.element = true
                host.startAuthentication()
            }
        } else {
            if (!sent.element) {
                sent.element = true
                host.startFallbackFlow()
            }
        }
    }

    override fun onLocationError(error: ReaderException) {
        LoadingViewDialog.dismiss()
        // Once a flow has started, later location errors are dropped silently.
        if (sent.element) return

        // A pending third-party request takes priority: it gets the status code and the localized
        // permission-denied message, and no dialog is shown.
        if (ThirdPartyIntegrationManager.hasRequest())
            ThirdPartyIntegrationManager.sendStatus(
                "9989",
                SSMPOSApp.getActiveContext().resources.getString(
                    R.string.ALERT_PERMISSION_LOCATION_DENIED_MSG,
                    host.getString(R.string.app_name)
                )
            )
        else if (SSMPOSApp.getActiveContext() is PaymentMainActivity && error.primaryInfo != "9954") {
            // The alert appears only when the payment screen is in front and the error code
            // differs from "9954"; it has no action beyond the OK button.
            AlertDialogManager.show3(
                SSMPOSApp.getActiveContext(),
                null,
                AlertDialogType.AlertDialogTypeNoAction,
                0,
                host.getString(R.string.app_name),
                error.message,
                host.resources.getString(R.string.ALERT_BTN_OK),
                null
            )
        }
    }
}
