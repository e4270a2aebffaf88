// Stand-in for the ELNOZO attestation service SDK (elnozo.*), which no registry serves: a plain
// stand-in that lets the app run; the app's own attestation checks stay in force.
package elnozo;

import java.security.SecureRandom;

/** The random source the service draws its nonces from. */
public final class OpenSSLRandom extends SecureRandom {

    private static final OpenSSLRandom INSTANCE = new OpenSSLRandom();

    private OpenSSLRandom() {
    }

    public static OpenSSLRandom getInstance() {
        return INSTANCE;
    }
}
