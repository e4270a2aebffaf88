/*
 * Holds a QR payment start as mutable properties on top of ServiceVO: location, amounts,
 * identifiers, barcode data, three integer QR timing fields and several flags. Each field starts
 * as null, zero or false until a caller sets it.
 */
package my.com.elnefen.mpos.model.vo

/**
 * QR Start VO
 *
 */
class QRStartVO : ServiceVO() {
    var latitude: String? = null
    var longitude: String? = null
    var altitude: String? = null
    var type: String? = null
    var rppId: String? = null
    var paymentModeId: String? = null
    var amount: String? = null
    var amountNet: String? = null
    var amountDiscount: String? = null
    var roundingAdjustment: String? = null
    var traceNo: String? = null
    var qrId: String? = null
    var qrInquiryInterval: Int = 0
    var qrInquiryTime: Int = 0
    var qrExpireTime: Int = 0
    var referenceNo: String? = null
    var datetime: String? = null
    var barcodeData: String? = null
    var isRequirePaymentValidation: Boolean = false
    /**
     * This flag is nullable, unlike the other flags, so it can hold null as well as true or false.
     */
    var isSendReceipt: Boolean? = false

    var transactionRequestID: Int = 0
    var itemDesc: String? = null
    var isCustomerScanInstantRebate: Boolean = false
    var isRebateContinue: Boolean = false
}
