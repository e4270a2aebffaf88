/*
 * Handles the QR start service reply. Only business-type errors are reported through sendStatus,
 * while the loading dialog is dismissed on every error. A result is cast to QRStartVO and saved as
 * the session's QR start. A QR payment activity is then launched, either the MMPQR or the plain
 * one, chosen by the feature flag.
 */
package app.navigation

import android.content.Intent
import error.ErrorType
import error.ReaderException
import app.loadingview.LoadingViewDialog
import my.com.elnefen.SSMobileMPOSCore.common.SSMobileCoreEnumType
import my.com.elnefen.mpos.SSMPOSApp
import my.com.elnefen.mpos.common.Enums
import my.com.elnefen.mpos.model.vo.QRStartVO
import my.com.elnefen.mpos.ui.payment.qr.MMPQRPaymentActivity
import my.com.elnefen.mpos.ui.payment.qr.QRPaymentActivity
import app.auth2.ServiceErrorHandler
import app.auth2.SessionState

/**
 * Callback for handling QR Start Service Response.
 */
class QrStartCallback : ServiceErrorHandler.ServiceListener {

    override fun onServiceError(serviceType: SSMobileCoreEnumType.ServiceType, error: ReaderException) {
        // Errors of any other type are not reported to the caller; only the dialog is closed.
        if (error.errorType == ErrorType.SSErrorTypeBusiness) {
            ThirdPartyIntegrationManager.sendStatus(error.primaryInfo, error.message)
        }
        LoadingViewDialog.dismiss()
    }

    override fun onServiceResult(serviceType: SSMobileCoreEnumType.ServiceType, responseObject: Any) {
        // The value is saved before startActivity runs, and a response of any other type throws
        // ClassCastException here.
        SessionState.getInstance().qrStart = responseObject as QRStartVO
        var intent: Intent? = null
        if (Enums.AppFeature.MMPQR.isSupported) {
            intent = Intent(SSMPOSApp.getActiveContext(), MMPQRPaymentActivity::class.java)
        } else {
            intent = Intent(SSMPOSApp.getActiveContext(), QRPaymentActivity::class.java)
        }
        SSMPOSApp.getActiveContext().startActivity(intent)
    }
}
