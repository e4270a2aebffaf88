/*
 * Reads typed application settings from one shared SettingsStore, with each getter looking up one
 * fixed key as a string, boolean or int. Some getters catch IllegalArgumentException from the
 * store and return a fixed fallback instead. The others let the store's exception reach the
 * caller. The store sits in a static field that the constructor assigns, so a ConfigReader must be
 * constructed before any getter runs, and every instance reads whichever store was passed most
 * recently.
 */
package app.config2;

import settings.SettingsStore;

@SuppressWarnings("unused")
public class ConfigReader {
    /**
     * Static and public, so constructing another ConfigReader with a different store redirects all
     * existing instances. Until the first construction it is null, and any getter call then throws
     * NullPointerException.
     */
    public static SettingsStore settings;

    public ConfigReader(SettingsStore settings) {
        ConfigReader.settings = settings;
    }

    public String getAttestationCertificatePinningSha256() {
        return settings.getString("FT_ATTESTATION_CERTIFICATE_PINNING_SHA256");
    }

    public String getAttestationGoogleApiKey() {
        return settings.getString("FT_ATTESTATION_GOOGLE_API_KEY");
    }

    /**
     * Returns 55_000 when the store throws IllegalArgumentException for this key. Other exceptions
     * propagate.
     */
    public int getAttestationKeepAliveDuration() {
        try {
            return settings.getInt("FT_ATTESTATION_KEEP_ALIVE_DURATION");
        } catch (IllegalArgumentException ex) {
            return 55_000;
        }
    }

    /**
     * Same guarded pattern as the keep-alive getter, with a fallback of 180_000.
     */
    public int getAttestationMinRefreshInterval() {
        try {
            return settings.getInt("FT_ATTESTATION_MIN_REFRESH_INTERVAL");
        } catch (IllegalArgumentException ex) {
            return 180_000;
        }
    }

    public int getAttestationRefreshInterval() {
        // Has no fallback: an IllegalArgumentException from the store reaches the caller, unlike
        // the neighbouring interval getters.
        return settings.getInt("FT_ATTESTATION_REFRESH_INTERVAL");
    }

    public String getAttestationSecretKey() {
        return settings.getString("FT_ATTESTATION_SECRET_KEY");
    }

    /**
     * Falls back to true, so strict HTTPS stays on when the store rejects this key.
     */
    public boolean isAttestationStrictHttps() {
        try {
            return settings.getBoolean("FT_ATTESTATION_STRICT_HTTPS");
        } catch (IllegalArgumentException ex) {
            return true;
        }
    }

    public String getAttestationUrl() {
        return settings.getString("FT_ATTESTATION_URL");
    }

    public boolean isAttestationEnabled() {
        // Unguarded, so a store exception for this key propagates.
        return settings.getBoolean("FT_ENABLE_ATTESTATION");
    }

    public boolean isForegroundServiceEnabled() {
        // Falls back to false when the store rejects this key.
        try {
            return settings.getBoolean("FT_ENABLE_FOREGROUND_SERVICE");
        } catch (IllegalArgumentException ex) {
            return false;
        }
    }

    public String getGooglePlayProjectNumber() {
        // Unlike the other guarded getters, this one catches every Exception, not only
        // IllegalArgumentException, before returning its fixed string.
        try {
            return settings.getString("FT_GOOGLE_PLAY_PROJ_NUM");
        } catch (Exception ex) {
            return "123456789009";
        }
    }

    public String getKeyLoadingCertificatePinningSha256() {
        // Returns null on IllegalArgumentException. The key-loading, HSM and MME string getters
        // below do the same, so their callers must handle a null result.
        try {
            return settings.getString("FT_KEYLOADING_CERTIFICATE_PINNING_SHA256");
        } catch (IllegalArgumentException ex) {
            return null;
        }
    }

    public String getKeyLoadingPaymentCaCert() {
        try {
            return settings.getString("FT_KEYLOADING_PAYMENT_CA_CERT");
        } catch (IllegalArgumentException ex) {
            return null;
        }
    }

    public String getKeyLoadingUrl() {
        try {
            return settings.getString("FT_KEYLOADING_URL");
        } catch (IllegalArgumentException ex) {
            return null;
        }
    }

    public String getHsmClientId() {
        try {
            return settings.getString("HSM_CLIENT_ID");
        } catch (IllegalArgumentException ex) {
            return null;
        }
    }

