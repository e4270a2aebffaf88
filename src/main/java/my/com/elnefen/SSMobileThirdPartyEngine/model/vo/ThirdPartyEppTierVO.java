/*
 * Holds the fields of one tier within a package: code, name, description, amounts, interest and
 * term. Each field is read and written through a plain getter and setter pair. Money and rate
 * values are strings passed through untouched, and term is the only numeric field.
 */
package my.com.elnefen.SSMobileThirdPartyEngine.model.vo;

public class ThirdPartyEppTierVO
{
    /**
     * The field and its accessors keep the capitalised name CUF.
     */
    private String CUF = null;
    private String description = null;
    private String firstAmount = null;
    private String installAmount = null;
    private String interest = null;
    private String planCode = null;
    private String planName = null;
    /**
     * Because term is a primitive int, it reads 0 rather than null until setTerm is called.
     * Callers therefore cannot tell an unset term from a zero term.
     */
    private int term;

    public String getCUF()
    {
        return CUF;
    }

    public String getDescription()
    {
        return description;
    }

    public String getFirstAmount()
    {
        return firstAmount;
    }

    public String getInstallAmount()
    {
        return installAmount;
    }

    public String getInterest()
    {
        return interest;
    }

    public String getPlanCode()
    {
        return planCode;
    }

    public String getPlanName()
    {
        return planName;
    }

    public int getTerm()
    {
        return term;
    }

    public void setCUF(String CUF)
    {
        this.CUF = CUF;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    public void setFirstAmount(String firstAmount)
    {
        this.firstAmount = firstAmount;
    }

    public void setInstallAmount(String installAmount)
    {
        this.installAmount = installAmount;
    }

    public void setInterest(String interest)
    {
        this.interest = interest;
    }

    public void setPlanCode(String planCode)
    {
        this.planCode = planCode;
    }

    public void setPlanName(String planName)
    {
        this.planName = planName;
    }

    public void setTerm(int term)
    {
        this.term = term;
    }
}
