/*
 * Top of a nested payment-option tree: each payment method has a value and a list of
 * PaymentModeDAO, each mode lists QRTypeDAO entries, and each QR type lists QRModeDAO entries.
 * Lists are stored and returned by reference and start null.
 */
package my.com.elnefen.SSMobileMPOSCore.service.dao;

import java.util.List;

import annotation.RequiredField;

public class PaymentMethodDAO {
    @RequiredField
    private String paymentMethodValue;

    @RequiredField
    private List<PaymentModeDAO> paymentModeList;

    /* getter */
    public String getPaymentMethodValue() {
        return paymentMethodValue;
    }

    public List<PaymentModeDAO> getPaymentModeList() {
        return paymentModeList;
    }

    /* setter */
    public void setPaymentMethodValue(String paymentMethodValue) {
        this.paymentMethodValue = paymentMethodValue;
    }

    public void setPaymentModeList(List<PaymentModeDAO> paymentModeList) {
        this.paymentModeList = paymentModeList;
    }
}