    /**
     * Falls back to 70_000 on IllegalArgumentException.
     */
    public int getHttpTimeoutInterval() {
        try {
            return settings.getInt("HTTP_TIMEOUT_INTERVAL");
        } catch (IllegalArgumentException ex) {
            return 70_000;
        }
    }

    public int getLogLevel() {
        return settings.getInt("LOG_LEVEL");
    }

    /**
     * Reads an int and widens it to long. The lookup uses the key MME_REFERSH_INTERVAL exactly as
     * spelled here. Falls back to 30_000.
     */
    public long getMmeRefreshInterval() {
        try {
            return settings.getInt("MME_REFERSH_INTERVAL");
        } catch (IllegalArgumentException ex) {
            return 30_000;
        }
    }

    /**
     * Reads the MME_SERVER_IP key, although the method name says Url, and returns null on
     * IllegalArgumentException.
     */
    public String getMmeUrl() {
        try {
            return settings.getString("MME_SERVER_IP");
        } catch (IllegalArgumentException ex) {
            return null;
        }
    }

    public int getPinEncryptionMethod() {
        return settings.getInt("PIN_ENCRYPTION_METHOD");
    }

    public int getPinIsoFormat() {
        return settings.getInt("PIN_ISO_FORMAT");
    }

    public String getPinPadColor() {
        return settings.getString("PIN_PAD_COLOR");
    }

    public boolean isPinPadCurrencyDisplayBack() {
        return settings.getBoolean("PIN_PAD_CURRENCY_DISPLAY_BACK");
    }

    public boolean isPinPadFallbackMode() {
        return settings.getBoolean("PIN_PAD_FALLBACK_MODE");
    }

    public int getPinPadPlaceholder() {
        return settings.getInt("PIN_PAD_PLACEHOLDER");
    }

    /**
     * The key read here, READER_ONBOARD_KERNEL_CONFIGURATION, does not match the getter name, so
     * trace this value by its key.
     */
    public int getModeCode() {
        return settings.getInt("READER_ONBOARD_KERNEL_CONFIGURATION");
    }

    /**
     * Reads the APPLICATION_IDENTIFIER key as an int.
     */
    public int getAppLabelType() {
        return settings.getInt("APPLICATION_IDENTIFIER");
    }

    public boolean isReaderOnboardKernelContactlessProcessingEnabled() {
        return settings.getBoolean("READER_ONBOARD_KERNEL_CONTACTLESS_PROCESSING_ENABLED");
    }

    /**
     * Reads the APP_PLATFORM key.
     */
    public String getProduct() {
        return settings.getString("APP_PLATFORM");
    }

    public boolean isReaderOnboardKernelContactProcessingEnabled() {
        return settings.getBoolean("READER_ONBOARD_KERNEL_CONTACT_PROCESSING_ENABLED");
    }

    public boolean isBypassSslValidation() {
        return settings.getBoolean("BYPASS_SSL_VALIDATION");
    }

    public String getHost() {
        return settings.getString("SERVER_IP");
    }

    public String getCertificatePinningSha256() {
        return settings.getString("CERTIFICATE_PINNING_SHA256");
    }

    public String getPort() {
        return settings.getString("SERVER_PORT");
    }

    /**
     * Returns the stored CHECK_DEVICE_MANDATORY flag. No check of the device happens here.
     */
    public boolean isRooted() {
        return settings.getBoolean("CHECK_DEVICE_MANDATORY");
    }

    /**
     * Unlike the other flags, this returns the wrapper type Boolean.
     */
    public Boolean isShowCurrencyWithoutDecimal() {
        return settings.getBoolean("SHOW_CURRENCY_WITHOUT_DECIMAL");
    }

    public String getCountryCode() {
        return settings.getString("COUNTRY_CODE");
    }

    public boolean isMockMode() {
        return settings.getBoolean("SIMULATE_MODE");
    }

    /**
     * Reads the COUPON_SERVER_IP key.
     */
    public String getCouponUrl() {
        return settings.getString("COUPON_SERVER_IP");
    }

    public boolean isSupportReaderZenvira() {
        return settings.getBoolean("SUPPORT_READER_ZENVIRA");
    }

    public String getCurrencyCode() {
        return settings.getString("CURRENCY_CODE");
    }

    public boolean isSupportReaderLanvario() {
        return settings.getBoolean("SUPPORT_READER_LANVARIO");
    }

    public String getDatetimeFormat() {
        return settings.getString("DATETIME_FORMAT");
    }

    public boolean isSupportReaderLighthouse() {
        return settings.getBoolean("SUPPORT_READER_LIGHTHOUSE");
    }

