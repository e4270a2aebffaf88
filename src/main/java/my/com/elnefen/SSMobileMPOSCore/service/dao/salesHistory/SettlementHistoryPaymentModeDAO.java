/*
 * Pairs a payment mode id with its total amount, both kept as response-marked strings;
 * SettlementDetail holds a list of these for its per-payment-mode breakdown. No conversion or
 * check is done on either value.
 */
package my.com.elnefen.SSMobileMPOSCore.service.dao.salesHistory;

import annotation.ResponseField;

public class SettlementHistoryPaymentModeDAO
{
    @ResponseField
    private String paymentModeId;
    @ResponseField
    private String totalAmount;

    /**
     * 
     * @return : String paymentModeId
     */
    public String getPaymentModeId()
    {
        return this.paymentModeId;
    }

    /**
     * 
     * @return : String totalAmount
     */
    public String getTotalAmount()
    {
        return this.totalAmount;
    }

    /**
     * 
     * @param paymentModeId : String
     */
    public void setPaymentModeId(String paymentModeId)
    {
        this.paymentModeId = paymentModeId;
    }

    /**
     * 
     * @param totalAmount : String
     */
    public void setTotalAmount(String totalAmount)
    {
        this.totalAmount = totalAmount;
    }
}
