/*
 * Supplies the elliptic-curve steps of a key exchange: generating a secp256r1 key pair, converting
 * public keys to and from x and y coordinate bytes, and computing an ECDH shared secret.
 * deriveKeyMaterial expands a secret into key material with an HMAC-SHA256 extract-then-expand
 * derivation. EcPoint carries the coordinates plus the curve parameters. fromPublicKey fixes each
 * coordinate to 32 bytes through trailingBytes, and toPublicKey rebuilds a key after
 * toPositiveBytes makes BigInteger read the bytes as unsigned. deriveKeyMaterial builds each block
 * with kdfInput and hmacSha256.
 */
package bluetooth.reader;

import cardreader.BaseDeviceManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;

import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Elliptic curve cryptography (ECC) functions.
 */
public final class EcCrypto {

    /**
     * Holds the affine coordinates as big-endian bytes, together with the curve parameters needed
     * to rebuild a key; the arrays are stored as given, not copied.
     */
    public static final class EcPoint {
        public final byte[] x;

        public final byte[] y;

        public final ECParameterSpec params;

        public EcPoint(final byte[] x,
                       final byte[] y,
                       final ECParameterSpec params) {
            this.x = x;
            this.y = y;
            this.params = params;
        }

        /**
         * Converts a java public key to a point.
         *
         * @param publicKey the public key.
         * @return the public key as a point, null if the provided public key is not an EC key.
         */
        public static EcPoint fromPublicKey(final PublicKey publicKey) {
            if (isEcPublicKey(publicKey)) {
                final ECPublicKey ecPublicKey = (ECPublicKey)publicKey;
                final ECPoint point = ecPublicKey.getW();
                final BigInteger affineX = point.getAffineX();
                final BigInteger affineY = point.getAffineY();
                // BigInteger.toByteArray may add a leading sign byte, giving 33 bytes, or return
                // fewer than 32 bytes for a small value; trailingBytes makes both exactly 32
                // bytes.
                final byte[] x = trailingBytes(affineX.toByteArray(), 32);
                final byte[] y = trailingBytes(affineY.toByteArray(), 32);
                return new EcPoint(x, y, ecPublicKey.getParams());
            }
            return null;
        }

        public static boolean isEcPublicKey(final PublicKey publicKey) {
            return publicKey instanceof ECPublicKey;
        }

        /**
         * Rejects null arguments with IllegalArgumentException, then builds the key through the
         * platform EC KeyFactory.
         */
        public static ECPublicKey toPublicKey(byte[] x, byte[] y, ECParameterSpec param) throws NoSuchAlgorithmException, InvalidKeySpecException {
            require(x != null, "x");
            require(y != null, "y");
            require(param != null, "param");
            // The coordinates are unsigned big-endian; without padding, a first byte of 0x80 or
            // more would be read as a negative number.
            final byte[] positiveX = toPositiveBytes(x);
            final byte[] positiveY = toPositiveBytes(y);
            final ECPublicKeySpec publicKeySpec = new ECPublicKeySpec(new ECPoint(new BigInteger(positiveX), new BigInteger(positiveY)), param);
            final KeyFactory factory = KeyFactory.getInstance("EC");
            final ECPublicKey publicKey = (ECPublicKey)factory.generatePublic(publicKeySpec);
            return publicKey;
        }
    }

    public static KeyPair generateKeyPair(int keySize) throws InvalidAlgorithmParameterException, NoSuchAlgorithmException {
        final KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance("EC");
        keyPairGenerator.initialize(new ECGenParameterSpec("secp256r1"));
        return keyPairGenerator.generateKeyPair();
    }

    public static KeyPair generateP256KeyPair() throws InvalidAlgorithmParameterException, NoSuchAlgorithmException {
        return generateKeyPair(256);
    }

    /**
     * Runs a single-phase ECDH agreement between the local private key and the peer's public key
     * and returns the raw shared secret; both keys must use the same curve.
     */
    public static byte[] ecdhSecret(final ECPrivateKey host, final ECPublicKey card) throws InvalidKeyException, NoSuchAlgorithmException {
        final KeyAgreement keyAgree = KeyAgreement.getInstance("ECDH");
        keyAgree.init(host);
        keyAgree.doPhase(card, true);
        return keyAgree.generateSecret();
    }

