/*
 * Groups signature-upload values on top of ServiceDAO: the payment mode and two signature images
 * are marked as request fields, while transactionID has no marker. Each value is stored as the
 * string passed in, so the image encoding is decided by whoever calls the setters.
 */
package my.com.elnefen.SSMobileMPOSCore.service.dao.modelDAO;

import my.com.elnefen.SSMobileMPOSCore.service.dao.ServiceDAO;

import annotation.RequestField;

public class UploadSignatureDAO extends ServiceDAO {

    @RequestField
    private String paymentModeId;

    @RequestField
    private String recurringSignatureImage;

    @RequestField
    private String signatureImage;

    private String transactionID;

    public String getPaymentModeId() {
        return this.paymentModeId;
    }

    public String getRecurringSignatureImage() {
        return this.recurringSignatureImage;
    }

    public String getSignatureImage() {
        return this.signatureImage;
    }

    public String getTransactionID() {
        return this.transactionID;
    }

    public void setPaymentModeId(String paymentModeId) {
        this.paymentModeId = paymentModeId;
    }

    public void setRecurringSignatureImage(String recurringSignatureImage) {
        this.recurringSignatureImage = recurringSignatureImage;
    }

    public void setSignatureImage(String signatureImage) {
        this.signatureImage = signatureImage;
    }

    public void setTransactionID(String transactionID) {
        this.transactionID = transactionID;
    }
}
