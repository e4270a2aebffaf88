package my.com.elnefen.SSMobileMPOSCore.service.dao.payment;

import annotation.ResponseField;

/**
 * Data Access Object for EPP Tier
 */
public class EppTierDAO {

    /* The EPP plan code */
    private String planCode;

    /* The EPP plan name */
    private String planName;

    /* The EPP installment term */
    private int term;

    /* The interest amount */
    @ResponseField
    private String interest;

    /* Description for user */
    private String description;

    /* The amount for the 1st installment */
    @ResponseField
    private String firstAmount;

    /* The installment amount */
    private String installAmount;

    /* Use to indicate the tier is the CUF tier*/
    private String CUF;

    /**
     * Held as a string rather than a boolean; this class attaches no meaning to its value.
     */
    public String getCUF() {
        return CUF;
    }

    public String getDescription() {
        return description;
    }

    public String getFirstAmount() {
        return firstAmount;
    }

    /**
     * Amounts are strings; no parsing or arithmetic is done here.
     */
    public String getInstallAmount() {
        return installAmount;
    }

    /**
     * Only interest and the first installment amount are marked as response fields. The plan code,
     * name, term, description, installment amount and CUF are not.
     */
    public String getInterest() {
        return interest;
    }

    public String getPlanCode() {
        return planCode;
    }

    public String getPlanName() {
        return planName;
    }

    /**
     * Primitive int, so an unset term reads as 0, while every other field here reads as null.
     */
    public int getTerm() {
        return term;
    }

    public void setCUF(String CUF) {
        this.CUF = CUF;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setFirstAmount(String firstAmount) {
        this.firstAmount = firstAmount;
    }

    public void setInstallAmount(String installAmount) {
        this.installAmount = installAmount;
    }

    public void setInterest(String interest) {
        this.interest = interest;
    }

    public void setPlanCode(String planCode) {
        this.planCode = planCode;
    }

    public void setPlanName(String planName) {
        this.planName = planName;
    }

    public void setTerm(int term) {
        this.term = term;
    }
}
