/*
 * Payment confirmation data on top of ServiceVO: location strings, images, transaction identifiers
 * and an optional TransactionDetailVO. isRefund defaults to false.
 */
package my.com.elnefen.mpos.model.vo

class ConfirmPaymentVO : ServiceVO() {
    var altitude: String? = null
    var isRefund: Boolean = false
    var itemDesc: String? = null
    var itemImage: String? = null
    var latitude: String? = null
    var longitude: String? = null
    var receiptUrl: String? = null
    var signatureImage: String? = null
    var recurringSignatureImage: String? = null
    var transactionID: String? = null
    var transactionRequestID: String? = null
    var transactionDetail: TransactionDetailVO? = null
}
