/*
 * The two default methods do the kernel's public-key RSA and SHA-1 hashing with standard JCA
 * providers. Both return null on failure instead of throwing, so callers must check for null. The
 * abstract methods are left to the host.
 */
package meldedex;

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

/**
 * Callback from the MELDEDEX kernel to its host. The default methods give the kernel raw RSA and
 * SHA-1. The abstract ones hand the UI, card exchange, PIN entry and online requests to the host.
 */
public interface MELDEDEXKernelCallback {
    static void checkLogEnabled(int level, String tag) {
        Logger.isLogEnable();
    }

    default byte[] rsaCipher(int opmode, byte[] modulus,
                                        byte[] exponent, byte[] text) {
        try {
            // Keep the modulus positive for BigInteger
            if ((modulus[0] & 0x00000080) != 0) {
                // BigInteger reads bytes as two's complement, so a modulus whose first byte is,
                // say, 0xC1 would come out negative. Prepending 0x00 makes it one byte longer and
                // positive with the same magnitude.
                byte[] bytes = new byte[modulus.length + 1];
                bytes[0] = 0;
                System.arraycopy(modulus, 0, bytes, 1, modulus.length);
                modulus = bytes;
            }

            RSAPublicKeySpec pubkeySpec;
            pubkeySpec = new RSAPublicKeySpec(
                    new BigInteger(modulus), new BigInteger(exponent));

            KeyFactory kf = KeyFactory.getInstance("RSA");
            PublicKey publicKey = kf.generatePublic(pubkeySpec);

            // NoPadding makes this bare modular exponentiation. The input must not exceed the
            // modulus in value. opmode goes straight to Cipher.init.
            Cipher c = Cipher.getInstance("RSA/ECB/NoPadding");
            c.init(opmode, publicKey);
            byte[] output2 = c.doFinal(text);

            return output2;
        } catch (GeneralSecurityException e) {
            System.err.println(e);
            return null;
        }
    }

    default byte[] sha1(byte[] input){
        try {
            MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
            byte[] sha1Digest = sha1.digest(input);
            return sha1Digest;
        }
        catch(NoSuchAlgorithmException e){
            // Null is returned only if the platform has no SHA-1 provider.
            return null;
        }
    }

    int updateUI(int state);

    byte[] exchange(byte[] capdu) throws IOException;

    int requestPINEntry(byte[] pinTryCounter, byte[] encryptedPin);

    byte[] requestGoOnline(byte[] qualifyingData);
}
