/*
 * Root object for a JSON resource read with Gson, holding CA key groups, a manifest, data profiles
 * and reader profiles. Each field is bound to the upper-case key in its @SerializedName. The
 * getters hand back the stored lists themselves, not copies, so changes made through them alter
 * this object.
 */
package my.com.elnefen.reader.internal.kernel.paypass.implementations.resource;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Resource {

    /**
     * A key missing from the JSON leaves its field null, so callers must check before iterating.
     */
    @SerializedName("CA_PUBLIC_KEY_DB_K")
    private List<ResourceCAPublicKey> caPublicKeys;

    @SerializedName("MANIFEST")
    private ResourceManifest manifest;

    @SerializedName("DATA_PROFILES")
    private List<ResourceData> profileData;

    @SerializedName("READER_PROFILES")
    private List<ResourceProfileReader> profileReader;

    public List<ResourceCAPublicKey> getCaPublicKeys() {
        return caPublicKeys;
    }

    public ResourceManifest getManifest() {
        return manifest;
    }

    public List<ResourceData> getProfileData() {
        return profileData;
    }

    public List<ResourceProfileReader> getProfileReader() {
        return profileReader;
    }

    public void setCaPublicKeys(List<ResourceCAPublicKey> caPublicKeys) {
        this.caPublicKeys = caPublicKeys;
    }

    public void setManifest(ResourceManifest manifest) {
        this.manifest = manifest;
    }

    public void setProfileData(List<ResourceData> profileData) {
        this.profileData = profileData;
    }

    public void setProfileReader(List<ResourceProfileReader> profileReader) {
        this.profileReader = profileReader;
    }
}
