/*
 * Holds the response side of a pre-auth lookup: amount, sales description, and transaction date
 * and time, all kept as strings and marked as response fields. No request fields are declared
 * here, and the accessors only read and write the fields.
 */
package my.com.elnefen.SSMobileMPOSCore.service.dao.preAuth;

import my.com.elnefen.SSMobileMPOSCore.service.dao.ServiceDAO;

import annotation.ResponseField;

public class PreAuthSalesInfoDAO extends ServiceDAO
{
    @ResponseField
    private String preAuthAmount;

    @ResponseField
    private String preAuthSalesDescription;

    /**
     * Date and time are separate strings with no format enforced, so a caller wanting one
     * timestamp must join them itself.
     */
    @ResponseField
    private String preAuthTransactionDate;

    @ResponseField
    private String preAuthTransactionTime;

    public String getPreAuthAmount() {
        return preAuthAmount;
    }

    public String getPreAuthSalesDescription() {
        return preAuthSalesDescription;
    }

    public String getPreAuthTransactionDate() {
        return preAuthTransactionDate;
    }

    public String getPreAuthTransactionTime() {
        return preAuthTransactionTime;
    }

    public void setPreAuthAmount(String preAuthAmount) {
        this.preAuthAmount = preAuthAmount;
    }

    public void setPreAuthSalesDescription(String preAuthSalesDescription) {
        this.preAuthSalesDescription = preAuthSalesDescription;
    }

    public void setPreAuthTransactionDate(String preAuthTransactionDate) {
        this.preAuthTransactionDate = preAuthTransactionDate;
    }

    public void setPreAuthTransactionTime(String preAuthTransactionTime) {
        this.preAuthTransactionTime = preAuthTransactionTime;
    }

}
