/*
 * Fields for uploading a transaction's signature images, added to what ServiceVO holds.
 */
package my.com.elnefen.mpos.model.vo

class UploadSignatureVO : ServiceVO() {
    var transactionID: String? = null
    var paymentModeId: String? = null
    var signatureImage: String? = null
    var recurringSignatureImage: String? = null
}
