package crypto;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import app.util.hex.HexUtils;

/**
 * AES helpers for the stored preferences and the log file: AES/CBC/PKCS5Padding. Only the members
 * that the callers use.
 */
public final class CryptoUtils {
    private static final SecureRandom SECURE_RANDOM = new SecureRandom();

    /** The one source of random bytes that the app's crypto shares. */
    public static SecureRandom getSecureRandom() {
        return SECURE_RANDOM;
    }

    /** RSA with PKCS#1 padding, under the key the caller gives. */
    public static final class RsaCipher {
        public static byte[] encrypt(java.security.Key key, byte[] data) throws GeneralSecurityException {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, key);
            return cipher.doFinal(data);
        }
    }

    /**
     * How keys and data are written as text. With EncodingModeHexKeyHexData the key is hex and the
     * cipher text is hex.
     */
    public enum EncodingMode {
        EncodingModeHexKeyHexData,
        EncodingModeBase64KeyHexData,
        EncodingModeBase64KeyBase64Data
    }

    public static final class CryptoUtil {

        public static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";

        public static byte[] encryptWithIv(byte[] key, byte[] iv, byte[] data) {
            return run(Cipher.ENCRYPT_MODE, key, iv, data);
        }

        /**
         * AES/CBC with a zero IV; null when there is no key.
         */
        public static byte[] encrypt(byte[] key, byte[] data) {
            if (key == null || data == null) {
                return null;
            }
            return encryptWithIv(key, new byte[16], data);
        }

        public static byte[] randomBytes(int size) {
            byte[] bytes = new byte[size];
            new SecureRandom().nextBytes(bytes);
            return bytes;
        }

        public static byte[] decryptWithIv(byte[] key, byte[] iv, byte[] data) {
            return run(Cipher.DECRYPT_MODE, key, iv, data);
        }

        /**
         * The same key and text always give the same cipher text (zero IV), so an encrypted name
         * can be looked up again. A null text gives null.
         */
        public static String encrypt(String key, String text, EncodingMode mode) {
            if (text == null) {
                return null;
            }
            byte[] keyBytes = mode == EncodingMode.EncodingModeBase64KeyHexData || mode == EncodingMode.EncodingModeBase64KeyBase64Data
                    ? Base64.getDecoder().decode(key) : HexUtils.hexToBytes(key);
            byte[] cipherText = encryptWithIv(keyBytes, new byte[16], text.getBytes(StandardCharsets.UTF_8));
            return mode == EncodingMode.EncodingModeBase64KeyBase64Data ? Base64.getEncoder().encodeToString(cipherText) : HexUtils.bytesToHex(cipherText);
        }

        public static String decrypt(String key, String cipherText, EncodingMode mode) {
            if (cipherText == null) {
                return null;
            }
            byte[] plain = mode == EncodingMode.EncodingModeBase64KeyBase64Data
                    ? decryptWithIv(Base64.getDecoder().decode(key), new byte[16], Base64.getDecoder().decode(cipherText))
                    : decryptWithIv(mode == EncodingMode.EncodingModeBase64KeyHexData ? Base64.getDecoder().decode(key) : HexUtils.hexToBytes(key), new byte[16], HexUtils.hexToBytes(cipherText));
            return new String(plain, StandardCharsets.UTF_8);
        }

        /**
         * A new random 256-bit key, in base64.
         */
        public static String generateKey() {
            byte[] key = new byte[32];
            new SecureRandom().nextBytes(key);
            return Base64.getEncoder().encodeToString(key);
        }

        /**
         * A 256-bit key, in hex, from the SHA-256 of both parts.
         */
        public static String deriveKey(String partOne, String partTwo) {
            try {
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                digest.update(partOne.getBytes(StandardCharsets.UTF_8));
                digest.update(partTwo.getBytes(StandardCharsets.UTF_8));
                return HexUtils.bytesToHex(digest.digest());
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException(e);
            }
        }

        public static byte[] run(int mode, byte[] key, byte[] iv, byte[] data) {
            try {
                Cipher cipher = Cipher.getInstance(TRANSFORMATION);
                cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
                return cipher.doFinal(data);
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * AES/CBC/PKCS5Padding with a zero IV under a Base64 key, for the values and names of the
     * third-party integration's intent extras: the same text always gives the same cipher text, so
     * an encrypted extra name can be looked up and removed again. The cipher text is hex or Base64
     * as the EncodingMode says.
     */
    public static final class Codec {

        /**
         * The key that this app and the partner apps that call it share (Base64 of 32 bytes).
         */
        private static final String KEY = "oKBNJogEZABnbhpbl/9dLxDiTqPOmvPZNmu2i2j73UI=";

        public static String getKey() {
            return KEY;
        }

        /**
         * Null for null text.
         */
        public static String encrypt(String key, String text, EncodingMode mode) {
            if (text == null) {
                return null;
            }
            byte[] cipherText = CryptoUtil.encryptWithIv(Base64.getDecoder().decode(key), new byte[16], text.getBytes(StandardCharsets.UTF_8));
            return mode == EncodingMode.EncodingModeBase64KeyBase64Data ? Base64.getEncoder().encodeToString(cipherText) : HexUtils.bytesToHex(cipherText);
        }

        /**
         * Null when the text is null or is not a cipher text of this key in this mode.
         */
        public static String decrypt(String key, String cipherText, EncodingMode mode) {
            if (cipherText == null) {
                return null;
            }
            try {
                byte[] data = mode == EncodingMode.EncodingModeBase64KeyBase64Data ? Base64.getDecoder().decode(cipherText) : HexUtils.hexToBytes(cipherText);
                byte[] plain = CryptoUtil.decryptWithIv(Base64.getDecoder().decode(key), new byte[16], data);
                return new String(plain, StandardCharsets.UTF_8);
            } catch (RuntimeException e) {
                return null;
            }
        }
    }
}
