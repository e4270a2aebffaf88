package app.auth2

import android.content.Context
import app.config2.ErrorCodes
import app.config2.UserSession
import error.ReaderException
import my.com.elnefen.SSMobileMPOSCore.common.SSMobileCoreEnumType.ServiceType
import util.MainThreadRunner

/**
 * Base of the services that the screens call (AuthService and the managers): keeps the context
 * and the last error of the latest call, and hands results and errors to the screen's listener.
 */
abstract class ServiceErrorHandler {

    /** The screen side of a service call. */
    interface ServiceListener {
        fun onServiceResult(serviceType: ServiceType, result: Any)

        fun onServiceError(serviceType: ServiceType, error: ReaderException)
    }

    var context: Context? = null

    var lastError: ReaderException? = null

    /** Set when a call of this service is started. */
    var inProgress = false

    /**
     * Gives the error to report. A session that the server rejected or that failed its check
     * (5020, 9999) ends the local login.
     */
    fun handleError(serviceType: ServiceType, error: ReaderException): ReaderException {
        val code = error.primaryInfo
        if (code == ErrorCodes.codeServerReject.toString() || code == ErrorCodes.codeSessionInvalid.toString()) {
            UserSession.getInstance().setLoggedIn(false)
        }
        return error
    }

    // The core answers on its worker thread; the screens' listeners touch their views, so they
    // are called on the main thread.
    fun dispatchError(serviceType: ServiceType, error: ReaderException, listener: ServiceListener) {
        MainThreadRunner.runOnMainThread { listener.onServiceError(serviceType, error) }
    }

    fun dispatchResult(serviceType: ServiceType, result: Any, listener: ServiceListener) {
        MainThreadRunner.runOnMainThread { listener.onServiceResult(serviceType, result) }
    }
}
