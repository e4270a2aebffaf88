package valbeno.wrapper;

import android.graphics.drawable.Drawable;

import java.security.SecureRandom;

import my.com.elnefen.ssfasstapsdk.ValbenoSDKConfiguration;

/**
 * Holds the SDK configuration made by SdkConfigBuilder.build(). The field is public, so code
 * outside this class can replace it after the build.
 */
public class WrapperSdkConfig {

    /**
     * Null until build() assigns it. A WrapperSdkConfig made with the plain constructor hands null
     * to SdkManager.initialize.
     */
    public ValbenoSDKConfiguration configuration;

    /**
     * Return the SDK configuration
     * @return Instance of {@link ValbenoSDKConfiguration} that can be used in lower level class and methods
     */
    public ValbenoSDKConfiguration getConfiguration() {
        return configuration;
    }


    /**
     * This builder provides a simple way to set all the configuration required by the SDK
     */
    @SuppressWarnings("unused")
    public static class SdkConfigBuilder {
        /**
         * Every field starts null, and build() passes each one to the SDK builder as it stands.
         * This class checks none of them.
         */
        public String libGoogleApiKey;
        public String libGooglePlayProjNum;
        public String libAccessKey;
        public String libSecretKey;
        public String attestationHost;
        public String attestationHostCertPinning;
        public String keyloadingHost;
        public String keyLoadingHostCertPinning;
        public String keyLoadingCACert;
        /**
         * Boxed types mean an unset flag or duration reaches the SDK as null rather than false or
         * 0.
         */
        public Boolean attestationStrictHttp;
        public Long attestationRefreshInterval;
        public Boolean enableAttestation;
        public Boolean enableForegroundService;
        public String foregroundServiceTitle;
        public String foregroundServiceContent;
        public Drawable appIconDrawable;
        public Long attestationKeepAliveDuration;
        public Long attestationConnectionTimeout;
        public Long attestationHostReadTimeout;
        public String clientID;
        /**
         * Kept by reference and passed to the SDK builder as given.
         */
        public SecureRandom sharedSecureRandom;
        public Boolean isProductionMode;

        /**
         * Every setter returns this, so calls chain from here:
         * create().setLibAccessKey(a).setLibSecretKey(b).build(). A repeated setter call
         * overwrites the earlier value.
         */
        public static SdkConfigBuilder create() {
            return new SdkConfigBuilder();
        }

        /**
         * Specify your Library Credential.
         *
         * @param accessKey Your Access Key
         */
        public SdkConfigBuilder setLibAccessKey(String accessKey) {
            libAccessKey = accessKey;
            return this;
        }

        /**
         * Specify your Library Credential.
         *
         * @param secretKey Your Secret Key
         */
        public SdkConfigBuilder setLibSecretKey(String secretKey) {
            libSecretKey = secretKey;
            return this;
        }

        /**
         * Set the key loading certificate
         *
         * @param cert Key Loading Certificate
         */
        public SdkConfigBuilder setKeyLoadingCACert(String cert) {
            keyLoadingCACert = cert;
            return this;
        }

        /**
         * Set the key loading certificate pinning public key
         *
         * @param cert Key Loading certificate pinning
         */
        public SdkConfigBuilder setKeyLoadingHostCertPinning(String cert) {
            keyLoadingHostCertPinning = cert;
            return this;
        }

        /**
         * Enable foreground service for POG operation.
         *
         * @param enableForegroundService Set value for foreground service,
         *                                true to set it on
         */
        public SdkConfigBuilder setEnableForegroundService(Boolean enableForegroundService) {
            this.enableForegroundService = enableForegroundService;
            return this;
        }

        /**
         * Set foreground service's title for notification shown for foreground service.
         *
         * @param foregroundServiceTitle Title of foreground service
         */
        @SuppressWarnings("unused")
        public SdkConfigBuilder setForegroundServiceTitle(String foregroundServiceTitle) {
            this.foregroundServiceTitle = foregroundServiceTitle;
            return this;
        }

        /**
         * Sets foreground service's content for notification shown for foreground service.
         *
         * @param foregroundServiceContent Content of foreground service
         */
        @SuppressWarnings("unused")
        public SdkConfigBuilder setForegroundServiceContent(String foregroundServiceContent) {
            this.foregroundServiceContent = foregroundServiceContent;
            return this;
        }

        /**
         * Sets the enable attestation flag
         *
         * @param enableAttestation If true, attestation will be used.
         */
        public SdkConfigBuilder setEnableAttestation(Boolean enableAttestation) {
            this.enableAttestation = enableAttestation;
            return this;
        }

        /**
         * This controls the http socket keepalive duration for the attestation connection.
         *
         * @param duration Keepalive duration
         */
        public SdkConfigBuilder setAttestationKeepAliveDuration(Long duration) {
            attestationKeepAliveDuration = duration;
            return this;
        }

        /**
         * Sets the connection timeout for the attestation connection
         *
         * @param timeout Connection timeout
         */
        public SdkConfigBuilder setAttestationConnectionTimeout(Long timeout) {
            attestationConnectionTimeout = timeout;
            return this;
        }

