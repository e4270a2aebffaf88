/*
 * Reads the app's build settings from a SettingsStore into typed properties, one store read per
 * property in declaration order, all during construction. Three reads are wrapped in try/catch and
 * fall back to empty or false; any other read that throws ends the constructor with that
 * exception. The two feature lists are split on commas, trimmed, stripped of empty entries and
 * mapped with valueOf, so " TMS, ,CentermPrinter" gives [TMS, CentermPrinter] and an unknown name
 * throws. Three properties are constants rather than store values. AppInitializer keeps one in
 * configuration2, taken from mpos.model.AppConfig.getConfig().
 */
package app.setup

import my.com.elnefen.mpos.common.Enums.AppFeature
import my.com.elnefen.mpos.common.Enums.LayoutFeature
import settings.SettingsStore

/**
 * The store stays reachable as a public property, but every var below holds a copy read once, so
 * later changes in the store do not reach these properties.
 */
class AppConfig(val configuration: SettingsStore) {
    var applicationIdentifier: Int = configuration.getInt("APPLICATION_IDENTIFIER")
    /**
     * AppInitializer passes isDevMode, isLogEnabled and isPerformanceTestEnabled to
     * EngineHolder.initEngine, so they must hold their final values before initialize runs.
     */
    var isDevMode: Boolean = configuration.getBoolean("DEBUG_MODE")
    var isDebugLabelShown: Boolean = configuration.getBoolean("SHOW_APP_VERSION_LABEL")
    var isDemoMode: Boolean = configuration.getBoolean("SIMULATE_MODE")
    var defaultLocationService: Boolean = configuration.getBoolean("DEFAULT_LOCATION_SERVICE")
    var countryCode: String = configuration.getString("COUNTRY_CODE")
    var phonePrefix: String = configuration.getString("PHONE_COUNTRY_CODE")
    var phoneNumberLength: Int = configuration.getInt("PHONE_NUMBER_LENGTH")
    var checkDeviceMandatory: Boolean = configuration.getBoolean("CHECK_DEVICE_MANDATORY")
    var serverIp: String = configuration.getString("SERVER_IP")
    var baseUrl: String = configuration.getString("SERVER_CONTENT_IP")
    /**
     * The port is kept as a String, just as it is read; nothing here parses it into a number.
     */
    var serverPort: String = configuration.getString("SERVER_PORT")
    var locale: String = configuration.getString("PREFERRED_LOCALE")
    /**
     * Any Exception from the read, not only a missing key, leaves an empty string, so construction
     * goes on.
     */
    var supportedLanguages: String = try {
        configuration.getString("SUPPORTED_LOCALES")
    } catch (e: Exception) {
        ""
    }
    var allowAnySignature: Boolean = configuration.getBoolean("ALLOW_ANY_SIGNATURE")
    /**
     * The AppFeature names this build turns on, comma-separated.
     */
    var supportedFeatures: List<AppFeature> = configuration.getString("SUPPORTED_FEATURES").split(',')
        .map { it.trim() }.filter { it.isNotEmpty() }.map { AppFeature.valueOf(it) }
    /**
     * The LayoutFeature names this build turns on, comma-separated.
     */
    var supportedLayoutFeatures: List<LayoutFeature> = configuration.getString("SUPPORTED_LAYOUT_FEATURES").split(',')
        .map { it.trim() }.filter { it.isNotEmpty() }.map { LayoutFeature.valueOf(it) }
    /**
     * These four links are always read from the keys ending in _EN, whatever the locale property
     * holds.
     */
    var aboutUrl: String = configuration.getString("URL_ABOUT_EN")
    var termsOfServiceUrl: String = configuration.getString("URL_TNC_EN")
    var privacyPolicyUrl: String = configuration.getString("URL_PRIVACYPOLICY_EN")
    var userManualUrl: String = configuration.getString("URL_USERMANUAL_EN")
    var hideReceiptButtonSkip: Boolean = configuration.getBoolean("HIDE_RECEIPT_BUTTON_SKIP")
    var messengerEnabled: Boolean = configuration.getBoolean("SHOW_SUPPORT_FACEBOOK_MESSENGER")
    var helplineNumber: String = configuration.getString("SUPPORT_HOTLINE_PHONE_NUMBER")
    /**
     * Guarded like supportedLanguages: a read that throws yields an empty string.
     */
    var supportEmail: String = try {
        configuration.getString("SUPPORT_HOTLINE_EMAIL")
    } catch (e: Exception) {
        ""
    }
    var introMposWebSite: String = configuration.getString("INTRO_MPOS_WEB_SITE")
    var dateTimeFormat: String = configuration.getString("DATETIME_FORMAT")
    var dateFormat: String = configuration.getString("DATETIME_FORMAT_GENERAL_DATE")
    var timeFormat: String = configuration.getString("DATETIME_FORMAT_GENERAL_TIME")
    var lastUpdatedDateFormat: String = configuration.getString("DATETIME_FORMAT_LAST_UPDATED")
    var currencyCode: String = configuration.getString("CURRENCY_CODE")
    /**
     * The name differs from its key: true here means the store's SHOW_CURRENCY_WITHOUT_DECIMAL is
     * true.
     */
    var isCompactAmountFormat: Boolean = configuration.getBoolean("SHOW_CURRENCY_WITHOUT_DECIMAL")
    /**
     * Each reader's version string goes into the ReaderConfig that AppInitializer registers for
     * that reader, together with allowReaderCrossClientOtaUpdate.
     */
    var readerLanvarioAppVersion: String = configuration.getString("READER_LANVARIO_APP_VERSION")
    var readerLighthouseAppVersion: String = configuration.getString("READER_LIGHTHOUSE_APP_VERSION")
    var readerZenviraAppVersion: String = configuration.getString("READER_ZENVIRA_APP_VERSION")
    var allowReaderCrossClientOtaUpdate: Boolean = configuration.getBoolean("ALLOW_READER_CROSS_CLIENT_OTA_UPDATE")
    var isPerformanceTestEnabled: Boolean = configuration.getBoolean("ENABLE_PERFORMANCE_ANALYSIS")
    var isTncEnabled: Boolean = configuration.getBoolean("ENABLE_TNC_MANDATORY_FLOW")
    var isPinlessEnabled: Boolean = configuration.getBoolean("ENABLE_PINLESS_FLOW")
    var enableMagstripe: Boolean = configuration.getBoolean("ENABLE_MAGSTRIPE")
    /**
     * This is the third guarded read: if the read throws, the flag is false.
     */
    var isContactlessV2Enabled: Boolean = try {
        configuration.getBoolean("ENABLE_READER_ONBOARD_KERNEL_PAYMENT_V2")
    } catch (e: Exception) {
        false
    }
    var readerOnboardKernelContactProcessingEnabled: Boolean = configuration.getBoolean("READER_ONBOARD_KERNEL_CONTACT_PROCESSING_ENABLED")
    var readerOnboardKernelContactlessProcessingEnabled: Boolean = configuration.getBoolean("READER_ONBOARD_KERNEL_CONTACTLESS_PROCESSING_ENABLED")
    var isSettlementEnabled: Boolean = configuration.getBoolean("SUPPORT_SETTLEMENT_LIST")
    var supportShowTodaySales: Boolean = configuration.getBoolean("SUPPORT_SHOW_TODAY_SALES")

