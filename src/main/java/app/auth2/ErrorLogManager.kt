/*
 * Uploads the error entries collected in the user session as one batch, but only when the
 * error-log feature is supported. sendErrorLogs stores the context, puts the session list into an
 * ErrorLogDAO and invokes the error-log service with an ErrorLogCallback. The callback empties the
 * session list only after a successful send, so entries from a failed send stay for a later call.
 * A null or empty list sends no request.
 */
package app.auth2

import android.content.Context
import cardreader.BaseDeviceManager
import app.config2.UserSession
import app.service.ServiceInvoker
import app.setup.AppInitializer
import my.com.elnefen.SSMobileMPOSCore.common.SSMobileCoreEnumType.ServiceType
import my.com.elnefen.SSMobileMPOSCore.service.dao.ErrorLogDAO
import my.com.elnefen.mpos.common.Enums
import org.junit.Assert

class ErrorLogManager : ServiceErrorHandler() {

    init {
        // Once the getter has created the shared instance, any direct construction fails this
        // assertion, so obtain the manager only through instance.
        Assert.assertTrue("Duplication of singleton instance", sharedInstance == null)
    }

    companion object {
        private var sharedInstance: ErrorLogManager? = null

        val instance: ErrorLogManager
            get() {
                if (sharedInstance == null) {
                    sharedInstance = ErrorLogManager()
                }
                return sharedInstance!!
            }
    }

    fun sendErrorLogs(context: Context) {
        if (Enums.AppFeature.ErrorLog.isSupported) {
            this.context = context
            AppInitializer.logger2.info("Collecting error logs")
            var errorsl = UserSession.instance.errors
            if (errorsl != null && errorsl.size > 0) {
                var dao: ErrorLogDAO = ErrorLogDAO()
                dao.errors = errorsl
                if (BaseDeviceManager.instance.isPaused) {
                    dao.readerSerialNo = BaseDeviceManager.instance.systemVersion
                }
                ServiceInvoker.invoke(
                    context,
                    ServiceType.ServiceTypeErrorLog,
                    dao,
                    true,
                    ErrorLogCallback()
                )
            }
        }
    }
}
