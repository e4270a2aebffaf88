package crypto;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import app.util.hex.HexUtils;
import error.ErrorType;
import error.ReaderException;

/**
 * Digests. Only the members that the callers use.
 */
public final class CipherUtil {

    public static byte[] sha256(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The SHA-256 digest of the data, as the session's digests and masked keys are sent; a platform
     * without the digest is a reader error.
     */
    public static byte[] encode(byte[] data) throws ReaderException {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (GeneralSecurityException e) {
            throw new ReaderException("SSMobileMPOSCoreErrorDomain", ErrorType.SSErrorTypeApplication, null, null, e.getMessage(), null, null);
        }
    }

    /**
     * The SHA-256 of the bytes that the hex text stands for, as lowercase hex: the hash that the
     * third-party web payment request and response carry.
     */
    public static String hash(String hexData) {
        try {
            byte[] data = hexData != null ? HexUtils.hexToBytes(hexData) : null;
            return HexUtils.bytesToHex(MessageDigest.getInstance("SHA-256").digest(data != null ? data : new byte[0]));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
