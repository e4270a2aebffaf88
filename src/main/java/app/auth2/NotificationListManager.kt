/*
 * Fetches one page of notifications. fetchNotifications copies the paging values into a
 * NotificationModelDAO, invokes the notification-list service and routes the reply to the caller's
 * ServiceListener. On failure, the error goes through the inherited handleError, is kept in
 * lastError and is sent to dispatchError. On success, the reply is wrapped in a NotificationListVO
 * and sent to dispatchResult. The instance is a lazily created singleton.
 */
package app.auth2

import android.content.Context
import app.service.ServiceCallback
import app.service.ServiceInvoker
import error.ErrorType
import error.ReaderException
import my.com.elnefen.SSMobileMPOSCore.common.SSMobileCoreEnumType.ServiceType
import my.com.elnefen.SSMobileMPOSCore.service.dao.modelDAO.NotificationModelDAO
import my.com.elnefen.mpos.model.vo.NotificationListVO
import org.junit.Assert

class NotificationListManager : ServiceErrorHandler() {

    init {
        // Once the shared instance exists, a direct second construction fails this assertion, so
        // use instance.
        Assert.assertTrue("Duplication of singleton instance", sharedInstance == null)
    }

    companion object {
        private var sharedInstance: NotificationListManager? = null

        val instance: NotificationListManager
            get() {
                // Locking on the class object keeps the null check and the creation together, so
                // concurrent first calls create one instance.
                synchronized(NotificationListManager::class.java) {
                    if (sharedInstance == null) {
                        sharedInstance = NotificationListManager()
                    }
                    return sharedInstance!!
                }
            }
    }

    fun fetchNotifications(context: Context, notificationModelVO: NotificationListVO, listener: ServiceListener) {
        this.context = context
        var dao = NotificationModelDAO()
        dao.itemsPerPage = notificationModelVO.itemsPerPage
        dao.pagingNo = notificationModelVO.pagingNo
        ServiceInvoker.invoke(
            context,
            ServiceType.ServiceTypeGetNotificationList,
            dao,
            object : ServiceCallback {
                override fun onError(serviceType: ServiceType, error: ReaderException) {
                    this@NotificationListManager.lastError = this@NotificationListManager.handleError(serviceType, error)
                    if (lastError!!.errorType === ErrorType.SSErrorTypeUnknown) {
                    }
                    this@NotificationListManager.dispatchError(serviceType, lastError!!, listener)
                }

                override fun onSuccess(serviceType: ServiceType, responseObject: Any) {
                    // The service must reply with a NotificationModelDAO; any other type throws
                    // ClassCastException here.
                    var dao = responseObject as NotificationModelDAO
                    var notificationListVO = NotificationListVO(dao)
                    this@NotificationListManager.dispatchResult(serviceType, notificationListVO, listener)
                }
            }
        )
    }
}
