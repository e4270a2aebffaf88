/*
 * Holds one payment application entry on top of PaymentDAO. Three response fields carry an
 * identifier, a label and a preferred name, and selectedAID is the one request field.
 * strDescription is transient, so Java serialization drops it and it stays local to the object.
 */
package my.com.elnefen.SSMobileMPOSCore.service.dao.payment;

import annotation.ResponseField;
import annotation.RequestField;

public class ApplicationIDDAO extends PaymentDAO {
    @ResponseField
    private String AIDICC;

    @ResponseField
    private String applicationLabel;

    @ResponseField
    private String preferredName;

    @RequestField
    private String selectedAID;

    /**
     * Has no marker and is excluded from Java serialization; it holds only what setStrDescription
     * last stored.
     */
    private transient String strDescription;

    /**
     * The field is spelled AIDICC while its accessors are getAidICC and setAidICC, so search for
     * both spellings when renaming.
     */
    public String getAidICC() {
        return this.AIDICC;
    }

    public String getApplicationLabel() {
        return this.applicationLabel;
    }

    public String getPreferredName() {
        return this.preferredName;
    }

    public String getSelectedAID() {
        return this.selectedAID;
    }

    public String getStrDescription() {
        return this.strDescription;
    }

    public void setAidICC(String aidICC) {
        this.AIDICC = aidICC;
    }

    public void setApplicationLabel(String applicationLabel) {
        this.applicationLabel = applicationLabel;
    }

    public void setPreferredName(String preferredName) {
        this.preferredName = preferredName;
    }

    public void setSelectedAID(String selectedAID) {
        this.selectedAID = selectedAID;
    }

    public void setStrDescription(String strDescription) {
        this.strDescription = strDescription;
    }
}
