/*
 * Request payload describing one card transaction: amount, transaction ID, RRN, reference number,
 * masked PAN, auth code, CVM type, payment mode and card type. Every field has a setter and none
 * has a getter.
 */
package my.com.elnefen.SSMobileMPOSCore.service.dao;

import annotation.RequestField;

public class TransactionEventDAO {

    @RequestField
    private String cvmType;
    @RequestField
    private String amount;
    @RequestField
    private String transactionID;
    @RequestField
    private String RRN;
    @RequestField
    private String maskedPAN;
    @RequestField
    private String authCode;
    @RequestField
    private String referenceNo;
    @RequestField
    private String paymentModeId;
    /**
     * Boxed, so it stays null until setCardType runs. The setter takes a primitive int, so once
     * set it can't be put back to null through this class.
     */
    @RequestField
    private Integer cardType;

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public void setAuthCode(String authCode) {
        this.authCode = authCode;
    }

    public void setCardType(int cardType) {
        this.cardType = cardType;
    }

    public void setCvmType(String cvmType) {
        this.cvmType = cvmType;
    }

    public void setMaskedPAN(String maskedPAN) {
        this.maskedPAN = maskedPAN;
    }

    public void setPaymentModeId(String paymentModeId) {
        this.paymentModeId = paymentModeId;
    }

    public void setRRN(String RRN) {
        this.RRN = RRN;
    }

    public void setReferenceNo(String referenceNo) {
        this.referenceNo = referenceNo;
    }

    public void setTransactionID(String transactionID) {
        this.transactionID = transactionID;
    }
}
