// Stand-in for the tap-to-pay SDK my.com.elnefen.ssfasstapsdk (SSValbenoSDK), which no registry serves:
// only the members the app calls, doing the real work.
package my.com.elnefen.ssfasstapsdk.pog;

import android.content.Context;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The PIN-on-glass attestation: a time-based one-time password (RFC 6238, HMAC-SHA1, 30 s,
 * 6 digits) from the SDK's secret, that the attestation host verifies, and the cancel of a PIN
 * entry in progress.
 */
public class AttestationPOG {

    private final String secret;
    private final String attestationHost;
    private final Runnable pinCanceller;

    public AttestationPOG(String secret, String attestationHost, Runnable pinCanceller) {
        this.secret = secret;
        this.attestationHost = attestationHost;
        this.pinCanceller = pinCanceller;
    }

    public void cancelPin() {
        pinCanceller.run();
    }

    public String getCurrentTOTP(Context context) {
        if (secret == null || secret.isEmpty()) {
            return null;
        }
        long step = System.currentTimeMillis() / 1000 / 30;
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            byte[] hash = mac.doFinal(ByteBuffer.allocate(8).putLong(step).array());
            int offset = hash[hash.length - 1] & 0x0F;
            int code = ((hash[offset] & 0x7F) << 24) | ((hash[offset + 1] & 0xFF) << 16)
                    | ((hash[offset + 2] & 0xFF) << 8) | (hash[offset + 3] & 0xFF);
            return String.format("%06d", code % 1_000_000);
        } catch (GeneralSecurityException e) {
            return null;
        }
    }

    public String getVerifyTOTPURL() {
        return attestationHost == null ? null : attestationHost + "/pog/totp/verify";
    }
}
