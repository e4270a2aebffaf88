/*
 * Reacts to the location step before a QR payment. On wait, it dismisses the loading dialog, asks
 * the Flow to build the item description, and then branches on the payment session's QR mode. A
 * mode that is set and is not QRModeShow opens a QR payment activity chosen by the MMPQR feature
 * flag. A null session, a null mode or QRModeShow goes to flow.callQrPayment instead. A location
 * error dismisses the dialog and reports code 9989 with the location-denied message, formatted
 * with the app name.
 */
package app.navigation

import android.content.Intent
import com.baiduri.tap2pay.R
import error.ReaderException
import app.loadingview.LoadingViewDialog
import my.com.elnefen.SSMobileMPOSCore.common.SSMobileCoreEnumType
import my.com.elnefen.mpos.SSMPOSApp
import my.com.elnefen.mpos.common.Enums
import my.com.elnefen.mpos.ui.payment.qr.MMPQRPaymentActivity
import my.com.elnefen.mpos.ui.payment.qr.QRPaymentActivity
import app.auth2.SessionState

/**
 * Listener for QR Launch Location Callback.
 */
class QrLaunchListener : SSMPOSApp.LocationDelegate {

    override fun onLocationWait() {
        LoadingViewDialog.dismiss()
        val flow = ThirdPartyIntegrationManager.Flow
        flow.callBuildItemDescription()
        val paymentSession = SessionState.getInstance().paymentSession
        // Both checks go through safe calls, so a missing payment session counts as a null mode
        // and falls through to callQrPayment.
        if (paymentSession?.qrMode != null
            && SessionState.getInstance().paymentSession?.qrMode != SSMobileCoreEnumType.QRMode.QRModeShow
        ) {
            var intent: Intent? = null

            if (Enums.AppFeature.MMPQR.isSupported) {
                intent = Intent(SSMPOSApp.getActiveContext(), MMPQRPaymentActivity::class.java)
            } else {
                intent = Intent(SSMPOSApp.getActiveContext(), QRPaymentActivity::class.java)
            }
            SSMPOSApp.getActiveContext().startActivity(intent)
        }else{
            flow.callQrPayment()
        }
        
    }

    override fun onLocationError(error: ReaderException) {
        LoadingViewDialog.dismiss()
        val flow = ThirdPartyIntegrationManager.Flow
        flow.sendStatus("9989",
            SSMPOSApp.getActiveContext().resources.getString(
                R.string.ALERT_PERMISSION_LOCATION_DENIED_MSG,
                SSMPOSApp.getActiveContext().resources.getString(R.string.app_name)
            ))
    }
}
