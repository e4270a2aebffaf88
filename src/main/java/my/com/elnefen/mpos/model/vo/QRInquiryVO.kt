/*
 * Mutable request object for a QR payment inquiry, extending ServiceVO. Every property except
 * isSendReceipt starts null.
 */
package my.com.elnefen.mpos.model.vo

class QRInquiryVO : ServiceVO() {
    var transactionID: String? = null

    var datetime: String? = null

    var inquiryType: String? = null

    var qrId: String? = null

    var rppId: String? = null

    var paymentModeId: String? = null

    var currencyCode: String? = null

    var approval: ApplicationResultVO? = null

    var referenceNo: String? = null

    var transactionRequestID: String? = null

    var traceNo: String? = null

    var transactionDetail: TransactionDetailVO? = null

    /**
     * This is nullable but starts as false, not null.
     */
    var isSendReceipt: Boolean? = false
}
