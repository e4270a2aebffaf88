// Stand-in for the tap-to-pay SDK my.com.elnefen.ssfasstapsdk (SSValbenoSDK), which no registry serves:
// only the members the app calls, doing the real work.
package my.com.elnefen.ssfasstapsdk;

import my.com.elnefen.ssfasstapsdk.pog.AttestationInstanceInfo;

/** What the SDK reports about itself: version, device (COTS) id, attestation and kernels. */
public class ValbenoSDKInfo {

    private final String sdkVersion;
    private final String cotsId;
    private final AttestationInstanceInfo attestationInstanceInfo;
    private final KernelInfo[] kernelInfo;
    private String sdkInitTimeStamp;

    public ValbenoSDKInfo(String sdkVersion, String cotsId, AttestationInstanceInfo attestationInstanceInfo, KernelInfo[] kernelInfo, String sdkInitTimeStamp) {
        this.sdkVersion = sdkVersion;
        this.cotsId = cotsId;
        this.attestationInstanceInfo = attestationInstanceInfo;
        this.kernelInfo = kernelInfo;
        this.sdkInitTimeStamp = sdkInitTimeStamp;
    }

    public String getSdkVersion() {
        return sdkVersion;
    }

    public String getCotsId() {
        return cotsId;
    }

    public AttestationInstanceInfo getAttestationInstanceInfo() {
        return attestationInstanceInfo;
    }

    public KernelInfo[] getKernelInfo() {
        return kernelInfo;
    }

    public String getSdkInitTimeStamp() {
        return sdkInitTimeStamp;
    }

    public void resetSdkInitTimeStamp() {
        sdkInitTimeStamp = null;
    }
}
