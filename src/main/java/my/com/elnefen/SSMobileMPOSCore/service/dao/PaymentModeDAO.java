/*
 * One payment mode within a PaymentMethodDAO, with its ID, value and the QR types it offers.
 */
package my.com.elnefen.SSMobileMPOSCore.service.dao;

import java.util.List;

import annotation.RequiredField;

public class PaymentModeDAO {
    @RequiredField
    private String paymentModeId;

    /**
     * The accessors for this list are getQrTypeDAOList and setQrTypeList, which do not follow the
     * field name QRTypeList, so a search by the field name finds neither of them.
     */
    @RequiredField
    private List<QRTypeDAO> QRTypeList;

    @RequiredField
    private String paymentModeValue;

    /* getter */
    public String getPaymentModeId() {
        return paymentModeId;
    }

    public String getPaymentModeValue() {
        return paymentModeValue;
    }

    public List<QRTypeDAO> getQrTypeDAOList() {
        return QRTypeList;
    }

    /* setter */
    public void setPaymentModeId(String paymentModeId) {
        this.paymentModeId = paymentModeId;
    }

    public void setPaymentModeValue(String paymentModeValue) {
        this.paymentModeValue = paymentModeValue;
    }

    public void setQrTypeList(List<QRTypeDAO> QRTypeList) {
        this.QRTypeList = QRTypeList;
    }
}
