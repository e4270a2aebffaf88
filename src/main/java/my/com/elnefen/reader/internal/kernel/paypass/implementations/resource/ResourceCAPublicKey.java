/*
 * Groups CA key entries under one rid value. Gson fills capkList from the CAPublicKeys array and
 * rid from the lower-case rid key, and Resource holds a list of these groups.
 */
package my.com.elnefen.reader.internal.kernel.paypass.implementations.resource;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ResourceCAPublicKey {

    @SerializedName("CAPublicKeys")
    private List<ResourceCAPK> capkList;

    @SerializedName("rid")
    private String rid;

    public List<ResourceCAPK> getCapkList() {
        return capkList;
    }

    public String getRid() {
        return rid;
    }

    public void setCapkList(List<ResourceCAPK> capkList) {
        this.capkList = capkList;
    }

    public void setRid(String rid) {
        this.rid = rid;
    }
}
