/*
 * Handles the reply to an instant rebate service call, and the loading dialog is dismissed first
 * on both the error and the result path. An error is passed to
 * ThirdPartyIntegrationManager.sendStatus with its primaryInfo and message. A result is cast to
 * QRStartVO, and its type field decides the next step. A rebate-typed reply has its amounts copied
 * into an InstantRebateVO, which is handed back with the request ID. Any other reply is stored in
 * SessionState as the QR start and opens a QR payment screen.
 */
package app.navigation

import android.content.Intent
import error.ReaderException
import app.loadingview.LoadingViewDialog
import my.com.elnefen.SSMobileMPOSCore.common.SSMobileCoreEnumType
import my.com.elnefen.mpos.SSMPOSApp
import my.com.elnefen.mpos.common.Enums
import my.com.elnefen.mpos.model.vo.InstantRebateVO
import my.com.elnefen.mpos.model.vo.QRStartVO
import my.com.elnefen.mpos.ui.payment.qr.MMPQRPaymentActivity
import my.com.elnefen.mpos.ui.payment.qr.QRPaymentActivity
import app.auth2.ServiceErrorHandler
import app.auth2.SessionState

/**
 * Callback for handling Instant Rebate Service Response.
 */
class InstantRebateCallback : ServiceErrorHandler.ServiceListener {

    override fun onServiceError(serviceType: SSMobileCoreEnumType.ServiceType, error: ReaderException) {
        LoadingViewDialog.dismiss()
        ThirdPartyIntegrationManager.sendStatus(error.primaryInfo, error.message)
    }

    override fun onServiceResult(serviceType: SSMobileCoreEnumType.ServiceType, responseObject: Any) {
        LoadingViewDialog.dismiss()
        // The cast throws ClassCastException if the service returns anything other than a
        // QRStartVO.
        val vo = responseObject as QRStartVO
        if ("BRANELIA_INSTANT_REBATE" == vo.type) {
            val instantRebateVO = InstantRebateVO()
            instantRebateVO.amount = vo.amount
            instantRebateVO.amountNet = vo.amountNet
            instantRebateVO.amountDiscount = vo.amountDiscount
            instantRebateVO.roundingAdjustment = vo.roundingAdjustment
            // The first argument is passed as true, and the rebate values go with the reply's
            // transactionRequestID.
            ThirdPartyIntegrationManager.callInstantRebate(
                true, vo.transactionRequestID, instantRebateVO
            )
        } else {
            SessionState.getInstance().qrStart = vo
            // The MMPQR feature flag decides which of the two QR payment activities opens, and
            // both are started from the active context.
            val intent = if (Enums.AppFeature.MMPQR.isSupported) {
                Intent(SSMPOSApp.getActiveContext(), MMPQRPaymentActivity::class.java)
            } else {
                Intent(SSMPOSApp.getActiveContext(), QRPaymentActivity::class.java)
            }
            SSMPOSApp.getActiveContext().startActivity(intent)
        }
    }
}
