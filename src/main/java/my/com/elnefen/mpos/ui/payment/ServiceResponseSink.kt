/*
 * A service listener that reacts only to success. Any successful result, whatever its type, clears
 * the coupon held in session state, and errors are ignored.
 */
package my.com.elnefen.mpos.ui.payment

import app.auth2.ServiceErrorHandler
import app.auth2.SessionState
import error.ReaderException
import my.com.elnefen.SSMobileMPOSCore.common.SSMobileCoreEnumType.ServiceType

class ServiceResponseSink : ServiceErrorHandler.ServiceListener {
    override fun onServiceResult(serviceType: ServiceType, responseObject: Any) {
        SessionState.getInstance().braneliaCoupon = null
    }

    override fun onServiceError(
        serviceType: ServiceType,
        error: ReaderException
    ) {
    }
}