    public boolean isDebugMode() {
        return settings.getBoolean("DEBUG_MODE");
    }

    public String getTerminalCountryCode() {
        return settings.getString("TERMINAL_COUNTRY_CODE");
    }

    public boolean isDefaultLocationService() {
        return settings.getBoolean("DEFAULT_LOCATION_SERVICE");
    }

    public String getTransactionCurrencyCode() {
        return settings.getString("TRANSACTION_CURRENCY_CODE");
    }

    public boolean isCryptoApduEnabled() {
        return settings.getBoolean("ENABLE_APDU_ENCRYPTION");
    }

    public String getTransactionCurrencyExponent() {
        return settings.getString("TRANSACTION_CURRENCY_EXP");
    }

    public boolean isCoreLogEnabled() {
        return settings.getBoolean("ENABLE_CORE_LOG");
    }

    public boolean isUseIsoCurrency() {
        // Falls back to false when the store rejects this key.
        try {
            return settings.getBoolean("USE_ISO_CURRENCY");
        } catch (IllegalArgumentException ex) {
            return false;
        }
    }

    public boolean isCoreLogFileEnabled() {
        return settings.getBoolean("ENABLE_CORE_LOG_FILE");
    }

    public boolean isGetAllHttpCookiesEnabled() {
        return settings.getBoolean("ENABLE_GET_ALL_HTTP_COOKIES");
    }

    public boolean isGzipEnabled() {
        return settings.getBoolean("ENABLE_GZIP");
    }

    public boolean isLogEnabled() {
        return settings.getBoolean("ENABLE_LOG");
    }

    public boolean isLogFileEnabled() {
        return settings.getBoolean("ENABLE_LOG_FILE");
    }

    public boolean isMagstripeEnabled() {
        return settings.getBoolean("ENABLE_MAGSTRIPE");
    }

    public boolean isPerformanceTestEnabled() {
        return settings.getBoolean("ENABLE_PERFORMANCE_ANALYSIS");
    }

    public boolean isReaderOnboardKernelCustomPinEnabled() {
        return settings.getBoolean("ENABLE_READER_ONBOARD_KERNEL_CUSTOM_PIN");
    }

    public boolean isReaderOnboardKernelPaymentV2Enabled() {
        // Falls back to true when the store rejects this key.
        try {
            return settings.getBoolean("ENABLE_READER_ONBOARD_KERNEL_PAYMENT_V2");
        } catch (IllegalArgumentException ex) {
            return true;
        }
    }

    public boolean isReaderOnboardKernelPinVerificationEnabled() {
        return settings.getBoolean("ENABLE_READER_ONBOARD_KERNEL_PIN_VERIFICATION");
    }

    /** Stateful (session-key checked) service calls: all but in stateless mode. */
    public boolean isServiceEnabled() {
        // Derived rather than read: it inverts isStateless, so through that getter's false
        // fallback it is true whenever the stateless key cannot be read.
        return !isStateless();
    }

    public String getServerPublicKey() {
        return settings.getString("SERVER_PUBLIC_KEY");
    }

    /** The check of the answers' hash (MD5Hash) against the user ID stays on unless the settings turn it off. */
    public boolean isHashCheckDisabled() {
        try {
            return settings.getBoolean("DISABLE_HASH_CHECK");
        } catch (IllegalArgumentException ex) {
            return false;
        }
    }

    public boolean isPaymentDetailsForwarded() {
        // Falls back to false when the store rejects this key.
        try {
            return settings.getBoolean("FORWARD_PAYMENT_DETAILS");
        } catch (IllegalArgumentException ex) {
            return false;
        }
    }

    public boolean isSignatureHandlingEnabled() {
        // Falls back to true when the store rejects this key.
        try {
            return settings.getBoolean("ENABLE_SIGNATURE_HANDLING");
        } catch (IllegalArgumentException ex) {
            return true;
        }
    }

    public boolean isServiceEncryptionEnabled() {
        // Unguarded, so a store exception propagates.
        return settings.getBoolean("ENABLE_SERVICE_ENCRYPTION");
    }

    public boolean isStateless() {
        // Falls back to false, which in turn makes isServiceEnabled return true.
        try {
            return settings.getBoolean("ENABLE_SERVICE_STATELESS");
        } catch (IllegalArgumentException ex) {
            return false;
        }
    }


    /** attestation */
    public String getAttestationAccessKey() {
        // Unguarded, so a store exception for this key reaches the caller.
        return settings.getString("FT_ATTESTATION_ACCESS_KEY");
    }
}
