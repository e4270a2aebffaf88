/*
 * Checks whether fingerprint authentication can be used, creates an AES key in the Android key
 * store that needs user authentication, and runs a fingerprint scan bound to a cipher initialised
 * with that key. The static isAvailable gate runs again inside enroll, initCryptoObject and start,
 * and turns each unmet condition into a ReaderException with a code. The two-argument constructor
 * builds the CryptoObject and fetches the FingerprintManager, and start passes both to
 * authenticate. stop cancels the signal that start stored. System callbacks reach the overridden
 * methods, which wrap codes and texts into ReaderExceptions for the listener.
 */
package app.device;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.KeyguardManager;
import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.CancellationSignal;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import engine.EngineHolder;
import error.ErrorType;
import error.ReaderException;
import app.logging.Logger;
import common.FingerprintListener;
import lombok.SneakyThrows;

@TargetApi(Build.VERSION_CODES.M)
public class FingerprintChecker extends FingerprintManager.AuthenticationCallback {

  /**
   * Shared by all instances and read from EngineHolder once, when the class is loaded.
   */
  public static Logger LOGGER = EngineHolder.getEngine();

  public FingerprintListener      listener;
  /**
   * Set by start and cleared by stop, so a null value means no scan is running from this object.
   */
  public CancellationSignal       cancellationSignal;
  /**
   * stop sets it to true and start sets it back to false. onAuthenticationError reads it to drop
   * errors that follow a cancel.
   */
  public boolean                  cancelled;
  public FingerprintManager       fingerprintManager;
  /**
   * Wraps cipher once initCipher has succeeded on it. start hands it to authenticate, which ties
   * the scan to the authentication-bound key.
   */
  public FingerprintManager.CryptoObject cryptoObject;
  /**
   * Reassigned by both createKey and initCipher, each time to a freshly loaded AndroidKeyStore
   * instance.
   */
  public KeyStore                 keyStore;
  public KeyGenerator             keyGenerator;
  public Cipher                   cipher;
  public final Context            context;

  /**
   * Returns true or throws; it never returns false. Conditions are tested in order, and the first
   * one that fails sets the code. Missing permission sends a broadcast with data 10006 and gives
   * 9955. No manager or no sensor gives 9955. No enrolled finger gives 9956. Enrolled fingers with
   * no secure lock screen give 9957. For example, a phone with a sensor and a finger enrolled but
   * no PIN, pattern or password fails with 9957.
   */
  public static boolean isAvailable(Context context)
      throws ReaderException {
    PermissionUtil.PermissionResult permissionResult = PermissionUtil
        .checkPermission(context, Manifest.permission.USE_FINGERPRINT);

    String errorCode;
    if (PermissionUtil.isRuntimePermissionRequired() && permissionResult != PermissionUtil.PermissionResult.GRANT) {
      try {
        // A failing broadcast is only logged. The outcome is still code 9955.
        PermissionUtil.broadcastPermissionStatus(context, 10006, permissionResult);
      } catch (Exception e) {
        LOGGER.info("SSFingerprintHandler - isDeviceEnabledFingerPrint :: Permission " + permissionResult
            .name());
      }
      errorCode = "9955";
    } else {
      FingerprintManager fingerprintManager = context.getSystemService(FingerprintManager.class);
      if (fingerprintManager != null && fingerprintManager.isHardwareDetected()) {
        // Fetched before the enrolment test but read only when fingerprints are enrolled.
        KeyguardManager keyguardManager = context.getSystemService(KeyguardManager.class);
        if (fingerprintManager.hasEnrolledFingerprints()) {
          if (!keyguardManager.isKeyguardSecure()) {
            errorCode = "9957";
          } else {
            LOGGER.info("SSFingerprintHandler - isDeviceEnabledFingerPrint :: YES");
            return true;
          }
        } else {
          errorCode = "9956";
        }
      } else {
        errorCode = "9955";
      }
    }

    LOGGER.info("SSFingerprintHandler - isDeviceEnabledFingerPrint :: ERROR :: " + errorCode);
    throw new ReaderException("SSFingerprintHandler - ", ErrorType.SSErrorTypeApplication, errorCode, null, null, null, null);
  }

  /** Whether the device can use a fingerprint: false where isAvailable throws (no permission, sensor, finger or lock). */
  public static boolean isFingerprintAvailable(Context context) {
    try {
      return isAvailable(context);
    } catch (ReaderException e) {
      return false;
    }
  }

