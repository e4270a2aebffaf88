/*
 * Holds a void-payment record, either filled through its public setters or copied from a
 * VoidPaymentModelDAO. receiptUrl, isSendReceipt, transactionRequestID and transactionDetail can
 * only be set through that copy.
 */
package my.com.elnefen.mpos.model.vo

import my.com.elnefen.SSMobileMPOSCore.service.dao.modelDAO.VoidPaymentModelDAO

class VoidPaymentVO() : ServiceVO() {

    var transactionID: String? = null
    var amount: String? = null

    var receiptUrl: String? = null
        private set

    var paymentModeId: String? = null

    var isSendReceipt: Boolean? = false
        private set

    var isRefund: Boolean? = null
    var longitude: String? = null
    var latitude: String? = null
    var altitude: String? = null
    var transactionRequestID: String? = null
        private set
    var transactionDetail: TransactionDetailVO? = null
        private set

    /**
     * A null model leaves every field at its default, so isSendReceipt stays false and the rest
     * stay null.
     */
    constructor(model: VoidPaymentModelDAO?) : this() {
        model?.also {
            transactionID = it.transactionID
            amount = it.amount
            receiptUrl = it.receiptUrl
            isSendReceipt = it.isSendReceipt
            isRefund = it.isRefund
            latitude = it.latitude
            longitude = it.longitude
            altitude = it.altitude
            transactionRequestID = it.transactionRequestID
            // transactionDetail stays null when the model has none. Otherwise the detail is
            // wrapped, and its transactionDisplayID is set to the model's transactionID, matching
            // this VO's own transactionID.
            transactionDetail = it.transactionDetail?.let { detail ->
                TransactionDetailVO(detail).apply { transactionDisplayID = it.transactionID }
            }
        }
    }
}
