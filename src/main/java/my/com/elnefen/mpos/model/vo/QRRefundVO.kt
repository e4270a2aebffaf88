/*
 * Mutable request object for refunding a QR payment, extending ServiceVO. It carries transaction
 * references, amount, currency, approval result and device location, and all of them start null.
 */
package my.com.elnefen.mpos.model.vo

class QRRefundVO: ServiceVO() {

    var transactionID: String? = null

    var datetime: String? = null

    var qrId: String? = null

    var rppId: String? = null

    var paymentModeId: String? = null

    var amount: String? = null

    var currencyCode: String? = null

    var approval: ApplicationResultVO? = null

    var referenceNo: String? = null

    var latitude: String? = null

    var longitude: String? = null

    var altitude: String? = null

    var transactionRequestID: String? = null

    var transactionDetail: TransactionDetailVO? = null
}
