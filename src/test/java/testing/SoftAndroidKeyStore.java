/*
 * Registers a security provider named "AndroidKeyStore" that keeps keys in two static maps: RSA
 * pairs in one, AES keys in the other. The key-pair and key generators create real keys through
 * the JDK providers and file them under the alias from the spec given at initialisation. The key
 * store then reads them back by alias. Because the maps are static, keys outlive a provider
 * instance and persist for the life of the JVM.
 */
package testing;

import android.security.KeyPairGeneratorSpec;
import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGenerator;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;

/**
 * The device's key store ("AndroidKeyStore"), which Robolectric lacks, held in memory for the tests: RSA pairs
 * generated under the alias of their KeyPairGeneratorSpec, and AES keys under that of their KeyGenParameterSpec,
 * read back by alias.
 */
public final class SoftAndroidKeyStore extends Provider {
    /**
     * Keys are held by alias; generating again under the same alias replaces the earlier entry.
     */
    static final Map<String, KeyPair> PAIRS = new ConcurrentHashMap<>();
    static final Map<String, SecretKey> SECRETS = new ConcurrentHashMap<>();

    public SoftAndroidKeyStore() {
        super("AndroidKeyStore", "1.0", "device key store, in memory");
        put("KeyStore.AndroidKeyStore", Store.class.getName());
        put("KeyPairGenerator.RSA", Generator.class.getName());
        put("KeyGenerator.AES", SecretGenerator.class.getName());
    }

    public static void install() {
        // The provider is added only when none of this name is registered, so repeated calls keep
        // the first one. Because the maps are shared, any instance sees the same keys.
        if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(new SoftAndroidKeyStore());
    }

    public static final class Generator extends KeyPairGeneratorSpi {
        private String alias;

        /**
         * The requested size is ignored; generation always makes 2048-bit RSA pairs.
         */
        @Override
        public void initialize(int keySize, SecureRandom random) {
        }

        @Override
        public void initialize(AlgorithmParameterSpec params, SecureRandom random) {
            // Callers must initialise with a KeyPairGeneratorSpec; any other spec type fails the
            // cast with ClassCastException.
            alias = ((KeyPairGeneratorSpec) params).getKeystoreAlias();
        }

        @Override
        public KeyPair generateKeyPair() {
            try {
                // The pair is created by the JDK's own RSA provider, so this provider never
                // handles its own request.
                KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", "SunRsaSign");
                generator.initialize(2048);
                KeyPair pair = generator.generateKeyPair();
                // The alias must have been set by the spec before this call. ConcurrentHashMap
                // rejects a null key, and the resulting exception is wrapped below as
                // IllegalStateException.
                PAIRS.put(alias, pair);
                return pair;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public static final class SecretGenerator extends KeyGeneratorSpi {
        private String alias;

        @Override
        protected void engineInit(SecureRandom random) {
        }

        @Override
        protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) {
            // Only a KeyGenParameterSpec is accepted, and its alias names the key; the size is
            // fixed at 256 bits below.
            alias = ((KeyGenParameterSpec) params).getKeystoreAlias();
        }

        @Override
        protected void engineInit(int keySize, SecureRandom random) {
        }

        @Override
        protected SecretKey engineGenerateKey() {
            try {
                KeyGenerator generator = KeyGenerator.getInstance("AES", "SunJCE");
                generator.init(256);
                SecretKey key = generator.generateKey();
                SECRETS.put(alias, key);
                return key;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public static final class Store extends KeyStoreSpi {
        @Override
        public Key engineGetKey(String alias, char[] password) {
            // Password arguments are ignored. AES keys are looked up first, so when both maps hold
            // an alias, the secret key is returned instead of the RSA private key.
            if (SECRETS.containsKey(alias)) return SECRETS.get(alias);
            KeyPair pair = PAIRS.get(alias);
            return pair == null ? null : pair.getPrivate();
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            final KeyPair pair = PAIRS.get(alias);
            // The certificate only wraps the pair: its encoding is the public key's encoding, and
            // getPublicKey returns the stored public key.
            return pair == null ? null : new Certificate("X.509") {
                @Override public byte[] getEncoded() { return pair.getPublic().getEncoded(); }
                @Override public void verify(PublicKey key) { }
                @Override public void verify(PublicKey key, String sigProvider) { }
                @Override public String toString() { return "certificate of " + alias; }
                @Override public PublicKey getPublicKey() { return pair.getPublic(); }
            };
        }

        @Override public Certificate[] engineGetCertificateChain(String alias) { return new Certificate[]{engineGetCertificate(alias)}; }
        /**
         * No creation time is kept, so each call returns the current time.
         */
        @Override public Date engineGetCreationDate(String alias) { return new Date(); }
        /**
         * Entries can enter only through the generators; storing a key or certificate directly
         * throws.
         */
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { throw new UnsupportedOperationException(); }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { throw new UnsupportedOperationException(); }
        @Override public void engineSetCertificateEntry(String alias, Certificate cert) { throw new UnsupportedOperationException(); }
        /**
         * Deletion, alias listing, size and the containment checks look only at RSA pairs, so AES
         * keys are neither counted nor removed here.
         */
        @Override public void engineDeleteEntry(String alias) { PAIRS.remove(alias); }
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(PAIRS.keySet()); }
        @Override public boolean engineContainsAlias(String alias) { return PAIRS.containsKey(alias); }
        @Override public int engineSize() { return PAIRS.size(); }
        @Override public boolean engineIsKeyEntry(String alias) { return PAIRS.containsKey(alias); }
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
        /**
         * Store and load do nothing, so loading the key store always succeeds and the contents
         * stay in the static maps.
         */
        @Override public void engineStore(OutputStream stream, char[] password) { }
        @Override public void engineLoad(InputStream stream, char[] password) { }
    }
}
