package app.navigation

import app.auth2.ServiceErrorHandler
import app.auth2.SessionState
import app.loadingview.LoadingViewDialog
import error.ReaderException
import my.com.elnefen.SSMobileMPOSCore.common.SSMobileCoreEnumType
import my.com.elnefen.SSMobileMPOSCore.common.SSMobileCoreEnumType.MoreOptionType
import my.com.elnefen.mpos.model.vo.QRInquiryVO

/**
 * Callback for the QR inquiry of a third-party QR check-status or QR refund request.
 */
class QrInquiryCallback(
    private val qrString: String?,
    private val qrResult: String?
) : ServiceErrorHandler.ServiceListener {

    override fun onServiceError(serviceType: SSMobileCoreEnumType.ServiceType, error: ReaderException) {
        LoadingViewDialog.dismiss()
        ThirdPartyIntegrationManager.sendStatus(error.primaryInfo, error.message.toString())
    }

    /**
     * The inquired transaction and its approval are kept in the session. A refund whose
     * transaction was found (any code but 303) goes on in the app; a check status, or a refund
     * with nothing found, returns the approval's status to the caller.
     */
    override fun onServiceResult(serviceType: SSMobileCoreEnumType.ServiceType, responseObject: Any) {
        LoadingViewDialog.dismiss()
        val qrInquiry = responseObject as QRInquiryVO
        val session = SessionState.getInstance()
        session.transactionDetail = qrInquiry.transactionDetail
        session.applicationResult = qrInquiry.approval
        if (session.paymentSession?.moreOptionType == MoreOptionType.QRRefund
            && qrInquiry.approval != null && qrInquiry.approval?.status?.code != 303
        ) {
            ThirdPartyIntegrationManager.launchActivityForCode(5003)
        } else {
            ThirdPartyIntegrationManager.buildResponse()
        }
    }
}
