/*
 * Carries a QR refund request on top of ServiceDAO's session fields: an approval result and a
 * transaction detail, the QR transaction identifiers, amount and currency as text, location, and
 * flags for coupon top-up and unattended use. Every value arrives through a setter; the class does
 * not compute, convert or check any of them.
 */
package my.com.elnefen.SSMobileMPOSCore.service.dao;

import my.com.elnefen.SSMobileMPOSCore.service.dao.payment.ApplicationResultDAO;
import my.com.elnefen.SSMobileMPOSCore.service.dao.salesHistory.TransactionDetailDAO;

import annotation.RequiredField;
import annotation.OptionalField;

public class QRRefundDAO extends ServiceDAO{

    /**
     * The explicit super() is the same call Java would insert; it runs ServiceDAO's constructor,
     * which fills the user ID, reader serial, device ID and timestamp from the current session
     * singletons before any field here is set.
     */
    public QRRefundDAO(){
        super();
    }

    @OptionalField
    private String altitude;
    /**
     * Amount and currency stay strings, so any decimal formatting or rounding is left to whoever
     * sets and reads them.
     */
    @OptionalField
    private String amount;
    /**
     * Both approval and transactionDetail are object references stored without copying, so later
     * changes to the passed objects show through the getters.
     */
    @RequiredField
    private ApplicationResultDAO approval;
    /**
     * Kept apart from transactionID; both are plain strings, and nothing here links one to the
     * other.
     */
    @OptionalField
    private String couponTransactionID;
    @OptionalField
    private String currencyCode;
    /**
     * The datetime, paymentModeId, qrId, transactionID and transactionRequestID fields carry
     * neither annotation, unlike their neighbours.
     */
    private String datetime;
    @OptionalField
    private String latitude;
    @OptionalField
    private String longitude;
    private String paymentModeId;
    private String qrId;
    @OptionalField
    private String qrType;
    @OptionalField
    private String referenceNo;
    @RequiredField
    private String rppId;
    @OptionalField
    private String traceNo;
    @RequiredField
    private TransactionDetailDAO transactionDetail;
    private String transactionID;
    private String transactionRequestID;
    @RequiredField
    private String type;
    /**
     * Both booleans default to false; their setters are named setCouponTopUp and setUnattended,
     * without the "is" prefix that the fields and getters use.
     */
    @OptionalField
    private boolean isCouponTopUp;
    @OptionalField
    private boolean isUnattended;

    // getter
    public String getAltitude() { return altitude; }
    public String getAmount() { return amount; }
    public ApplicationResultDAO getApproval() { return approval; }
    public String getCouponTransactionID() { return couponTransactionID; }
    public String getCurrencyCode() { return currencyCode; }
    public String getDatetime() { return datetime; }
    public String getLatitude() { return latitude; }
    public String getLongitude() { return longitude; }
    public String getPaymentModeId() {return paymentModeId; }
    public String getQrId() { return qrId; }
    public String getQrType() { return qrType; }
    public String getReferenceNo() { return referenceNo; }
    public String getRppId() { return rppId; }
    public String getTraceNo() { return traceNo; }
    public TransactionDetailDAO getTransactionDetail() { return transactionDetail; }
    public String getTransactionID() { return transactionID; }
    public String getTransactionRequestID() { return transactionRequestID; }
    public String getType() { return type; }
    public boolean isCouponTopUp() { return isCouponTopUp; }
    public boolean isUnattended() { return isUnattended; }

    // setter
    public void setAltitude(String altitude) {
        this.altitude = altitude;
    }
    public void setAmount(String amount) {
        this.amount = amount;
    }
    public void setApproval(ApplicationResultDAO approval) {
        this.approval = approval;
    }
    public void setCouponTopUp(boolean couponTopUp) {
        isCouponTopUp = couponTopUp;
    }
    public void setCouponTransactionID(String couponTransactionID) {
        this.couponTransactionID = couponTransactionID;
    }
    public void setCurrencyCode(String currencyCode) {
        this.currencyCode = currencyCode;
    }
    public void setDatetime(String datetime) {
        this.datetime = datetime;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }
    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }
    public void setPaymentModeId(String paymentModeId) {
        this.paymentModeId = paymentModeId;
    }
    public void setQrId(String qrId) {
        this.qrId = qrId;
    }
    public void setQrType(String qrType) {
        this.qrType = qrType;
    }
    public void setReferenceNo(String referenceNo) {
        this.referenceNo = referenceNo;
    }
    public void setRppId(String rppId) {
        this.rppId = rppId;
    }
    public void setUnattended(boolean unattended) {
        isUnattended = unattended;
    }

    public void setTraceNo(String traceNo) {
        this.traceNo = traceNo;
    }
    public void setTransactionDetail(TransactionDetailDAO transactionDetail) {
        this.transactionDetail = transactionDetail;
    }
    public void setTransactionID(String transactionID) {
        this.transactionID = transactionID;
    }
    public void setTransactionRequestID(String transactionRequestID) {
        this.transactionRequestID = transactionRequestID;
    }
    public void setType(String type) {
        this.type = type;
    }
}
