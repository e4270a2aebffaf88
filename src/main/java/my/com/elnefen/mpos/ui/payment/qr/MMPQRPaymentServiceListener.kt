package my.com.elnefen.mpos.ui.payment.qr

import app.auth2.ServiceErrorHandler
import app.auth2.SessionState
import error.ReaderException
import my.com.elnefen.SSMobileMPOSCore.common.SSMobileCoreEnumType.ServiceType

class MMPQRPaymentServiceListener : ServiceErrorHandler.ServiceListener {

    override fun onServiceResult(
        serviceType: ServiceType,
        responseObject: Any
    ) {
        // Any service result clears the stored Branelia coupon, whatever the service type; errors
        // leave it in place.
        SessionState.getInstance().braneliaCoupon = null
    }

    override fun onServiceError(
        serviceType: ServiceType,
        error: ReaderException
    ) {
    }

}
