/*
 * Carries one package's ID, name, final payment amount and list of tier objects as plain fields
 * with getters and setters. The amounts are kept as strings, so no parsing or arithmetic happens
 * here.
 */
package my.com.elnefen.SSMobileThirdPartyEngine.model.vo;

import java.util.ArrayList;
import java.util.List;

public class ThirdPartyEppPackageVO
{
    private String eppPackageID = null;
    private String eppPackageName = null;
    /**
     * Starts as an empty list, so getEppTierList returns non-null unless setEppTierList is later
     * given null.
     */
    private List<ThirdPartyEppTierVO> eppTierList = new ArrayList<>();
    private String finalPaymentAmount = null;

    public String getEppPackageID()
    {
        return eppPackageID;
    }

    public String getEppPackageName()
    {
        return eppPackageName;
    }

    public List<ThirdPartyEppTierVO> getEppTierList()
    {
        return eppTierList;
    }

    public String getFinalPaymentAmount()
    {
        return finalPaymentAmount;
    }

    public void setEppPackageID(String eppPackageID)
    {
        this.eppPackageID = eppPackageID;
    }

    public void setEppPackageName(String eppPackageName)
    {
        this.eppPackageName = eppPackageName;
    }

    public void setEppTierList(List<ThirdPartyEppTierVO> eppTierList)
    {
        this.eppTierList = eppTierList;
    }

    public void setFinalPaymentAmount(String finalPaymentAmount)
    {
        this.finalPaymentAmount = finalPaymentAmount;
    }
}