    /**
     * Device attestation (proof on genuine device) gates the app's start; it is on unless the store says otherwise.
     */
    var isPOGEnabled: Boolean = configuration.getBoolean("FT_ENABLE_ATTESTATION")
    var accessKey: String = configuration.getString("FT_ATTESTATION_ACCESS_KEY")
    var secretKey: String = configuration.getString("FT_ATTESTATION_SECRET_KEY")
    var host: String = configuration.getString("FT_ATTESTATION_URL")
    /**
     * The pin is kept exactly as stored; nothing in this class parses or checks it.
     */
    var certificatePinning: String = configuration.getString("FT_ATTESTATION_CERTIFICATE_PINNING_SHA256")
    var googleApiKey: String = configuration.getString("FT_ATTESTATION_GOOGLE_API_KEY")
    /**
     * This is a constant true, not a store value. While it is true, setupServices runs the plain
     * SDK initialize when encryption is off, installs the pair supplier and copies SDK info into
     * the session; setting it false before setupServices skips those steps.
     */
    var loaded = true
    /**
     * A constant false, never read from the store.
     */
    var reservedFlagAlt: Boolean = false
    var showNotification: Boolean = configuration.getBoolean("SHOW_NOTIFICATION")
    /**
     * A constant false, never read from the store.
     */
    var reservedFlag: Boolean = false

    var terminalCountryCode: String = configuration.getString("TERMINAL_COUNTRY_CODE")
    var transactionCurrencyCode: String = configuration.getString("TRANSACTION_CURRENCY_CODE")
    /**
     * The exponent stays a String, so a store value of "2" has to be parsed before it can be used
     * as 2 decimal places.
     */
    var decimalPlaces: String = configuration.getString("TRANSACTION_CURRENCY_EXP")

