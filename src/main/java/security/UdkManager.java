/*
 * Keeps a lazily created singleton whose getUdk returns a UDK encrypted with KeystoreStorage's
 * default private key, as hex. The UDK is read once from PrefsHelper into cachedUdk, with a hex
 * default built by KeyMasker. The method then makes sure a key pair exists and passes the key and
 * the UDK's bytes to CryptoUtils.RsaCipher.encrypt. An empty UDK, a missing private key or any
 * exception ends in null; exceptions are logged when a logger is enabled.
 */
package security;

import app.attestation.AttestationAbortException;

import app.codec.TextUtil;

import crypto.CryptoUtils;

import app.util.hex.HexUtils;

import app.device.KeystoreStorage;
import prefs.PrefsHelper;

import java.security.PrivateKey;

import org.junit.Assert;

import mpos.model.AppConfig;

/**
 * UDK key manager
 */
 public class UdkManager {
    /**
     * volatile lets the double-checked locking in getInstance publish a fully built instance to
     * other threads.
     */
    public static volatile UdkManager instance;

    public String cachedUdk = null;
    public String udkSeed = null;

    public UdkManager() {
        Assert.assertTrue("Duplication of singleton instance", instance == null);
    }

    public static UdkManager getInstance() {
        if (instance == null) {
            synchronized (UdkManager.class) {
                if (instance == null) {
                    instance = new UdkManager();
                }
            }
        }
        return instance;
    }

    public String getUdk() throws AttestationAbortException {
        try {
            if (TextUtil.isNullOrEmpty(cachedUdk)) {
                // The default argument is computed on every call while the cache is empty, even
                // when the preference already holds a value.
                cachedUdk = PrefsHelper
                        .getString(
                                "SHARED_PREFERENCES_USER",
                                "KEY_USER_UDK",
                                HexUtils.bytesToHex(KeyMasker.mask("", "8034a88e74942ac096958340da76877f5b3579b9339f3f1adfe095e99d", "c8c1cdcfe4ea5474753a0989798ca863857601ea08df8a586c61bbd9aa"))
                        );
            }

            if (!TextUtil.isNullOrEmpty(cachedUdk)) {
                final boolean keyStoreReady = KeystoreStorage.hasDefaultKeyPair();

                if (!keyStoreReady && KeystoreStorage.ensureKeyPair(AppConfig.getContext())) {
                    // This exception is caught by the catch below like any other, so getUdk then
                    // returns null.
                    throw new AttestationAbortException();
                }

                PrivateKey key = KeystoreStorage.getDefaultPrivateKey();
                if (key != null) {
                   return HexUtils.bytesToHex(CryptoUtils.RsaCipher.encrypt(key, HexUtils.hexToBytes(cachedUdk)));
                }
            }
        }
        catch(Exception e) {
            if(AppConfig.getLogger() != null && AppConfig.getLogger().isEnabled()){
                AppConfig.getLogger().error("Error on getting udk! " + e.getMessage());
            }
        }
        return null;
    }

}
