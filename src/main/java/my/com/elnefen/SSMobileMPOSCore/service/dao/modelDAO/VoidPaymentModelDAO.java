/*
 * Describes a void-payment exchange on top of ServiceDAO. Request fields carry location and
 * card-reader details, and response fields hold a hash, receipt URL, nested transaction detail,
 * UTC date and a send-receipt flag; several transaction keys carry no marker. Construction first
 * runs the inherited setInitData. It then fills the reader fields from the BaseDeviceManager
 * singleton only when that manager is paused and reports a non-empty model. Otherwise those fields
 * stay null until setReaderData is called.
 */
package my.com.elnefen.SSMobileMPOSCore.service.dao.modelDAO;

import cardreader.BaseDeviceManager;

import my.com.elnefen.SSMobileMPOSCore.service.dao.ServiceDAO;
import my.com.elnefen.SSMobileMPOSCore.service.dao.salesHistory.TransactionDetailDAO;

import annotation.ResponseField;
import annotation.RequestField;

public class VoidPaymentModelDAO extends ServiceDAO {

    @RequestField
    private String altitude;

    /**
     * amount, isRefund, paymentModeId, referenceNo, transactionID and transactionRequestID carry
     * no request or response marker, unlike the location and reader fields.
     */
    private String amount;

    @ResponseField
    private boolean isSendReceipt = true;

    private boolean isRefund;

    @RequestField
    private String latitude;

    @RequestField
    private String longitude;

    @ResponseField
    private String MD5Hash;

    private String paymentModeId;

    @RequestField
    private String readerFirmwareVersion;

    @RequestField
    private String readerManufacturer;

    @RequestField
    private String readerModel;

    @ResponseField
    private String receiptUrl;

    private String referenceNo;

    @ResponseField
    private TransactionDetailDAO transactionDetail;

    private String transactionID;

    private String transactionRequestID;

    @ResponseField
    private String transactionUTCDate;

    /**
     * The null test runs before isEmpty, so a missing model skips the copy instead of throwing.
     * For example, a paused manager with model "" also skips it, while a paused manager with any
     * non-empty model fills all three reader fields. A manager that is not paused leaves them null
     * whatever its model.
     */
    public VoidPaymentModelDAO() {
        super.setInitData();
        if (BaseDeviceManager.getInstance().isPaused() && BaseDeviceManager.getInstance().getModel() != null && !BaseDeviceManager.getInstance().getModel().isEmpty())
            setReaderData();
    }

    public String getAltitude() {
        return this.altitude;
    }

    public String getAmount() {
        return this.amount;
    }

    /**
     * Named getIsRefund rather than isRefund; the flag starts false and has no marker.
     */
    public boolean getIsRefund() {
        return this.isRefund;
    }

    public String getLatitude() {
        return this.latitude;
    }

    public String getLongitude() {
        return this.longitude;
    }

    public String getMD5Hash() {
        return this.MD5Hash;
    }

    public String getPaymentModeId() {
        return this.paymentModeId;
    }

    public String getReceiptUrl() {
        return this.receiptUrl;
    }

    public String getReferenceNo() {
        return this.referenceNo;
    }

    public TransactionDetailDAO getTransactionDetail() {
        return this.transactionDetail;
    }

    public String getTransactionID() {
        return this.transactionID;
    }

    public String getTransactionRequestID() {
        return this.transactionRequestID;
    }

    public String getTransactionUTCDate() {
        return this.transactionUTCDate;
    }

    public boolean isSendReceipt() {
        return this.isSendReceipt;
    }

    public void setAltitude(String altitude) {
        this.altitude = altitude;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public void setIsRefund(boolean isRefund) {
        this.isRefund = isRefund;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public void setMD5Hash(String md5Hash) {
        this.MD5Hash = md5Hash;
    }

    public void setPaymentModeId(String paymentModeId) {
        this.paymentModeId = paymentModeId;
    }

    /**
     * Reads the device-manager singleton at call time, so the three reader fields reflect the
     * reader as it is now. It can be called again after construction to fill them when the
     * constructor's condition did not hold, or to refresh them later.
     */
    public void setReaderData() {
        this.readerFirmwareVersion = BaseDeviceManager.getInstance().getVersion();
        this.readerManufacturer = BaseDeviceManager.getInstance().getSerialNumber();
        this.readerModel = BaseDeviceManager.getInstance().getModel();
    }

    public void setReceiptUrl(String receiptUrl) {
        this.receiptUrl = receiptUrl;
    }

    public void setReferenceNo(String referenceNo) {
        this.referenceNo = referenceNo;
    }

    public void setSendReceipt(boolean isSendReceipt) {
        this.isSendReceipt = isSendReceipt;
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

    public void setTransactionUTCDate(String transactionUTCDate) {
        this.transactionUTCDate = transactionUTCDate;
    }
}
