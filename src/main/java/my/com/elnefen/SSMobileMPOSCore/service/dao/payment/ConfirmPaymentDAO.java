/*
 * Holds the values of one confirm-payment exchange: fields marked @RequestField (payment mode ID,
 * signature and item images, item description, location, refund flag, transaction request ID) and
 * fields marked @ResponseField (transaction ID, transaction detail, receipt URL, MD5 hash). It
 * extends ServiceDAO and adds only plain getters and setters, with no validation or conversion.
 * The one value set at construction is paymentModeId, taken from PaymentState when the object is
 * created. Every other field is null or false until its setter runs.
 */
package my.com.elnefen.SSMobileMPOSCore.service.dao.payment;

import app.attestation.PaymentState;

import my.com.elnefen.SSMobileMPOSCore.service.dao.ServiceDAO;
import my.com.elnefen.SSMobileMPOSCore.service.dao.salesHistory.TransactionDetailDAO;

import annotation.RequestField;
import annotation.ResponseField;

/**
 * Data Access Object for Confirm Payment Request
 */
public class ConfirmPaymentDAO extends ServiceDAO {

    /* The payment mode id */
    @RequestField
    private String paymentModeId = PaymentState.getInstance()
            .getRequestId();

    /* The transaction ID */
    @ResponseField
    private String transactionID;

    /* The details of transaction */
    @ResponseField
    private TransactionDetailDAO transactionDetail;

    /* The image of the user's signature */
    @RequestField
    private String signatureImage;

    /* The image of the user's signature for Recurring Setup */
    @RequestField
    private String recurringSignatureImage;

    /* The image of the item purchased */
    @RequestField
    private String itemImage;

    /* The description of the item purchased. */
    @RequestField
    private String itemDesc;

    /**
     * Location values are kept as Strings with no parsing or range check here, so any text,
     * including an empty string, is stored as given.
     */
    @RequestField
    private String latitude;

    /**
     * Set independently of latitude, so nothing guarantees that both coordinates are present
     * together.
     */
    @RequestField
    private String longitude;

    /**
     * Like latitude and longitude, stays null unless setAltitude is called.
     */
    @RequestField
    private String altitude;

    /* True if the request is to refund the payment */
    @RequestField
    private boolean isRefund;

    /* The URL where receipt could be retrieved */
    @ResponseField
    private String receiptURL;

    /* The transaction request ID */
    @RequestField
    private String transactionRequestID;

    /* The MD5 hash */
    @ResponseField
    private String MD5Hash;

    public String getAltitude() {
        return altitude;
    }

    public String getItemDesc() {
        return itemDesc;
    }

    public String getItemImage() {
        return itemImage;
    }

    public String getLatitude() {
        return latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public String getMD5Hash() {
        return MD5Hash;
    }

    /**
     * Returns the request ID that PaymentState gave when this object was constructed, not the
     * current one, unless setPaymentModeId has since replaced it.
     */
    public String getPaymentModeId() {
        return paymentModeId;
    }

    public String getReceiptURL() {
        return receiptURL;
    }

    public String getRecurringSignatureImage() {
        return recurringSignatureImage;
    }

    public String getSignatureImage() {
        return signatureImage;
    }

    public TransactionDetailDAO getTransactionDetail() {
        return transactionDetail;
    }

    public String getTransactionID() {
        return transactionID;
    }

    public String getTransactionRequestID() {
        return transactionRequestID;
    }

    /**
     * Named with the "is" prefix, so together with setRefund the bean property is "refund"; it
     * defaults to false.
     */
    public boolean isRefund() {
        return isRefund;
    }

    public void setAltitude(String altitude) {
        this.altitude = altitude;
    }

    public void setItemDesc(String itemDesc) {
        this.itemDesc = itemDesc;
    }

    public void setItemImage(String itemImage) {
        this.itemImage = itemImage;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public void setMD5Hash(String MD5Hash) {
        this.MD5Hash = MD5Hash;
    }

    /**
     * Overwrites the ID captured from PaymentState at construction, and null is accepted.
     */
    public void setPaymentModeId(String paymentModeId) {
        this.paymentModeId = paymentModeId;
    }

    public void setReceiptURL(String receiptURL) {
        this.receiptURL = receiptURL;
    }

    public void setRecurringSignatureImage(String recurringSignatureImage) {
        this.recurringSignatureImage = recurringSignatureImage;
    }

    public void setRefund(boolean refund) {
        isRefund = refund;
    }

    public void setSignatureImage(String signatureImage) {
        this.signatureImage = signatureImage;
    }

    /**
     * Stores the given reference, so this object and the caller share the same
     * TransactionDetailDAO instance.
     */
    public void setTransactionDetail(TransactionDetailDAO transactionDetail) {
        this.transactionDetail = transactionDetail;
    }

    public void setTransactionID(String transactionID) {
        this.transactionID = transactionID;
    }

    public void setTransactionRequestID(String transactionRequestID) {
        this.transactionRequestID = transactionRequestID;
    }
}
