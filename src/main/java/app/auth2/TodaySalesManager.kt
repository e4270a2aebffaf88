/*
 * Fetches today's sales total. fetchTodaySales invokes the today-sales service. On success, it
 * copies totalAmount into a new TodaySalesVO for the listener and also into UserSession, where the
 * value stays after the call. On failure, the error is converted by handleError, stored in
 * lastError and dispatched to the listener.
 */
package app.auth2

import android.content.Context
import app.config2.UserSession
import app.service.ServiceCallback
import app.service.ServiceInvoker
import error.ErrorType
import error.ReaderException
import my.com.elnefen.SSMobileMPOSCore.common.SSMobileCoreEnumType.ServiceType
import my.com.elnefen.SSMobileMPOSCore.service.dao.modelDAO.TodaySalesModelDAO
import my.com.elnefen.mpos.model.vo.TodaySalesVO

class TodaySalesManager : ServiceErrorHandler() {

    companion object {
        private var sharedInstance: TodaySalesManager? = null

        val instance: TodaySalesManager
            get() {
                // Locking on the class object makes the null check and the creation on the first
                // call happen as one step.
                synchronized(TodaySalesManager::class.java) {
                    if (sharedInstance == null) {
                        sharedInstance = TodaySalesManager()
                    }
                    return sharedInstance!!
                }
            }
    }


    fun fetchTodaySales(context: Context, listener: ServiceListener) {
        // The manager stores the application context, which outlives the caller's activity, while
        // the request itself uses the context as given.
        this.context = context.applicationContext
        // inProgress is set to true before the call, and that value is passed as the invoker's
        // boolean argument.
        inProgress = true
        var dao = TodaySalesModelDAO()
        ServiceInvoker.invoke(
            context,
            ServiceType.ServiceTypeTodaySales,
            dao,
            inProgress,
            object : ServiceCallback {
                override fun onError(serviceType: ServiceType, error: ReaderException) {
                    this@TodaySalesManager.lastError = this@TodaySalesManager.handleError(serviceType, error)
                    if (lastError!!.errorType === ErrorType.SSErrorTypeUnknown) {
                    }
                    this@TodaySalesManager.dispatchError(
                        serviceType,
                        lastError!!,
                        listener
                    )
                }

                override fun onSuccess(serviceType: ServiceType, responseObject: Any) {
                    var dao = responseObject as TodaySalesModelDAO
                    var vo = TodaySalesVO()
                    vo.totalAmount = dao.totalAmount
                    UserSession.instance.totalAmount = dao.totalAmount
                    this@TodaySalesManager.dispatchResult(serviceType, vo, listener)
                }
            })
    }
}
