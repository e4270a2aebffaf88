/*
 * Carries the details for sending a transaction receipt to a customer by mobile number or email,
 * on top of the auth fields inherited from ServiceVO. The secondary constructor copies each value
 * out of a SendReceiptDAO, so an instance built that way matches the DAO as it was at construction
 * time.
 */
package my.com.elnefen.mpos.model.vo

import my.com.elnefen.SSMobileMPOSCore.service.dao.modelDAO.SendReceiptDAO

class SendReceiptVO() : ServiceVO() {

    var mobileNo: String? = null
    var email: String? = null
    var transactionID: String? = null
    var transactionRequestID: String? = null
    private var md5Hash: String? = null
    private var custReceiptQR: String? = null

    private var isDeclined: Boolean = false
    var isPaymentProcessReceipt: Boolean = false
    private var isResendReceipt: Boolean = false
    private var isReceiptPDPARequest: Boolean = false
    var couponLink: String? = null
    var smsAppId: String? = null
    var smsAppPassword: String? = null

    /**
     * couponLink is filled from the DAO's loginLink, while every other copied field keeps its own
     * name. isPaymentProcessReceipt and the inherited ServiceVO fields are not copied and keep
     * their defaults.
     */
    constructor(sendReceiptDAO: SendReceiptDAO) : this(){
        this.mobileNo = sendReceiptDAO.mobileNo
        this.email = sendReceiptDAO.email
        this.transactionID = sendReceiptDAO.transactionID
        this.transactionRequestID = sendReceiptDAO.transactionRequestID
        this.md5Hash = sendReceiptDAO.getMD5Hash()
        this.custReceiptQR = sendReceiptDAO.custReceiptQR
        this.isDeclined = sendReceiptDAO.isDeclined
        this.isResendReceipt = sendReceiptDAO.isResendReceipt
        this.isReceiptPDPARequest = sendReceiptDAO.isReceiptPDPARequest
        this.couponLink = sendReceiptDAO.loginLink
        this.smsAppId = sendReceiptDAO.smsAppId
        this.smsAppPassword = sendReceiptDAO.smsAppPassword
    }
}