        /**
         * Sets the host read timeout for the attestation connection
         *
         * @param timeout Read timeout
         */

        public SdkConfigBuilder setAttestationHostReadTimeout(Long timeout) {
            attestationHostReadTimeout = timeout;
            return this;
        }

        /**
         * Set the application icon to use for showing in notification during foreground services.
         *
         * @param appIconDrawable Application icon in form of drawable object
         */
        public SdkConfigBuilder setAppIconDrawable(Drawable appIconDrawable) {
            this.appIconDrawable = appIconDrawable;
            return this;
        }

        /**
         * This controls whether the attestation host must be reached over strict HTTP(S).
         *
         * @param strictHttp Strict HTTP flag
         */
        public SdkConfigBuilder setAttestationStrictHttp(Boolean strictHttp) {
            this.attestationStrictHttp = strictHttp;
            return this;
        }

        /**
         * Sets the attestation refresh interval.
         *
         * @param interval Refresh interval
         */
        public SdkConfigBuilder setAttestationRefreshInterval(Long interval) {
            this.attestationRefreshInterval = interval;
            return this;
        }

        /**
         * Specify the Attestation Url.
         *
         * @param host Attestation Host
         */
        public SdkConfigBuilder setAttestationHost(String host) {
            this.attestationHost = host;
            return this;
        }

        /**
         * Set the pinning public key if the attestation certificate is pinned.
         *
         * @param pinnedKey The sha256 pinned key declaration
         */
        public SdkConfigBuilder setAttestationHostCertPinning(String pinnedKey) {
            this.attestationHostCertPinning = pinnedKey;
            return this;
        }

        /**
         * Specify Google Play Project Number to use this module
         *
         * @param num - Google Play Project Number
         */
        public SdkConfigBuilder setLibGooglePlayProjNum(String num) {
            this.libGooglePlayProjNum = num;
            return this;
        }

        /**
         * The API key to use the Google Play Service
         *
         * @param key API Key of Google Play Project
         */
        @Deprecated
        public SdkConfigBuilder setLibGoogleApiKey(String key) {
            // Still forwarded by build(), so a key set here reaches the SDK configuration despite
            // the deprecation.
            this.libGoogleApiKey = key;
            return this;
        }

        /**
         * Specify the Key Loading Url
         *
         * @param host Key Loading Host
         */
        public SdkConfigBuilder setKeyloadingHost(String host) {
            this.keyloadingHost = host;
            return this;
        }

        /**
         * Set a {@link SecureRandom} which should be shared across the entire app
         *
         * @param sharedSecureRandom The shared SecureRandom
         */
        public SdkConfigBuilder setSharedSecureRandom(SecureRandom sharedSecureRandom) {
            this.sharedSecureRandom = sharedSecureRandom;
            return this;
        }

        /**
         * This controls the production mode feature
         */
        public SdkConfigBuilder setIsProductionMode(Boolean isProductionMode) {
            this.isProductionMode = isProductionMode;
            return this;
        }

        /**
         * This constructs an instance of the wrapper SdkConfig
         *
         * @return SdkConfig instance containing your configurations
         */
        public WrapperSdkConfig build() {
            // Each call builds a new SDK configuration from the builder's current fields. Setter
            // calls after build() reassign only this builder's fields, so the builder can be
            // reused for another build.
            ValbenoSDKConfiguration config = ValbenoSDKConfiguration.Builder.create()
                    .setAttestationHost(attestationHost)
                    .setAttestationHostCertPinning(attestationHostCertPinning)
                    .setAttestationHostReadTimeout(attestationHostReadTimeout)
                    .setAttestationConnectionTimeout(attestationConnectionTimeout)
                    .setAttestationRefreshInterval(attestationRefreshInterval)
                    .setAttestationStrictHttp(attestationStrictHttp)
                    .setEnableAttestation(enableAttestation)
                    .setEnableForegroundService(enableForegroundService)
                    .setForegroundServiceTitle(foregroundServiceTitle)
                    .setForegroundServiceContent(foregroundServiceContent)
                    .setAppIconDrawable(appIconDrawable)
                    .setLibAccessKey(libAccessKey)
                    .setLibGoogleApiKey(libGoogleApiKey)
                    .setLibGooglePlayProjNum(libGooglePlayProjNum)
                    .setLibSecretKey(libSecretKey)
                    .setKeyloadingHost(keyloadingHost)
                    .setKeyLoadingHostCertPinning(keyLoadingHostCertPinning)
                    .setKeyLoadingCACert(keyLoadingCACert)
                    .setAttestationKeepAliveDuration(attestationKeepAliveDuration)
                    .setSharedSecureRandom(sharedSecureRandom)
                    .setClientID(clientID)
                    .setIsProductionMode(isProductionMode).build();

            // The wrapper is created only after the SDK build returns. If that build throws, no
            // wrapper is returned.
            WrapperSdkConfig wrapperSdkConfig = new WrapperSdkConfig();
            wrapperSdkConfig.configuration = config;
            return wrapperSdkConfig;
        }
    }
}
