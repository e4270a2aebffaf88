// Stand-in for the tap-to-pay SDK my.com.elnefen.ssfasstapsdk (SSValbenoSDK), which no registry serves:
// only the members the app calls, doing the real work.
package my.com.elnefen.ssfasstapsdk;

import android.content.Context;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import my.com.elnefen.ssfasstapsdk.pog.AttestationInstanceInfo;
import my.com.elnefen.ssfasstapsdk.pog.AttestationPOG;
import my.com.elnefen.ssfasstapsdk.transaction.KernelRoute;
import my.com.elnefen.ssfasstapsdk.transaction.Transaction;

/** The tap-to-pay SDK: set up once with init, then getInstance. */
public final class SSValbenoSDK {

    /** The app's cipher for the SDK's secrets (e.g. through its attestation service). */
    public interface EncryptionModel {
        Object[] cipherOperation(boolean isEncrypterOperation, byte[] data, boolean isJACCIPHER);
    }

    public static final String VERSION = "stand-in 1.0";

    private static SSValbenoSDK instance;

    private final ValbenoSDKConfiguration configuration;
    private final EncryptionModel encryptionModel;
    private final Transaction transaction;
    private final AttestationPOG attestationPog;
    private final ValbenoSDKInfo info;

    private SSValbenoSDK(Context context, ValbenoSDKConfiguration configuration, EncryptionModel encryptionModel) {
        this.configuration = configuration;
        this.encryptionModel = encryptionModel;
        this.transaction = new Transaction(context, configuration.libSecretKey,
                Boolean.TRUE.equals(configuration.isProductionMode), configuration.sharedSecureRandom);
        this.attestationPog = Boolean.TRUE.equals(configuration.enableAttestation)
                ? new AttestationPOG(configuration.libSecretKey, configuration.attestationHost, transaction::cancelPin) : null;
        String cotsId = UUID.nameUUIDFromBytes((context.getPackageName() + "/" + configuration.clientID)
                .getBytes(StandardCharsets.UTF_8)).toString();
        this.info = new ValbenoSDKInfo(VERSION, cotsId,
                new AttestationInstanceInfo(cotsId, configuration.clientID, null, null, null),
                new KernelInfo[]{new KernelInfo("M/Chip", "stand-in", ""), new KernelInfo("JCB", "stand-in", ""),
                        new KernelInfo("MELDEDEX", "stand-in", ""), new KernelInfo("Pure", "stand-in", ""),
                        new KernelInfo("Discover", "stand-in", "")},
                new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date()));
    }

    public static synchronized void init(Context context, ValbenoSDKConfiguration configuration) {
        init(context, configuration, null);
    }

    public static synchronized void init(Context context, ValbenoSDKConfiguration configuration, EncryptionModel encryptionModel) {
        if (context == null || configuration == null) {
            throw new IllegalArgumentException("context and configuration are required");
        }
        instance = new SSValbenoSDK(context, configuration, encryptionModel);
    }

    public static synchronized SSValbenoSDK getInstance() {
        if (instance == null) {
            throw new IllegalStateException("SSValbenoSDK.init has not run");
        }
        return instance;
    }

    public Transaction getTransaction() {
        return transaction;
    }

    /** Null when attestation is off in the configuration. */
    public AttestationPOG getAttestationPog() {
        return attestationPog;
    }

    /** The schemes the SDK has kernels for, one bit each (Visa 2, Mastercard 4, JCB 8...). */
    public int getCardSchemeSupported() {
        return KernelRoute.supportedSchemes();
    }

    public ValbenoSDKInfo getValbenoSDKInfo(Context context) {
        return info;
    }
}
