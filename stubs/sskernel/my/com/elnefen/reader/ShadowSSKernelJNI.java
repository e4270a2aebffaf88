// Stand-in for the native kernel library behind my.com.elnefen.reader.SSKernelJNI (part of the
// tap-to-pay SDK, which no registry serves): binds its two native methods where the app runs
// (Robolectric, as a shadow named in robolectric.properties) to the SDK's online processing.
package my.com.elnefen.reader;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import my.com.elnefen.ssfasstapsdk.SSValbenoSDK;

@Implements(SSKernelJNI.class)
public class ShadowSSKernelJNI {

    private static volatile String profile;

    /** Keeps the kernel profile; 0 when it is set up, 7005 without a profile. */
    @Implementation
    protected static int initKernel(String kernelTargetProfile, int defaultTransactionReference, byte[] profileData,
                                    byte[] caPublicKeyDatabase, byte[] exceptionFileData, boolean enableVisaContactlessTest,
                                    boolean enableMasterCardContactlessTest, boolean exceptionListDataValid) {
        if (kernelTargetProfile == null || profileData == null) {
            return 7005;
        }
        profile = kernelTargetProfile;
        return 0;
    }

    /**
     * The online request of the transaction the SDK runs: amount, AID, the kernel's data record,
     * the CVM; the result code of the host's answer (0 approved, 7004 declined, 7055 failed).
     */
    @Implementation
    protected static int onlineProcessing(String amount, byte[] aid, byte[] emvData, int cvm,
                                          boolean forceOnline, boolean bypassPin) {
        return SSValbenoSDK.getInstance().getTransaction().goOnline(amount, aid, emvData, cvm, forceOnline, bypassPin);
    }
}
