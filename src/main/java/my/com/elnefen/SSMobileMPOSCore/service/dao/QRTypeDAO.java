/*
 * Middle level of the payment-option tree: a QR type under a PaymentModeDAO, carrying its own
 * paymentModeId and a list of QRModeDAO entries. Nothing here checks that the ID matches the
 * parent mode, and the accessors for QRType spell it QrType.
 */
package my.com.elnefen.SSMobileMPOSCore.service.dao;

import java.util.List;

import annotation.RequiredField;

public class QRTypeDAO {
    @RequiredField
    private String paymentModeId;

    @RequiredField
    private String QRType;

    @RequiredField
    private List<QRModeDAO> QRModeList;

    /* getter */
    public String getPaymentModeId() {
        return paymentModeId;
    }

    public List<QRModeDAO> getQRModeList() {
        return QRModeList;
    }

    public String getQrType() {
        return QRType;
    }

    /* setter */
    public void setPaymentModeId(String paymentModeId) {
        this.paymentModeId = paymentModeId;
    }

    public void setQRModeList(List<QRModeDAO> QRModeList) {
        this.QRModeList = QRModeList;
    }

    public void setQrType(String QRType) {
        this.QRType = QRType;
    }

}
