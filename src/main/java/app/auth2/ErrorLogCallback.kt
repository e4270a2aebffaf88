/*
 * Handles the error-log upload reply: success replaces the session's error list with a new empty
 * one, and failure leaves the list untouched.
 */
package app.auth2

import app.config2.UserSession
import app.service.ServiceCallback
import error.ReaderException
import my.com.elnefen.SSMobileMPOSCore.common.SSMobileCoreEnumType.ServiceType

class ErrorLogCallback : ServiceCallback {

    override fun onError(type: ServiceType?, error: ReaderException?) {

    }
    override fun onSuccess(serviceType: ServiceType, responseObject: Any) {
        UserSession.instance.errors = ArrayList()
    }
}
