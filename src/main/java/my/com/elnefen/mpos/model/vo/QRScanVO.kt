/*
 * Mutable request object for a scanned-QR payment, extending ServiceVO. barcodeData holds the
 * scanned data, and the amount fields travel as strings.
 */
package my.com.elnefen.mpos.model.vo

class QRScanVO : ServiceVO() {
    var transactionID: String? = null

    var datetime: String? = null

    var type: String? = null

    var qrId: String? = null

    var paymentModeId: String? = null

    var barcodeData: String? = null

    var amount: String? = null

    /**
     * amount, roundingAdjustment, amountDiscount and amountNet are independent strings, and this
     * class does not derive amountNet from the others.
     */
    var roundingAdjustment: String? = null

    var amountDiscount: String? = null

    var amountNet : String? = null

    var approval: ApplicationResultVO? = null

    var referenceNo : String? = null

    var latitude: String? = null

    var longitude: String? = null

    var altitude: String? = null

    var transactionRequestID: String? = null

    var itemDesc: String? = null

    /**
     * These three flags are non-null and default to false, whereas isSendReceipt below is a
     * nullable Boolean that also starts false.
     */
    var isRebateContinue: Boolean = false

    var isMerchantScanInstantRebate: Boolean = false

    var isRequirePaymentValidation: Boolean = false

    var isSendReceipt: Boolean? = false
}
