/*
 * Callback contract the JCB kernel relies on. Implementers supply card exchange and UI signalling,
 * while raw public-key RSA and SHA-1 hashing come as default methods built on the standard Java
 * security APIs.
 */
package jcb;

import common.emv.util.Logger;

import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.Cipher;

public interface JCBKernelCallback {

    static void logIfEnabled(int tag, String message) {
        if (Logger.isLogEnable()) {

        }
    }

    /**
     * This call back must perform cipher operation using PublicKey, algorithm RSA
     * and padding NOPADDING
     */
    default byte[] rsaCipher(int mode, byte[] modulus, byte[] exponent, byte[] data) {
        try {
            // BigInteger reads bytes as two's complement, so a modulus whose first byte has its
            // top bit set, such as 0x9A, would turn negative; a leading zero byte keeps it
            // positive. An empty modulus throws here and is not caught.
            if ((modulus[0] & 0x80) != 0) {
                byte[] newModulus = new byte[modulus.length + 1];
                newModulus[0] = 0;
                System.arraycopy(modulus, 0, newModulus, 1, modulus.length);
                modulus = newModulus;
            }

            RSAPublicKeySpec publicKeySpec = new RSAPublicKeySpec(new BigInteger(modulus), new BigInteger(exponent));
            KeyFactory factory = KeyFactory.getInstance("RSA");
            PublicKey publicKey = factory.generatePublic(publicKeySpec);

            // NoPadding applies the bare RSA operation, so data longer than the modulus fails and
            // ends in the null return; mode is a Cipher mode such as Cipher.ENCRYPT_MODE.
            Cipher cipher = Cipher.getInstance("RSA/ECB/NoPadding");
            cipher.init(mode, publicKey);
            return cipher.doFinal(data);

        } catch (GeneralSecurityException ex) {
            // Any key or cipher failure is printed and null is returned, so callers must check for
            // null.
            System.err.println(ex);
            return null;
        }
    }

    default byte[] sha1(byte[] message) {
        try {
            // Yields a 20-byte digest; null is returned only if SHA-1 is unavailable.
            MessageDigest sha = MessageDigest.getInstance("SHA-1");
            return sha.digest(message);
        } catch (NoSuchAlgorithmException e) {
        }

        return null;
    }

    /**
     * Exchange reader-terminal data with contactless interface reader-terminal.
     */
    byte[] exchange(byte[] data) throws IOException;

    /**
     * Call back to update user visible signals. Device should display message based on
     * the request
     */
    int updateUI(int userRequest);

}
