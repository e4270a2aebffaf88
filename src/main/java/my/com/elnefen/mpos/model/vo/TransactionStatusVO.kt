/*
 * Pairs a service response with one transaction's details, request and reference IDs.
 */
package my.com.elnefen.mpos.model.vo

final class TransactionStatusVO: ServiceVO() {
    var transactionDetail: TransactionDetailVO?= null
    var transactionRequestID:String? = null

    var referenceNo: String? = null
}