  /**
   * Narrower than isAvailable: only the permission and the sensor are checked, nothing is thrown
   * and nothing is broadcast. A device with a sensor but no enrolled finger gives true here but
   * false from isFingerprintAvailable.
   */
  public static boolean isFingerprintHardwareSupported(Context context) {
    boolean supported = false;
    if (PermissionUtil.hasPermission(context, Manifest.permission.USE_FINGERPRINT)) {
      FingerprintManager fingerprintManager = context.getSystemService(FingerprintManager.class);
      if (fingerprintManager != null && fingerprintManager.isHardwareDetected()) {
        supported = true;
      }

      if (supported) {
        LOGGER.info("SSFingerprintHandler - isDeviceHardwareSupportFingerPrint :: YES");
      } else {
        LOGGER.info("SSFingerprintHandler - isDeviceHardwareSupportFingerPrint :: NO");
      }
    } else {
      LOGGER.info("SSFingerprintHandler - isDeviceHardwareSupportFingerPrint :: NO");
    }

    return supported;
  }

  /**
   * Creates the key and checks that a cipher can be initialised with it. Any failure in that step
   * becomes 9959, and the original exception is dropped. Checks that fail in isAvailable
   * surface as its own ReaderException.
   */
  @TargetApi(23)
  public static boolean enroll(Context context)
      throws ReaderException {
    LOGGER.info("SSFingerprintHandler - performFingerprintEnrollment");
    if (isAvailable(context)) {
      try {
        String keyName = "fingerprint_auth_key";
        // Built with the one-argument constructor, so it sets up no crypto object, manager or
        // listener. Only its createKey and initCipher are used.
        FingerprintChecker handler = new FingerprintChecker(context);
        Cipher enrollmentCipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
        handler.createKey(keyName, true);
        // A false from initCipher, for instance for an unreadable key, falls through to the same
        // 9959 as an exception.
        if (enrollmentCipher != null && handler.initCipher(enrollmentCipher, keyName)) {
          LOGGER.info("SSFingerprintHandler - performFingerprintEnrollment :: OK!!");
          return true;
        }
      } catch (Exception e) {
      }

      throw new ReaderException("SSFingerprintHandler - ", ErrorType.SSErrorTypeApplication, "9959", null, null, null, null);
    } else {
      return false;
    }
  }

