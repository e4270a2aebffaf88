/*
 * Builds a snapshot of the SDK's reported version, COTS id, attestation record and kernel list by
 * converting each nested SDK object with its own wrapper's from method. The two timestamp methods
 * do not use the snapshot. Each of them reads the SDK singleton's current info again, so they
 * report the live state, not the state captured here.
 */
package valbeno.wrapper;

import java.util.ArrayList;
import java.util.List;

import my.com.elnefen.ssfasstapsdk.ValbenoSDKInfo;
import my.com.elnefen.ssfasstapsdk.KernelInfo;
import my.com.elnefen.ssfasstapsdk.SSValbenoSDK;

public final class SdkInfo {

    public String sdkVersion;
    public String cotsId;
    public AttestationInstance attestationInstance;
    public List<KernelInfoWrapper> kernelInfos;

    public SdkInfo(String sdkVersion, String cotsId, AttestationInstance attestationInstance, List<KernelInfoWrapper> kernelInfos) {
        this.sdkVersion = sdkVersion;
        this.cotsId = cotsId;
        this.attestationInstance = attestationInstance;
        this.kernelInfos = kernelInfos;
    }

    public static SdkInfo from(ValbenoSDKInfo valbenoSdkInfo) {

        // A null source gives a null result, not an SdkInfo with empty fields.
        if (valbenoSdkInfo == null) {
            return null;
        }

        String valbenoSdkInfoSdkVersion = valbenoSdkInfo.getSdkVersion();
        String valbenoSdkInfoCotsId = valbenoSdkInfo.getCotsId();
        // May be null, because AttestationInstance.from returns null for a missing record.
        AttestationInstance attestationInstance = AttestationInstance.from(valbenoSdkInfo.getAttestationInstanceInfo());

        List<KernelInfoWrapper> wrapperKernelInfos = new ArrayList<>();
        // Each array element is converted in order. The list keeps the array's length and order,
        // and a null element becomes a null entry.
        KernelInfo[] valbenoKernelInfos = valbenoSdkInfo.getKernelInfo();

        for (KernelInfo info : valbenoKernelInfos) {
            wrapperKernelInfos.add(KernelInfoWrapper.from(info));
        }

        return new SdkInfo(valbenoSdkInfoSdkVersion, valbenoSdkInfoCotsId, attestationInstance, wrapperKernelInfos);
    }

    /**
     * Get the COTS Id
     */
    public String getCotsId() {
        return cotsId;
    }

    public String getSdkInitTimeStamp() {
        // Queries the SDK singleton with a null context instead of using this object's fields, and
        // returns null when the SDK reports no info.
        ValbenoSDKInfo valbenoSDKInfo = SSValbenoSDK.getInstance().getValbenoSDKInfo(null);
        return valbenoSDKInfo == null ? null : valbenoSDKInfo.getSdkInitTimeStamp();
    }

    /**
     * Reset SDK initialization timestamp
     */
    public void resetSdkInitTimeStamp() {
        // Also goes through the live SDK info, and does nothing when that info is null.
        ValbenoSDKInfo valbenoSDKInfo = SSValbenoSDK.getInstance().getValbenoSDKInfo(null);
        if (valbenoSDKInfo != null) {
            valbenoSDKInfo.resetSdkInitTimeStamp();
        }
    }

    @Override
    public String toString() {
        return "WrapperSDKInfo{" +
                "sdkVersion='" + sdkVersion + '\'' +
                ", cotsId='" + cotsId + '\'' +
                ", attestationInstanceInfo=" + attestationInstance +
                ", wrapperKernelInfo=" + kernelInfos +
                '}';
    }
}
