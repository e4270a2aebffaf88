/*
 * Callback contract between a kernel and its host. Implementers supply exchange, which takes
 * request bytes and returns the reply or throws IOException, and updateUI, which takes and returns
 * an int. Default helpers give raw RSA with a public key built from modulus and exponent bytes,
 * plus SHA-1 hashing, and both return null on failure instead of throwing.
 */
package pure;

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

public interface PureKernelCallback {
    static void logIfEnabled(int level, String message) {
        // Only queries the log switch; nothing is written
        Logger.isLogEnable();
    }

    /**
     * mode is a Cipher mode constant such as Cipher.ENCRYPT_MODE; with NoPadding the message goes
     * through raw RSA unpadded. An empty modulus array throws ArrayIndexOutOfBoundsException at
     * the sign check, and that exception is not caught here.
     */
    public default byte[] rsaCipher(int  mode, byte[] module, byte[] exponent, byte[] message) {
        try {
            // Prepend a zero byte so a modulus with the high bit set is read as a positive number
            if((module[0] & 0x80) != 0)
            {
                // Example: a 128-byte modulus beginning 0xB1 becomes 129 bytes beginning 0x00
                // 0xB1.
                byte[] temp = new byte[module.length + 1];
                temp[0] = 0x00;
                System.arraycopy(module, 0, temp, 1, module.length);
                module = temp;
            }

            RSAPublicKeySpec rsaPublicKeySpec = new RSAPublicKeySpec(new BigInteger(module), new BigInteger(exponent));
            final KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            final PublicKey publicKey = keyFactory.generatePublic(rsaPublicKeySpec);

            final Cipher cipher = Cipher.getInstance("RSA/ECB/NoPadding");
            cipher.init(mode, publicKey);
            return cipher.doFinal(message);
        } catch (GeneralSecurityException e) {
            // Any key or cipher failure is printed to standard error and ends in the null return
            // below, so callers must check for null.
            System.err.println(e);
        }
        return null;
    }

    /**
     * Returns the 20-byte SHA-1 digest, or null with the exception discarded if SHA-1 is
     * unavailable.
     */
    public default byte[] sha1(byte[] message) {
        MessageDigest md;
        try {
            md = MessageDigest.getInstance("SHA-1");
            return md.digest(message);
        } catch (NoSuchAlgorithmException e) {
        }
        return null;
    }


    byte[] exchange(byte[] request) throws IOException;

    int updateUI(int uiRequest);


}
