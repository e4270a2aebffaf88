/*
 * Holds the manifest section of the resource: one string array per resource section, read by Gson.
 * Each field is bound by @SerializedName to a camelCase JSON key, and several Java names differ
 * from their keys. No element is parsed or checked here, and a key missing from the JSON leaves
 * its array null. Getters and setters pass the array references through unchanged, so callers
 * share these arrays with this object.
 */
package my.com.elnefen.reader.internal.kernel.paypass.implementations.resource;

import com.google.gson.annotations.SerializedName;

public class ResourceManifest {

    /**
     * Bound to the terminalDictionary key, not to a key named tlvTerminal.
     */
    @SerializedName("terminalDictionary")
    private String[] tlvTerminal;

    /**
     * The JSON key is readerProfile; the Java name reverses it to profileReader.
     */
    @SerializedName("readerProfile")
    private String[] profileReader;

    /**
     * Read from readerInit.
     */
    @SerializedName("readerInit")
    private String[] profileReaderInitialise;

    @SerializedName("referenceTags")
    private String[] referenceTags;

    /**
     * Read from readerData. This is separate from Resource's profileData list, which Gson fills
     * from DATA_PROFILES.
     */
    @SerializedName("readerData")
    private String[] profileData;

    @SerializedName("v3DataDictionary")
    private String[] v3DataDictionary;

    @SerializedName("additionalInfo")
    private String[] additionalInfo;

    /**
     * A plain string array from capKeys, distinct from the structured key groups Resource reads
     * from CA_PUBLIC_KEY_DB_K.
     */
    @SerializedName("capKeys")
    private String[] capPublicKeys;

    @SerializedName("certificateRevocationList")
    private String[] certificateRevocationList;

    @SerializedName("exceptionFile")
    private String[] exceptionFile;

    /**
     * Gson matches keys literally, so the JSON must spell this key rederActivate, exactly as
     * written here.
     */
    @SerializedName("rederActivate")
    private String[] profileReaderActivate;

    @SerializedName("defaultTerminalData")
    private String[] defaultTerminalData;

    public String[] getAdditionalInfo() {
        return additionalInfo;
    }

    public String[] getCapPublicKeys() {
        return capPublicKeys;
    }

    public String[] getCertificateRevocationList() {
        return certificateRevocationList;
    }

    public String[] getDefaultTerminalData() {
        return defaultTerminalData;
    }

    public String[] getExceptionFile() {
        return exceptionFile;
    }

    public String[] getProfileData() {
        return profileData;
    }

    public String[] getProfileReader() {
        return profileReader;
    }

    public String[] getProfileReaderActivate() {
        return profileReaderActivate;
    }

    public String[] getProfileReaderInitialise() {
        return profileReaderInitialise;
    }

    public String[] getReferenceTags() {
        return referenceTags;
    }

    public String[] getTlvTerminal() {
        return tlvTerminal;
    }

    public String[] getV3DataDictionary() {
        return v3DataDictionary;
    }

    public void setAdditionalInfo(String[] additionalInfo) {
        this.additionalInfo = additionalInfo;
    }

    public void setCapPublicKeys(String[] capPublicKeys) {
        this.capPublicKeys = capPublicKeys;
    }

    public void setCertificateRevocationList(String[] certificateRevocationList) {
        this.certificateRevocationList = certificateRevocationList;
    }

    public void setDefaultTerminalData(String[] defaultTerminalData) {
        this.defaultTerminalData = defaultTerminalData;
    }

    public void setExceptionFile(String[] exceptionFile) {
        this.exceptionFile = exceptionFile;
    }

    public void setProfileData(String[] profileData) {
        this.profileData = profileData;
    }

    public void setProfileReader(String[] profileReader) {
        this.profileReader = profileReader;
    }

    public void setProfileReaderActivate(String[] profileReaderActivate) {
        this.profileReaderActivate = profileReaderActivate;
    }

    public void setProfileReaderInitialise(String[] profileReaderInitialise) {
        this.profileReaderInitialise = profileReaderInitialise;
    }

    public void setReferenceTags(String[] referenceTags) {
        this.referenceTags = referenceTags;
    }

    public void setTlvTerminal(String[] tlvTerminal) {
        this.tlvTerminal = tlvTerminal;
    }

    public void setV3DataDictionary(String[] v3DataDictionary) {
        this.v3DataDictionary = v3DataDictionary;
    }
}
