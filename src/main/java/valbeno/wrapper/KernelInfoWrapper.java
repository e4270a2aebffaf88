/*
 * Copies the name, checksum and version of an SDK kernel record into a public-field holder. A null
 * record maps to null, and toString prints all three fields.
 */
package valbeno.wrapper;

import my.com.elnefen.ssfasstapsdk.KernelInfo;

@SuppressWarnings("unused")
public class KernelInfoWrapper {
    public String name;
    public String checksum;
    public String version;

    public KernelInfoWrapper(String name, String checksum, String version) {
        this.name = name;
        this.checksum = checksum;
        this.version = version;
    }


    public static KernelInfoWrapper from(KernelInfo wrapKernelInfo) {

        // Null input gives a null result, which SdkInfo.from adds to its list as a null element.
        if (wrapKernelInfo == null) {
            return null;
        }

        String valbenoInfoName = wrapKernelInfo.getName();
        String valbenoInfoChecksum = wrapKernelInfo.getChecksum();
        String valbenoInfoVersion = wrapKernelInfo.getVersion();

        return new KernelInfoWrapper(valbenoInfoName, valbenoInfoChecksum, valbenoInfoVersion);

    }

    @Override
    public String toString() {
        // The label differs from the class name, and a null field prints as 'null' inside the
        // quotes.
        return "WrapperKernelInfo{" +
                "name='" + name + '\'' +
                ", checksum='" + checksum + '\'' +
                ", version='" + version + '\'' +
                '}';
    }
}
