/*
 * Sends a receipt request built from a SendReceiptVO. sendReceipt copies the VO's contact,
 * transaction and SMS app fields into a SendReceiptDAO and invokes the send-receipt service. The
 * reply is cast back to SendReceiptDAO, wrapped in a new SendReceiptVO and dispatched to the
 * listener. Failures go through handleError into lastError and then to dispatchError.
 */
package app.auth2

import android.content.Context
import app.service.ServiceCallback
import app.service.ServiceInvoker
import error.ErrorType
import error.ReaderException
import my.com.elnefen.SSMobileMPOSCore.common.SSMobileCoreEnumType.ServiceType
import my.com.elnefen.SSMobileMPOSCore.service.dao.modelDAO.SendReceiptDAO
import my.com.elnefen.mpos.model.vo.SendReceiptVO
import org.junit.Assert

class SendReceiptManager : ServiceErrorHandler() {

    init {
        // A direct construction after the singleton exists fails this assertion.
        Assert.assertTrue("Duplication of singleton instance", sharedInstance == null)
    }

    companion object {
        private var sharedInstance: SendReceiptManager? = null

        val instance: SendReceiptManager
            get() {
                // The class-level lock makes concurrent first calls still produce a single
                // instance.
                synchronized(SendReceiptManager::class.java) {
                    if (sharedInstance == null) {
                        sharedInstance = SendReceiptManager()
                    }
                    return sharedInstance!!
                }
            }
    }

    fun sendReceipt(context: Context, sendReceiptVO: SendReceiptVO, listener: ServiceListener) {
        this.context = context
        var dao = SendReceiptDAO()
        dao.mobileNo = sendReceiptVO.mobileNo
        dao.email = sendReceiptVO.email
        dao.transactionID = sendReceiptVO.transactionID
        dao.transactionRequestID = sendReceiptVO.transactionRequestID
        dao.isPaymentProcessReceipt = sendReceiptVO.isPaymentProcessReceipt
        // The DAO's loginLink field is filled from the VO's couponLink.
        dao.loginLink = sendReceiptVO.couponLink
        dao.smsAppId = sendReceiptVO.smsAppId
        dao.smsAppPassword = sendReceiptVO.smsAppPassword
        ServiceInvoker.invoke(
            context,
            ServiceType.ServiceTypeSendReceipt,
            dao,
            object : ServiceCallback {
                override fun onError(serviceType: ServiceType, error: ReaderException) {
                    // The converted error is kept on the manager as lastError, so it can still be
                    // read after the listener is notified.
                    this@SendReceiptManager.lastError = this@SendReceiptManager.handleError(serviceType, error)
                    if (lastError!!.errorType === ErrorType.SSErrorTypeUnknown) {
                    }
                    this@SendReceiptManager.dispatchError(serviceType, lastError!!, listener)
                }

                override fun onSuccess(serviceType: ServiceType, responseObject: Any) {
                    // The service must reply with a SendReceiptDAO; otherwise this cast throws.
                    var dao = responseObject as SendReceiptDAO
                    var vo = SendReceiptVO(dao)
                    this@SendReceiptManager.dispatchResult(serviceType, vo, listener)
                }
            }
        )
    }
}
