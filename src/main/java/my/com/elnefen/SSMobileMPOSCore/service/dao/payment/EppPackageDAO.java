package my.com.elnefen.SSMobileMPOSCore.service.dao.payment;

import java.util.List;

import annotation.ResponseField;

/**
 * Data Access Object for EPP Package
 */
public class EppPackageDAO {

    /* The EPP package ID */
    private transient String eppPackageID;

    /* The EPP package name */
    private transient String eppPackageName;

    /* The final payment amount */
    @ResponseField
    private String finalPaymentAmount;

    /* The EPP tier list for the EPP package */
    private List<EppTierDAO> eppTierList;

    /**
     * ID and name are transient, so Java serialization and serializers that honour transient skip
     * them. Only the final payment amount is marked as a response field.
     */
    public String getEppPackageID() {
        return eppPackageID;
    }

    public String getEppPackageName() {
        return eppPackageName;
    }

    /**
     * Returned by reference; the tier list has no annotation and may be null if never set.
     */
    public List<EppTierDAO> getEppTierList() {
        return eppTierList;
    }

    public String getFinalPaymentAmount() {
        return finalPaymentAmount;
    }

    public void setEppPackageID(String eppPackageID) {
        this.eppPackageID = eppPackageID;
    }

    public void setEppPackageName(String eppPackageName) {
        this.eppPackageName = eppPackageName;
    }

    public void setEppTierList(List<EppTierDAO> eppTierList) {
        this.eppTierList = eppTierList;
    }

    public void setFinalPaymentAmount(String finalPaymentAmount) {
        this.finalPaymentAmount = finalPaymentAmount;
    }
}
