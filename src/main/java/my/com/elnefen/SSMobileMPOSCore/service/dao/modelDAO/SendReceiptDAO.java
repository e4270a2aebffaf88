/*
 * Holds the values of one receipt-sending call on top of ServiceDAO. Fields marked @RequestField
 * carry contact details, shop name, transaction keys and three true/false flags, while the two
 * @ResponseField fields hold a hash string and a customer-receipt QR value. Apart from the
 * payment-mode value, which is read once at construction, each value is set and read through plain
 * accessors. No method checks, converts or combines any of them.
 */
package my.com.elnefen.SSMobileMPOSCore.service.dao.modelDAO;

import app.attestation.PaymentState;

import my.com.elnefen.SSMobileMPOSCore.service.dao.ServiceDAO;

import annotation.ResponseField;
import annotation.RequestField;

public class SendReceiptDAO extends ServiceDAO {
    @ResponseField
    private String MD5Hash;

    @ResponseField
    private String custReceiptQR;

    @RequestField
    private String email;

    @RequestField
    private boolean isDeclined;

    @RequestField
    private boolean isResendReceipt;

    @RequestField
    private String loginLink;

    @RequestField
    private String mobileNo;

    /**
     * This initializer runs as part of every construction, before any setter can be called. It
     * copies whatever the PaymentState singleton's getRequestId returns at that moment, null
     * included. An object built earlier keeps the old value until setPaymentModeId replaces it.
     */
    @RequestField
    private String paymentModeId = PaymentState.getInstance().getRequestId();

    @RequestField
    private String shopName;

    @RequestField
    private String smsAppId;

    @RequestField
    private String smsAppPassword;

    @RequestField
    private String transactionID;

    @RequestField
    private String transactionRequestID;

    @RequestField
    private boolean isReceiptPDPARequest;

    /**
     * This flag has neither marker, unlike every other field here, and is declared transient, so
     * Java serialization leaves it out. It starts false and changes only through
     * setPaymentProcessReceipt.
     */
    private transient boolean isPaymentProcessReceipt;

    public String getCustReceiptQR() {
        return this.custReceiptQR;
    }

    public String getEmail() {
        return this.email;
    }

    public String getLoginLink() {
        return this.loginLink;
    }

    public String getMD5Hash() {
        return this.MD5Hash;
    }

    public String getMobileNo() {
        return this.mobileNo;
    }

    public String getPaymentModeId() {
        return this.paymentModeId;
    }

    public String getShopName() {
        return this.shopName;
    }

    public String getSmsAppId() {
        return this.smsAppId;
    }

    public String getSmsAppPassword() {
        return this.smsAppPassword;
    }

    public String getTransactionID() {
        return this.transactionID;
    }

    public String getTransactionRequestID() {
        return this.transactionRequestID;
    }

    /**
     * The three marked true/false values start false. A receipt object whose setters are never
     * called therefore reports not declined, not a resend and not a PDPA request.
     */
    public boolean isDeclined() {
        return this.isDeclined;
    }

    public boolean isPaymentProcessReceipt() {
        return this.isPaymentProcessReceipt;
    }

    public boolean isReceiptPDPARequest() {
        return this.isReceiptPDPARequest;
    }

    public boolean isResendReceipt() {
        return this.isResendReceipt;
    }

    public void setCustReceiptQR(String custReceiptQR) {
        this.custReceiptQR = custReceiptQR;
    }

    public void setDeclined(boolean isDeclined) {
        this.isDeclined = isDeclined;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setLoginLink(String loginLink) {
        this.loginLink = loginLink;
    }

    /**
     * Stores the string as given; no hashing happens here, so the value is whatever the caller or
     * response supplies.
     */
    public void setMD5Hash(String md5Hash) {
        this.MD5Hash = md5Hash;
    }

    public void setMobileNo(String mobileNo) {
        this.mobileNo = mobileNo;
    }

    /**
     * Overwrites the value taken from PaymentState at construction; after this call the object no
     * longer follows that singleton.
     */
    public void setPaymentModeId(String paymentModeId) {
        this.paymentModeId = paymentModeId;
    }

    public void setPaymentProcessReceipt(boolean isPaymentProcessReceipt) {
        this.isPaymentProcessReceipt = isPaymentProcessReceipt;
    }

    public void setReceiptPDPARequest(boolean isReceiptPDPARequest) {
        this.isReceiptPDPARequest = isReceiptPDPARequest;
    }

    public void setResendReceipt(boolean isResendReceipt) {
        this.isResendReceipt = isResendReceipt;
    }

    public void setShopName(String shopName) {
        this.shopName = shopName;
    }

    public void setSmsAppId(String smsAppId) {
        this.smsAppId = smsAppId;
    }

    public void setSmsAppPassword(String smsAppPassword) {
        this.smsAppPassword = smsAppPassword;
    }

    public void setTransactionID(String transactionID) {
        this.transactionID = transactionID;
    }

    public void setTransactionRequestID(String transactionRequestID) {
        this.transactionRequestID = transactionRequestID;
    }
}
