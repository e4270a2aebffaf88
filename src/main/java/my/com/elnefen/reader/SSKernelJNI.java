/*
 * Declares two static native entry points into a kernel library. Calling either throws
 * UnsatisfiedLinkError until the library that holds them has been loaded.
 */
package my.com.elnefen.reader;

public class SSKernelJNI {
    public static native int initKernel(String pInKernelTargetProfile, int pInDefaultTransactionReference,
            byte[] pInProfile, byte[] pInCAPublicKeyDataBase, byte[] pInExceptionFileData, boolean pInEnableVisaContactlessTest, boolean pInEnableMasterCardContactlessTest, boolean pInExceptionListDataValid);
    /**
     * The caller allocates pOutS2, and the native side can write into that array in place.
     */
    public static native int onlineProcessing(String pInKernelTargetProfile, byte[] pInS1, byte[] pOutS2, int pIOTransactionReferenceIndex, boolean pInDecryptionNeeded, boolean pInEnableBarCodeTransactions);
}