  /**
   * Builds an AES key for encryption and decryption in CBC mode with PKCS7 padding, under the
   * given name. Because user authentication is required and no validity period is set, each use of
   * the key needs its own fingerprint authentication. This is why the key reaches authenticate
   * through a CryptoObject. Checked failures come back as an unchecked RuntimeException.
   */
  @TargetApi(23)
  public final void createKey(String keyName, boolean invalidatedByEnrollment) {
    LOGGER.info("SSFingerprintHandler - createKey");

    try {
      this.keyStore = KeyStore.getInstance("AndroidKeyStore");
      this.keyGenerator = KeyGenerator
          .getInstance("AES", "AndroidKeyStore");
      this.keyStore.load(null);
      // purposes 3 = PURPOSE_ENCRYPT | PURPOSE_DECRYPT
      KeyGenParameterSpec.Builder builder = (new KeyGenParameterSpec.Builder(keyName, 3)).setBlockModes(new String[]{"CBC"}).setUserAuthenticationRequired(true).setEncryptionPaddings(new String[]{"PKCS7Padding"});
      // With true, the key becomes permanently invalid once a new fingerprint is enrolled or all
      // are removed. initCipher later reports this by returning false.
      builder.setInvalidatedByBiometricEnrollment(invalidatedByEnrollment);

      this.keyGenerator.init(builder.build());
      this.keyGenerator.generateKey();
    } catch (KeyStoreException | NoSuchAlgorithmException | NoSuchProviderException | InvalidAlgorithmParameterException | CertificateException | IOException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Reads the named key from a freshly loaded key store and initialises the given cipher to
   * encrypt with it. The result is false when the key has been invalidated or cannot be read from
   * the store. Other checked failures are thrown as RuntimeException, which enroll and
   * initCryptoObject turn into 9959.
   */
  @TargetApi(23)
  public final boolean initCipher(Cipher targetCipher, String keyName) {
    LOGGER.info("SSFingerprintHandler - initCipher");

    try {
      this.keyStore = KeyStore.getInstance("AndroidKeyStore");
      this.keyStore.load(null);
      SecretKey secretKey = (SecretKey) this.keyStore.getKey(keyName, null);
      targetCipher.init(Cipher.ENCRYPT_MODE, secretKey);
      return true;
    } catch (KeyPermanentlyInvalidatedException e) {
      LOGGER.info("SSFingerprintHandler - initCipher :: KeyPermanentlyInvalidatedException " + e.getMessage());
      return false;
    } catch (KeyStoreException | UnrecoverableKeyException e) {
      LOGGER.info("SSFingerprintHandler - initCipher :: KeyStoreException | UnrecoverableKeyException " + e.getMessage());
      return false;
    } catch (CertificateException | IOException | NoSuchAlgorithmException | InvalidKeyException e) {
      throw new RuntimeException("Failed to init Cipher", e);
    }
  }

  /**
   * SneakyThrows lets the checked ReaderException from isAvailable and from the 9958 and 9959
   * cases leave without a throws clause, and so also out of the two-argument constructor. A cipher
   * already held is reused and initialised again on each call.
   */
  @SneakyThrows
  @TargetApi(23)
  public final boolean initCryptoObject(Context targetContext) {
    String keyName = "fingerprint_auth_key";
    if (isAvailable(targetContext)) {
      try {
        if (this.cipher == null) {
          this.cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
        }

        if (this.cipher != null) {
          if (!this.initCipher(this.cipher, keyName)) {
            // Code 9958 means the key exists in name but could not be used, for example after a
            // new fingerprint was enrolled.
            throw new ReaderException(this.getClass().getName(), ErrorType.SSErrorTypeApplication, "9958", null, null, null, null);
          }

          this.cryptoObject = new FingerprintManager.CryptoObject(this.cipher);
          return true;
        }
      } catch (ReaderException e) {
        throw e;
      } catch (Exception e) {
        // any other failure is reported as 9959 below
      }

      throw new ReaderException(this.getClass().getName(), ErrorType.SSErrorTypeApplication, "9959", null, null, null, null);
    }

    return false;
  }

  /**
   * Leaves the manager, crypto object and listener null.
   */
  public FingerprintChecker(Context context) {
    this.context = context;
  }

  /**
   * initCryptoObject runs first. The manager and listener are assigned only when it returns true,
   * and a ReaderException it raises leaves the constructor.
   */
  public FingerprintChecker(Context context, FingerprintListener listener) {
    this.context = context;
    if (this.initCryptoObject(this.context)) {
      this.fingerprintManager = this.context.getSystemService(FingerprintManager.class);
      this.listener = listener;
    }
  }

  /**
   * A ReaderException from the check is passed to the listener as an error, and nothing starts.
   */
  public void start() {
    try {
      if (isAvailable(this.context)) {
        LOGGER.info("SSFingerprintHandler - startListening");
        // Kept in a final local so that the callback below checks the signal of this start call.
        // stop may later null the field, or another start may replace it.
        final CancellationSignal signal = new CancellationSignal();
        this.cancellationSignal = signal;
        this.cancelled = false;
        this.fingerprintManager.authenticate(this.cryptoObject, signal, 0, new FingerprintManager.AuthenticationCallback() {
          @Override
          public void onAuthenticationError(int errorCode, CharSequence errString) {
            // Errors that arrive once this scan's signal is cancelled, such as the cancel error
            // after stop, are dropped here. The outer method also checks the cancelled flag.
            if (!signal.isCanceled()) {
              FingerprintChecker.this.onAuthenticationError(errorCode, errString);
            }
          }

          @Override
          public void onAuthenticationFailed() {
            FingerprintChecker.this.onAuthenticationFailed();
          }

          @Override
          public void onAuthenticationHelp(int helpCode, CharSequence helpString) {
            FingerprintChecker.this.onAuthenticationHelp(helpCode, helpString);
          }

          @Override
          public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
            FingerprintChecker.this.onAuthenticationSucceeded(result);
          }
        }, null);
      }
    } catch (ReaderException e) {
      // An unmet condition is reported to the listener instead of being thrown, and no scan is
      // started.
      this.listener.onFingerprintError(e);
    }
  }

  /**
   * Does nothing when no scan was started or stop already ran. cancelled is set before the signal
   * is cancelled, so the flag is already true when the cancel leads to an error callback.
   */
  public void stop() {
    if (this.cancellationSignal != null) {
      LOGGER.info("SSFingerprintHandler - stopListening");
      this.cancelled = true;
      this.cancellationSignal.cancel();
      this.cancellationSignal = null;
    }
  }

  @Override
  public void onAuthenticationError(int errorCode, CharSequence errString) {
    // Suppresses errors that arrive after stop.
    if (!this.cancelled) {
      // The platform error code becomes the string code, and the error text goes in the message
      // position of the ReaderException.
      this.listener.onFingerprintError(new ReaderException(this.getClass().getName(), ErrorType.SSErrorTypeApplication, String.valueOf(errorCode), null, errString.toString(), null, null));
    }
  }

  @Override
  public void onAuthenticationFailed() {
    // A finger was read but not recognised. This exception carries no code or text.
    this.listener.onFingerprintFailed(new ReaderException(this.getClass().getName(), ErrorType.SSErrorTypeApplication, null, null, null, null, null));
  }

  @Override
  public void onAuthenticationHelp(int helpCode, CharSequence helpString) {
    // Help is typed as a business error, while errors and failures are typed as application
    // errors.
    this.listener.onFingerprintHelp(new ReaderException(this.getClass().getName(), ErrorType.SSErrorTypeBusiness, String.valueOf(helpCode), null, helpString.toString(), null, null));
  }

  @Override
  public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
    // The authentication result, including its crypto object, is not passed on.
    this.listener.onFingerprintSucceeded();
  }
}
