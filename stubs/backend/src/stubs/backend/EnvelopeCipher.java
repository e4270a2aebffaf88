/*
 * Stand-in for the mPOS backend server (not shipped with the app): the server side of the service
 * payload encryption that app.service.KeyManager does on the client.
 *
 * Keys are RSA-2048, exchanged as "pkXML": <RSAKeyValue><Modulus>..</Modulus><Exponent>..</Exponent></RSAKeyValue>
 * with base64 big-endian unsigned values. A body is sealed for one RSA public key as
 *     keyId ":" base64(RSA-OAEP(SHA-256) wrapped AES-256 key) ":" base64(12-byte IV) ":" base64(AES-GCM ciphertext)
 * where keyId is the first 16 hex digits of the SHA-256 of the public key's X.509 encoding.
 */
package stubs.backend;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;
import javax.crypto.spec.SecretKeySpec;

final class EnvelopeCipher {
    private static final Pattern MODULUS = Pattern.compile("<Modulus>([^<]+)</Modulus>");
    private static final Pattern EXPONENT = Pattern.compile("<Exponent>([^<]+)</Exponent>");
    private static final OAEPParameterSpec OAEP = new OAEPParameterSpec(
            "SHA-256", "MGF1", MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT);

    private final SecureRandom random;

    EnvelopeCipher(SecureRandom random) {
        this.random = random;
    }

    KeyPair newKeyPair() throws GeneralSecurityException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048, random);
        return generator.generateKeyPair();
    }

    static PrivateKey privateKeyOf(String pkcs8Base64) throws GeneralSecurityException {
        return KeyFactory.getInstance("RSA")
                .generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(pkcs8Base64)));
    }

    static String toXml(PublicKey key) {
        RSAPublicKey rsa = (RSAPublicKey) key;
        return "<RSAKeyValue><Modulus>" + unsigned(rsa.getModulus()) + "</Modulus><Exponent>"
                + unsigned(rsa.getPublicExponent()) + "</Exponent></RSAKeyValue>";
    }

    static PublicKey fromXml(String xml) throws GeneralSecurityException {
        Matcher modulus = MODULUS.matcher(xml);
        Matcher exponent = EXPONENT.matcher(xml);
        if (!modulus.find() || !exponent.find()) throw new GeneralSecurityException("not an RSA key value");
        return KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(
                new BigInteger(1, Base64.getDecoder().decode(modulus.group(1).trim())),
                new BigInteger(1, Base64.getDecoder().decode(exponent.group(1).trim()))));
    }

    static String keyId(PublicKey key) throws GeneralSecurityException {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(key.getEncoded());
        StringBuilder id = new StringBuilder();
        for (int i = 0; i < 8; i++) id.append(String.format("%02x", digest[i]));
        return id.toString();
    }

    /** The key id a sealed body names, or null for a body that is not sealed (plain JSON). */
    static String keyIdOf(String body) {
        if (body.trim().startsWith("{")) return null;
        String[] parts = body.trim().split(":");
        return parts.length == 4 ? parts[0] : null;
    }

    String seal(PublicKey recipient, String text) throws GeneralSecurityException {
        KeyGenerator generator = KeyGenerator.getInstance("AES");
        generator.init(256, random);
        SecretKey contentKey = generator.generateKey();
        byte[] iv = new byte[12];
        random.nextBytes(iv);

        Cipher aes = Cipher.getInstance("AES/GCM/NoPadding");
        aes.init(Cipher.ENCRYPT_MODE, contentKey, new GCMParameterSpec(128, iv));
        byte[] sealed = aes.doFinal(text.getBytes(StandardCharsets.UTF_8));

        Cipher rsa = Cipher.getInstance("RSA/ECB/OAEPPadding");
        rsa.init(Cipher.ENCRYPT_MODE, recipient, OAEP, random);
        byte[] wrapped = rsa.doFinal(contentKey.getEncoded());

        Base64.Encoder b64 = Base64.getEncoder();
        return keyId(recipient) + ":" + b64.encodeToString(wrapped) + ":" + b64.encodeToString(iv) + ":"
                + b64.encodeToString(sealed);
    }

    static String open(PrivateKey key, String body) throws GeneralSecurityException {
        String[] parts = body.trim().split(":");
        if (parts.length != 4) throw new GeneralSecurityException("not a sealed body");
        Base64.Decoder b64 = Base64.getDecoder();
        Cipher rsa = Cipher.getInstance("RSA/ECB/OAEPPadding");
        rsa.init(Cipher.DECRYPT_MODE, key, OAEP);
        SecretKey contentKey = new SecretKeySpec(rsa.doFinal(b64.decode(parts[1])), "AES");
        Cipher aes = Cipher.getInstance("AES/GCM/NoPadding");
        aes.init(Cipher.DECRYPT_MODE, contentKey, new GCMParameterSpec(128, b64.decode(parts[2])));
        return new String(aes.doFinal(b64.decode(parts[3])), StandardCharsets.UTF_8);
    }

    private static String unsigned(BigInteger value) {
        byte[] bytes = value.toByteArray();
        if (bytes.length > 1 && bytes[0] == 0) {
            byte[] trimmed = new byte[bytes.length - 1];
            System.arraycopy(bytes, 1, trimmed, 0, trimmed.length);
            bytes = trimmed;
        }
        return Base64.getEncoder().encodeToString(bytes);
    }
}
