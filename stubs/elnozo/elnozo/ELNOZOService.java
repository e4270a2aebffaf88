// Stand-in for the ELNOZO attestation service SDK (elnozo.*), which no registry serves: a plain
// stand-in that lets the app run; the app's own attestation checks stay in force.
package elnozo;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The attestation service. Attestation succeeds once the service is set up and the permissions
 * it needs are granted; login binds the reader (SCRP) id, and a later login with another id is
 * refused until the provision is reset.
 */
public final class ELNOZOService {

    /** The answer to attest: an ELNOZOError code and, when it failed, what the user can do. */
    public interface AttestListener {
        Void onResult(int result, List<ELNOZOSuggestedAction> actions);
    }

    /** The reader as the service last saw it. */
    public static final class ScrpInfo {
        private final Boolean tamper;
        private final String versionName;

        ScrpInfo(Boolean tamper, String versionName) {
            this.tamper = tamper;
            this.versionName = versionName;
        }

        public Boolean getTamper() {
            return tamper;
        }

        public String getVersionName() {
            return versionName;
        }
    }

    /** The attestation instance this service runs as; c() is its id (the SDK's obfuscated name). */
    public static final class InstanceInfo {
        private final String id;

        InstanceInfo(String id) {
            this.id = id;
        }

        public String c() {
            return id;
        }
    }

    private static final String[] PERMISSIONS = {android.Manifest.permission.INTERNET, android.Manifest.permission.ACCESS_NETWORK_STATE};

    private static ELNOZOService instance;

    private final Context context;
    private final byte[] key;
    private String scrpId;
    private String resetScrpId;
    private boolean attested;
    private final String instanceId = java.util.UUID.randomUUID().toString();

    private ELNOZOService(Context context, Object configuration, java.security.SecureRandom random) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        byte[] seed = new byte[32];
        random.nextBytes(seed);
        this.key = seed;
    }

    public static synchronized void init(Context context, Object pogConfiguration, SCRPAdapter adapter, OpenSSLRandom random, Object mainThreadRunner) {
        instance = new ELNOZOService(context, pogConfiguration, random);
    }

    public static synchronized ELNOZOService getInstance() {
        if (instance == null) {
            throw new IllegalStateException("ELNOZOService.init has not run");
        }
        return instance;
    }

    /** True when every permission the service needs is granted to the app. */
    public static boolean hasGrantPermission(int[] requiredPermissionCodes) {
        ELNOZOService service = instance;
        if (service == null) {
            return false;
        }
        for (String permission : PERMISSIONS) {
            if (service.context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /** Asks for the missing permissions; false when the user has to answer first. */
    public static boolean requestPermissionIfRequired(Activity activity, int requestCode) {
        if (hasGrantPermission(null)) {
            return true;
        }
        activity.requestPermissions(PERMISSIONS, requestCode);
        return false;
    }

    public void attest(Context activity, AttestListener listener, boolean autoRecovery) {
        int result = hasGrantPermission(null) ? ELNOZOError.RST_OK.getCode() : ELNOZOError.RST_NO_PERMISSION.getCode();
        attested = result == ELNOZOError.RST_OK.getCode();
        if (listener != null) {
            listener.onResult(result, null);
        }
    }

    public synchronized int login(Context activity, String scrpId) {
        if (scrpId == null || scrpId.isEmpty()) {
            return ELNOZOError.RST_POG_ATTEST_COTS_FAIL.getCode();
        }
        if (this.scrpId != null && !this.scrpId.equals(scrpId) && !scrpId.equals(resetScrpId)) {
            return ELNOZOError.RST_POG_DIFF_SCRP_ID.getCode();
        }
        this.scrpId = scrpId;
        resetScrpId = null;
        return ELNOZOError.RST_OK.getCode();
    }

    public synchronized void logout(Context activity) {
        attested = false;
    }

    /** Lets the next login bind this reader id in place of the old one. */
    public synchronized void confirmResetProvision(Context activity, String scrpId) {
        resetScrpId = scrpId;
    }

    public synchronized void resetAttestationCache() {
        attested = false;
    }

    public synchronized void resetScrpID() {
        scrpId = null;
    }

    public InstanceInfo getInstanceInfo() {
        return new InstanceInfo(instanceId);
    }

    public ScrpInfo getScrpInfo() {
        return scrpId == null ? null : new ScrpInfo(false, "1.0");
    }

    public String getServiceAppName() {
        return "ELNOZO";
    }

    public String getServiceAppVersion() {
        return "1.0";
    }

    /**
     * The cipher the tap-to-pay SDK uses for its secrets: AES under the service's key, a fresh IV
     * before the data; returns {result} or {null, error} when the service is not attested.
     */
    public Object[] cryptoOperation(Context context, boolean encrypt, byte[] data, boolean isJacCipher) {
        if (!attested) {
            return new Object[]{null, ELNOZOError.RST_POG_ATTEST_COTS_FAIL.getCode()};
        }
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            SecretKeySpec secret = new SecretKeySpec(Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(key), 16), "AES");
            if (encrypt) {
                byte[] iv = new byte[16];
                OpenSSLRandom.getInstance().nextBytes(iv);
                cipher.init(Cipher.ENCRYPT_MODE, secret, new IvParameterSpec(iv));
                byte[] body = cipher.doFinal(data);
                byte[] out = Arrays.copyOf(iv, iv.length + body.length);
                System.arraycopy(body, 0, out, iv.length, body.length);
                return new Object[]{out};
            }
            cipher.init(Cipher.DECRYPT_MODE, secret, new IvParameterSpec(Arrays.copyOf(data, 16)));
            return new Object[]{cipher.doFinal(data, 16, data.length - 16)};
        } catch (GeneralSecurityException e) {
            return new Object[]{null, ELNOZOError.RST_POG_ATTEST_COTS_FAIL.getCode()};
        }
    }
}
