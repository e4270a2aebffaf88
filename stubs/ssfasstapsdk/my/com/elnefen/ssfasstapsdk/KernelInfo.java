// Stand-in for the tap-to-pay SDK my.com.elnefen.ssfasstapsdk (SSValbenoSDK), which no registry serves:
// only the members the app calls, doing the real work.
package my.com.elnefen.ssfasstapsdk;

/** A kernel the SDK carries: its name, version and the checksum of its code. */
public class KernelInfo {

    private final String name;
    private final String version;
    private final String checksum;

    public KernelInfo(String name, String version, String checksum) {
        this.name = name;
        this.version = version;
        this.checksum = checksum;
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    public String getChecksum() {
        return checksum;
    }
}
