package my.com.elnefen.SSMobileMPOSCore.service.dao.payment;

import annotation.ResponseField;

/**
 * Data Access Object for Instant Rebate
 */
public class InstantRebateDAO {

    /* The original amount */
    @ResponseField
    private String amount;

    /* The discount amount at the final amount after Instant Rebate */
    @ResponseField
    private String amountDiscount;

    /* The net amount after Instant Rebate */
    @ResponseField
    private String amountNet;

    /* The rounding amount at the final amount after Instant Rebate*/
    @ResponseField
    private String roundingAdjustment;

    /**
     * All four amounts are response fields held as strings. This class does no arithmetic linking
     * them, so it keeps no relation between amount, discount, rounding and net.
     */
    public String getAmount() {
        return amount;
    }

    public String getAmountDiscount() {
        return amountDiscount;
    }

    /**
     * Null until a response supplies it.
     */
    public String getAmountNet() {
        return amountNet;
    }

    public String getRoundingAdjustment() {
        return roundingAdjustment;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public void setAmountDiscount(String amountDiscount) {
        this.amountDiscount = amountDiscount;
    }

    public void setAmountNet(String amountNet) {
        this.amountNet = amountNet;
    }

    public void setRoundingAdjustment(String roundingAdjustment) {
        this.roundingAdjustment = roundingAdjustment;
    }
}
