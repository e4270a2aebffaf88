/*
 * Mutable holder for the outcome of a card payment: receipt, amount, card, merchant and terminal
 * fields. Every member is a public var, so any caller can fill or read it.
 */
package my.com.elnefen.mpos.model.vo

class ApplicationResultVO {
    var aidICC: String? = null
    var amount: String? = null
    var amountAuthorized: String? = null
    var amountCashOut: String? = null
    var amountDiscount: String? = null
    var amountOrigin: String? = null
    var amountSurcharge: String? = null
    var amountTip: String? = null
    var applicationCryptogram: String? = null
    var applicationLabel: String? = null
    var authCode: String? = null
    var authResponseCode: String? = null
    var batchNo: String? = null
    var cardHolderName: String? = null
    var contactlessCVMType: String? = null
    var cvmType: String? = null
    var invoiceNumber: String? = null
    var itemDesc: String? = null
    var merchantCode: String? = null
    var merchantIdentifier: String? = null
    var midGroupName: String? = null
    var pan: String? = null
    var receiptDate: String? = null
    var receiptNumber: String? = null
    var receiptTime: String? = null
    var receiptUrl: String? = null
    var referenceNo: String? = null
    var referenceNumber: String? = null
    var rrefNo: String? = null
    /**
     * stan starts at 0 instead of null, so a read before assignment returns 0, which this class
     * cannot tell apart from a real 0.
     */
    var stan: Int = 0
    var terminalIdentifier: String? = null
    var terminalVerificationResults: String? = null
    var tncUrl: String? = null
    var traceNo: String? = null
    var transactionID: String? = null
    var transactionRequestID: String? = null
    /**
     * status starts as its own new StatusVO, so it is non-null by default, though a caller may
     * replace it.
     */
    var status: StatusVO = StatusVO()
    var isSendReceipt: Boolean = false
    /**
     * cardType stays -1 until a caller assigns it.
     */
    var cardType: Int = -1
    var isSignRequired: Boolean = false
}
