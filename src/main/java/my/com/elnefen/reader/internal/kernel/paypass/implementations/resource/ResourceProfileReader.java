/*
 * Describes one reader profile, an entry of Resource's READER_PROFILES list, holding its terminal
 * tags and a list of ResourceTransactionData entries. With no @SerializedName, Gson matches JSON
 * keys to the field names exactly. Renaming a field therefore changes the key it reads.
 */
package my.com.elnefen.reader.internal.kernel.paypass.implementations.resource;

import java.util.List;

public class ResourceProfileReader {

    /**
     * Kept as raw text; nothing here parses it.
     */
    private String contactlessMCProfile;
    private String initReaderData;
    private String name;
    /**
     * show is a String rather than a boolean, so its meaning as a flag depends on how callers
     * compare its text.
     */
    private String show;
    private List<String> terminalTags;
    private List<ResourceTransactionData> transactionData;
    private String type;

    public String getContactlessMCProfile() {
        return contactlessMCProfile;
    }

    public String getInitReaderData() {
        return initReaderData;
    }

    public String getName() {
        return name;
    }

    public String getShow() {
        return show;
    }

    public List<String> getTerminalTags() {
        return terminalTags;
    }

    public List<ResourceTransactionData> getTransactionData() {
        return transactionData;
    }

    public String getType() {
        return type;
    }

    public void setContactlessMCProfile(String contactlessMCProfile) {
        this.contactlessMCProfile = contactlessMCProfile;
    }

    public void setInitReaderData(String initReaderData) {
        this.initReaderData = initReaderData;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setShow(String show) {
        this.show = show;
    }

    public void setTerminalTags(List<String> terminalTags) {
        this.terminalTags = terminalTags;
    }

    public void setTransactionData(List<ResourceTransactionData> transactionData) {
        this.transactionData = transactionData;
    }

    public void setType(String type) {
        this.type = type;
    }
}
