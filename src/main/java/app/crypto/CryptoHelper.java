/*
 * Static helpers that pass encryption and random-byte requests on to CryptoUtils.CryptoUtil,
 * turning a hex key string into raw bytes before encrypting.
 */
package app.crypto;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import app.util.hex.HexUtils;
import crypto.CryptoUtils;

public final class CryptoHelper {

    /**
     * cryptoKey must be hex text; its decoded bytes go to CryptoUtil.encrypt as the first argument
     * and the plain text as the second, the reverse of this method's own order.
     */
    public static final byte[] encrypt(byte[] plainText, String cryptoKey) {
        return CryptoUtils.CryptoUtil.encrypt(HexUtils.hexToBytes(cryptoKey), plainText);
    }

    /**
     * Returns whatever CryptoUtil.randomBytes produces for the requested size.
     */
    public static final byte[] randomBytes(int size) {
        return CryptoUtils.CryptoUtil.randomBytes(size);
    }

    public static final byte[] processBytes(byte[] plainText) {
        return processBytesInternal(plainText);
    }

    // Empty input yields an empty array; any other input ends in a NullPointerException.
    public static byte[] processBytesInternal(byte[] plainText) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (plainText == null || plainText.length == 0) {
            return out.toByteArray();
        }
        try {
            if (false) {
                throw new IOException();
            }
            randomBytes(32);
        } catch (IOException e) {
            return out.toByteArray();
        }
        throw null;
    }
}