    public static void require(final boolean requirement, final String details) {
        if (!requirement) {
            throw new IllegalArgumentException(("invalid argument: " + details));
        }
    }

    // In order to interpret the byte array as a positive biginteger
    public static byte[] toPositiveBytes(byte[] source) {
        // An empty source throws ArrayIndexOutOfBoundsException, since index 0 is read. Example:
        // 80 01 becomes 00 80 01, read as 32769 instead of as a negative value.
        if ((source[0] & 0x80) != 0) {
            byte[] padded = new byte[source.length + 1];
            // pad one leading byte with 0x00 so that BigInteger reads the value as positive
            padded[0] = 0x0;
            System.arraycopy(source, 0, padded, 1, source.length);
            return padded;
        } else {
            return source;
        }
    }

    /**
     * Extract step: s = HMAC(salt, keyMaterial). Expand step: block n = HMAC(s, previous block,
     * info, n), with n counted from 1; the blocks are concatenated and cut to size bytes. Example:
     * size 40 needs ceil(40 / 32) = 2 blocks, and the first 40 of their 64 bytes are returned.
     */
    public static byte[] deriveKeyMaterial(int size, byte[] keyMaterial, byte[] salt, byte[] info) throws IOException {
        if ((salt == null) || (salt.length == 0)) {
            // an empty salt is replaced by zero bytes of the requested size
            salt = new byte[size];
            // fill with zero
            Arrays.fill(salt, (byte)0x0);
        }

        final byte[] s = hmacSha256(salt, keyMaterial);
        final ByteArrayOutputStream t = new ByteArrayOutputStream();

        int idx = 1;
        byte[] kdfTerm = null;
        final int digestLength = 32;
        final int loopCount = (int)Math.ceil(size / (double)digestLength);
        while (idx <= loopCount) {
            // The first block has no previous block, so its input is only info followed by the
            // counter.
            final byte[] kdfInput = kdfInput(kdfTerm, info, idx);
            kdfTerm = hmacSha256(s, kdfInput);
            t.write(kdfTerm);
            idx += 1;
        }

        final byte[] keyingMaterial = Arrays.copyOf(t.toByteArray(), size);
        return keyingMaterial;
    }

    /**
     * ByteArrayOutputStream.write(int) keeps only the low 8 bits of i, so the counter takes one
     * byte and wraps after 255 blocks.
     */
    public static byte[] kdfInput(byte[] k, byte[] otherInfo, int i) throws IOException {
        final ByteArrayOutputStream s = new ByteArrayOutputStream(32);
        if (k != null) {
            s.write(k);
        }
        if (otherInfo != null) {
            s.write(otherInfo);
        }
        s.write(i);
        return s.toByteArray();
    }

    /**
     * Returns exactly size bytes holding the value right-aligned. Shorter input is left-padded
     * with zeros, longer input keeps its last size bytes, and input of exactly size bytes is
     * returned itself. Example: a 33-byte array with a leading zero sign byte yields its last 32
     * bytes.
     */
    public static byte[] trailingBytes(byte[] source, int size) {
        if (source.length < size) {
            // left-pad with zero bytes up to the requested size
            final byte[] padded = new byte[size];
            System.arraycopy(source, 0, padded, size - source.length, source.length);
            return padded;
        }
        if (source.length <= size) {
            return source;
        }
        return Arrays.copyOfRange(source, source.length - size, source.length);
    }

    public static byte[] hmacSha256(byte[] key, byte[] input) {
        return hmacSha256Range(key, input, 0, input.length);
    }

    /**
     * Uses a new Mac for each call. Any failure is logged and rethrown as an unchecked
     * RuntimeException.
     */
    public static byte[] hmacSha256Range(byte[] key, byte[] input, int offset, int length) {
        try {
            final Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            mac.update(input, offset, length);
            return mac.doFinal();
        } catch (Exception exp) {
            BaseDeviceManager.getFactory().getLogger().error("hmac error. " + exp);
            throw new RuntimeException(exp);
        }
    }
}