    var playProjectNumber: String = configuration.getString("FT_GOOGLE_PLAY_PROJ_NUM")
    /**
     * The Int read is widened to Long, so a stored 30 becomes 30L. The same is done for
     * refreshDelay and keepAliveDuration; no unit is applied here.
     */
    var refreshInterval: Long = configuration.getInt("FT_ATTESTATION_REFRESH_INTERVAL").toLong()
    var refreshDelay: Long = configuration.getInt("FT_ATTESTATION_MIN_REFRESH_INTERVAL").toLong()
    var keepAliveDuration: Long = configuration.getInt("FT_ATTESTATION_KEEP_ALIVE_DURATION").toLong()
    var isStrictHttp: Boolean = configuration.getBoolean("FT_ATTESTATION_STRICT_HTTPS")
    var isAppLifecycleServiceEnabled: Boolean = configuration.getBoolean("FT_ENABLE_FOREGROUND_SERVICE")
    var keyLoadingHost: String = configuration.getString("FT_KEYLOADING_URL")
    var keyLoadingHostCertPinning: String = configuration.getString("FT_KEYLOADING_CERTIFICATE_PINNING_SHA256")
    var keyLoadingCACert: String = configuration.getString("FT_KEYLOADING_PAYMENT_CA_CERT")
    var clientId: String = configuration.getString("HSM_CLIENT_ID")
    var isLogEnabled: Boolean = configuration.getBoolean("ENABLE_LOG")
    var isSimulatedLocation: Boolean = configuration.getBoolean("SIMULATE_LOCATION")
    /**
     * The value is inverted on read: ENABLE_EVENT_LOG true gives false here, and false gives true.
     */
    var isEventLoggingDisabled: Boolean = !configuration.getBoolean("ENABLE_EVENT_LOG")
    /**
     * The same inversion applies, using ENABLE_ERROR_LOG.
     */
    var isErrorLogDisabled: Boolean = !configuration.getBoolean("ENABLE_ERROR_LOG")
    /**
     * The id the events are logged under; events are dropped while it is empty.
     */
    var eventLoggingId: String = configuration.getString("EVENT_LOG_ID")

    /**
     * The currency as shown beside amounts on screens and receipts.
     */
    var currencySymbol: String = configuration.getString("CURRENCY_SYMBOL")
    var merchantName: String = configuration.getString("MERCHANT_DISPLAY_NAME")
    var titleText: String = configuration.getString("TITLE_TEXT")
    var settlementLabel: String = configuration.getString("SETTLEMENT_LABEL")
    /**
     * This property reads QR_REFUND_DESCRIPTION, which its name does not show.
     */
    var label: String = configuration.getString("QR_REFUND_DESCRIPTION")
    var accountNumber: String = configuration.getString("ACCOUNT_NUMBER")
    var doRegisterUrl: String = configuration.getString("URL_DO_REGISTER")
    /**
     * The login id filled in for the user; empty when there is none.
     */
    var defaultLoginId: String = configuration.getString("DEFAULT_LOGIN_ID")
    var environmentName: String = configuration.getString("ENVIRONMENT_NAME")
    var buildNumber: String = configuration.getString("BUILD_NUMBER")
    var isAboutInfoEnabled: Boolean = configuration.getBoolean("SHOW_ABOUT_INFO")
    var isBackendInfoEnabled: Boolean = configuration.getBoolean("SHOW_BACKEND_INFO")
    var isGenerateRandomEnabled: Boolean = configuration.getBoolean("ENABLE_GENERATE_RANDOM")
    var isPostAttestationEnabled: Boolean = configuration.getBoolean("ENABLE_POST_ATTESTATION")
    var isReaderPromptDisabled: Boolean = configuration.getBoolean("DISABLE_READER_PROMPT")
    var isReaderSetupSkipped: Boolean = configuration.getBoolean("SKIP_READER_SETUP")
    var isUnmatchedRefundEnabled: Boolean = configuration.getBoolean("ENABLE_UNMATCHED_REFUND")
    var isRecurringEnabled: Boolean = configuration.getBoolean("ENABLE_RECURRING")
    /**
     * This generic flag reads ENABLE_THIRD_PARTY_QR_REFERENCE only.
     */
    var isFeatureEnabled: Boolean = configuration.getBoolean("ENABLE_THIRD_PARTY_QR_REFERENCE")
    var isSsoTokenRequestEnabled: Boolean = configuration.getBoolean("ENABLE_SSO_TOKEN_REQUEST")
    var isTncHidden: Boolean = configuration.getBoolean("HIDE_TNC")
    var transactionHistoryEnabled: Boolean = configuration.getBoolean("SUPPORT_TRANSACTION_HISTORY")
    /**
     * What a new session starts with: the merchant is active, and mPOS (card reader) payments are supported.
     */
    var isDefaultActive: Boolean = configuration.getBoolean("DEFAULT_ACTIVE")
    var isMposSupported: Boolean = configuration.getBoolean("SUPPORT_MPOS")
    /**
     * The device checks (root, developer options, screen capture) the app runs at start and on its screens.
     */
    var isSecurityChecksEnabled: Boolean = configuration.getBoolean("ENABLE_SECURITY_CHECKS")
    /**
     * This is read on its own; this class does not combine it with isSecurityChecksEnabled.
     */
    var isRootCheckDisabled: Boolean = configuration.getBoolean("DISABLE_ROOT_CHECK")
    var isEmulatorPlatform: Boolean = configuration.getBoolean("EMULATOR_PLATFORM")
    /**
     * Like every flag here, it is copied once at construction and is false only if the store says
     * so.
     */
    var isScreenCaptureAllowed: Boolean = configuration.getBoolean("ALLOW_SCREEN_CAPTURE")
}
