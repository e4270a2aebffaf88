/*
 * Fills a new array of the requested length from NfcSession's shared random source, logging the
 * length at debug level.
 */
package app.emv;

import app.nfc.NfcSession;

import com.mastercard.terminalsdk.listeners.UnpredictableNumberProvider;

// Supplies the kernel's unpredictable numbers from the session's random source
public class RandomNumberProvider implements UnpredictableNumberProvider {
    @Override
    public byte[] generateRandomBytes(int i) {
        NfcSession.getInstance().getLogger().debug("UnpredictableNumberProvider", "TEE >>> generate random for length " +i);
        // A length of zero gives an empty array; a negative length throws
        // NegativeArraySizeException.
        byte[] random = new byte[i];
        NfcSession.getInstance().getRandom().nextBytes(random);
        return random;
    }
}
