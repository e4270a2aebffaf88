/*
 * Carries a QR payment request built from a scanned code: amount, discount, net amount and
 * rounding adjustment as text, barcode data, item description, location, the QR transaction
 * identifiers and approval result, plus flags for receipt sending, rebate continuation and payment
 * validation. It inherits ServiceDAO's session fields, and its constructor leaves receipt sending
 * switched on. Nothing here derives one amount from another or checks any value.
 */
package my.com.elnefen.SSMobileMPOSCore.service.dao;

import my.com.elnefen.SSMobileMPOSCore.service.dao.payment.ApplicationResultDAO;

import annotation.RequiredField;
import annotation.OptionalField;

public class QRScanDAO extends ServiceDAO{

    /**
     * The implicit ServiceDAO constructor has already called setInitData and initSessionData; this
     * calls setInitData once more, then turns on isSendReceipt, which would otherwise default to
     * false. A caller that wants no receipt must call setSendReceipt(false) after construction.
     */
    public QRScanDAO(){
        super.setInitData();
        isSendReceipt = true;
    }

    @OptionalField
    private String altitude;
    @OptionalField
    private String amount;
    /**
     * amountDiscount and roundingAdjustment are required while amountNet has no annotation;
     * amountNet holds only what setAmountNet stored and is never computed here from amount,
     * discount or rounding.
     */
    @RequiredField
    private String amountDiscount;
    private String amountNet;
    /**
     * Stored by reference, not copied.
     */
    @RequiredField
    private ApplicationResultDAO approval;
    @OptionalField
    private String barcodeData;
    /**
     * datetime, paymentModeId and transactionRequestID have no annotation, unlike the required
     * qrId and transactionID.
     */
    private String datetime;
    @OptionalField
    private String itemDesc;
    @OptionalField
    private String latitude;
    @OptionalField
    private String longitude;
    private String paymentModeId;
    @RequiredField
    private String qrId;
    @OptionalField
    private String referenceNo;
    @RequiredField
    private String roundingAdjustment;
    @RequiredField
    private String transactionID;
    private String transactionRequestID;
    @RequiredField
    private String type;
    /**
     * Required, yet like the other booleans it defaults to false; its accessors are isQr and
     * setQr.
     */
    @RequiredField
    private boolean isQr;
    @OptionalField
    private boolean isRebateContinue;

    @RequiredField
    private boolean isSendReceipt;

    /**
     * Stays false unless setRequirePaymentValidation(true) is called.
     */
    @OptionalField
    private boolean requirePaymentValidation;

    public String getAltitude() {
        return altitude;
    }

    public String getAmount() {
        return amount;
    }

    public String getAmountDiscount() { return amountDiscount; }

    public String getAmountNet() {
        return amountNet;
    }

    public ApplicationResultDAO getApproval() {
        return approval;
    }

    public String getBarcodeData() {
        return barcodeData;
    }

    public String getDatetime() {
        return datetime;
    }

    public String getItemDesc() {
        return itemDesc;
    }

    public String getLatitude() {
        return latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public String getPaymentModeId() {return paymentModeId; }

    public String getQrId() {
        return qrId;
    }

    public String getReferenceNo() {
        return referenceNo;
    }

    public String getRoundingAdjustment() {
        return roundingAdjustment;
    }

    public String getTransactionID() {
        return transactionID;
    }

    public String getTransactionRequestID() {
        return transactionRequestID;
    }

    public String getType() {
        return type;
    }

    public boolean isQr() {
        return isQr;
    }

    public boolean isRebateContinue() { return isRebateContinue; }

    public boolean isRequirePaymentValidation() {
        return requirePaymentValidation;
    }

    public boolean isSendReceipt() { return isSendReceipt; }

    public void setAltitude(String altitude) {
        this.altitude = altitude;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public void setAmountDiscount(String amountDiscount){ this.amountDiscount = amountDiscount; }

    public void setAmountNet(String amountNet) {
        this.amountNet = amountNet;
    }

    public void setApproval(ApplicationResultDAO approval) {
        this.approval = approval;
    }

    public void setBarcodeData(String barcodeData) {
        this.barcodeData = barcodeData;
    }

    public void setDatetime(String datetime) {
        this.datetime = datetime;
    }

    public void setItemDesc(String itemDesc) {
        this.itemDesc = itemDesc;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public void setPaymentModeId(String paymentModeId) {this.paymentModeId = paymentModeId; }

    public void setQr(boolean isQr) {
        this.isQr = isQr;
    }

    public void setQrId(String qrId) {
        this.qrId = qrId;
    }

    public void setRebateContinue(boolean rebateContinue) { isRebateContinue = rebateContinue; }

    public void setReferenceNo(String referenceNo) {
        this.referenceNo = referenceNo;
    }

    public void setRequirePaymentValidation(boolean requirePaymentValidation) {
        this.requirePaymentValidation = requirePaymentValidation;
    }

    public void setRoundingAdjustment(String roundingAdjustment) {
        this.roundingAdjustment = roundingAdjustment;
    }

    /**
     * Overrides the true value set by the constructor.
     */
    public void setSendReceipt(boolean isSendReceipt) { this.isSendReceipt = isSendReceipt; }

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
