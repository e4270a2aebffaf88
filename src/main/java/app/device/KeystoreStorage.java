package app.device;

import android.content.Context;
import android.os.Build;
import android.security.KeyPairGeneratorSpec;

import java.math.BigInteger;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.Calendar;

import javax.security.auth.x500.X500Principal;

import common.ConnectivityChecker;
import lombok.SneakyThrows;

/**
 * Keeps an RSA key pair in the Android key store under an alias. The shared static keyStore is
 * loaded only by createKeyPair, and reset to null when a lookup fails or a pair is deleted. Until
 * the next createKeyPair, the getters then return null.
 */
public final class KeystoreStorage {

  public static String TAG = "KeystoreStorageUtilImpl";
  private static final String DEFAULT_ALIAS = "Example Vendor Ltd.";
  public static KeyStore keyStore;

  /**
   * Returns true only when a new pair was generated. It returns false when a readable pair already
   * existed.
   */
  public static final boolean ensureKeyPair(Context context) {
      return createKeyPair(context, DEFAULT_ALIAS);
  }

  @SneakyThrows
  public static final boolean createKeyPair(Context context, String alias) {
    boolean blFlag = false;
    try {
      if (hasKeyPair(alias)) {
        // A pair that exists but has an unreadable half is deleted and regenerated. A fully
        // readable pair is left untouched.
        if (getPrivateKey2(alias) == null || getPublicKey2(alias) == null) {
          deleteKeyPair(alias);
        } else {
          return blFlag;
        }
      }

      // This reload is required, because keyStore is still null before the first createKeyPair and
      // after a deletion.
      keyStore = KeyStore.getInstance("AndroidKeyStore");
      keyStore.load(null);

      if (keyStore != null && context != null && !keyStore.containsAlias(alias)) {
        // Create new key if needed
        Calendar start = Calendar.getInstance();
        Calendar end = Calendar.getInstance();
        // The certificate is valid for 30 years from the moment it is generated.
        end.add(Calendar.YEAR, 30);
        ConnectivityChecker.log(TAG, "KeyPairGeneratorSpec");
        final KeyPairGeneratorSpec spec = new KeyPairGeneratorSpec.Builder(context)
                .setAlias(alias)
                .setSubject(new X500Principal("CN=" + alias))
                .setSerialNumber(BigInteger.TEN)
                .setStartDate(start.getTime())
                .setEndDate(end.getTime())
                .build();
        ConnectivityChecker.log(TAG, "KeyPairGenerator");
        final KeyPairGenerator kpGenerator = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");
        kpGenerator.initialize(spec);
        ConnectivityChecker.log(TAG, "generateKeyPair");
        // The returned KeyPair is not kept. Callers read the keys back from the key store by
        // alias.
        kpGenerator.generateKeyPair();
        blFlag = true;
      }
    } catch (Exception e) {
        // @SneakyThrows lets checked key store exceptions reach the caller without being declared.
        throw e;
    }
    return blFlag;
  }

  public static final PrivateKey getDefaultPrivateKey() {
      return getPrivateKey2(DEFAULT_ALIAS);
  }

  /**
   * On API 28 and above the key is read directly, and any failure there falls back to the entry
   * lookup. Every failure yields null, including a keyStore that is still null.
   */
  public static final PrivateKey getPrivateKey2(String alias) {
    try {
      if (Build.VERSION.SDK_INT >= 28) {
        try {
            return (PrivateKey) keyStore.getKey(alias, null);
        } catch (Exception e) {
          ConnectivityChecker.log(TAG, "Exception in getPrivateKey() when >= Build.VERSION_CODES.P" + ConnectivityChecker.stackTraceOf(e));
          ConnectivityChecker.log(TAG, "getPrivateKey() - fallback to legacy method..");
        }
      }
      KeyStore.PrivateKeyEntry pkEntry = (KeyStore.PrivateKeyEntry) keyStore.getEntry(alias, null);
      return pkEntry.getPrivateKey();
    } catch (Exception e) {
      ConnectivityChecker.log(TAG, "Exception in getPrivateKey()" + ConnectivityChecker.stackTraceOf(e));
      return null;
    }
  }
  public static final PublicKey getPublicKey2(String alias) {
    try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        try {
            return keyStore.getCertificate(alias).getPublicKey();
        } catch (Exception e) {
          ConnectivityChecker.log(TAG, "Exception in getPublicKey() when >= Build.VERSION_CODES.P" + ConnectivityChecker.stackTraceOf(e));
          ConnectivityChecker.log(TAG, "getPublicKey() - fallback to legacy method..");
        }
      }
      KeyStore.PrivateKeyEntry pkEntry = (KeyStore.PrivateKeyEntry) keyStore.getEntry(
          alias, null);
      return pkEntry.getCertificate().getPublicKey();
    } catch (Exception e) {
      ConnectivityChecker.log(TAG, "Exception in getPublicKey()" + ConnectivityChecker.stackTraceOf(e));
      return null;
    }
  }

  public static final boolean hasDefaultKeyPair() {
      return hasKeyPair(DEFAULT_ALIAS);
  }
  /**
   * Does not load the key store, so it answers false until createKeyPair has run. A failed lookup
   * nulls keyStore; a missing alias leaves it loaded.
   */
  public static final boolean hasKeyPair(String alias) {
    try {
      if (keyStore != null && keyStore.containsAlias(alias)) {
          return true;
      }
    } catch (Exception e) {
        keyStore = null;
    }
    return false;
  }

  /**
   * A missing alias is a no-op. After a deletion keyStore is null, so the getters return null
   * until createKeyPair reloads it.
   */
  public static final void deleteKeyPair(String alias) {
    if (hasKeyPair(alias)) {
      try {
        keyStore.deleteEntry(alias);
        keyStore = null;
      } catch (Exception e) {
        // deletion failures are ignored
      }
    }
  }
}
