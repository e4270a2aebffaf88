package app.application;

/**
 * One payment application on the card, as the readers list them for the cardholder to choose:
 * its AID, label, preferred name, description, type, and the name shown for it.
 */
public class ApplicationEntry {

    private String aidIcc;
    private String applicationLabel;
    private String preferredName;
    private String displayName;
    private String description;
    private String type;

    public String getAidIcc() {
        return aidIcc;
    }

    public void setAidIcc(String aidIcc) {
        this.aidIcc = aidIcc;
    }

    public String getApplicationLabel() {
        return applicationLabel;
    }

    public void setApplicationLabel(String applicationLabel) {
        this.applicationLabel = applicationLabel;
    }

    public String getPreferredName() {
        return preferredName;
    }

    public void setPreferredName(String preferredName) {
        this.preferredName = preferredName;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getDescription() {
        return description;
    }

    public String getType() {
        return type;
    }
}
