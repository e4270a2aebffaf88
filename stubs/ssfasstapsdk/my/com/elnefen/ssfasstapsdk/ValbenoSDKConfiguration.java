// Stand-in for the tap-to-pay SDK my.com.elnefen.ssfasstapsdk (SSValbenoSDK), which no registry serves:
// only the members the app calls, doing the real work.
package my.com.elnefen.ssfasstapsdk;

import android.graphics.drawable.Drawable;

import java.security.SecureRandom;

/**
 * The SDK's settings: attestation and key-loading hosts, library keys, foreground service and
 * production mode. pogConfiguration is the part the attestation service takes.
 */
public class ValbenoSDKConfiguration {

    public final String attestationHost;
    public final String attestationHostCertPinning;
    public final Long attestationHostReadTimeout;
    public final Long attestationConnectionTimeout;
    public final Long attestationRefreshInterval;
    public final Boolean attestationStrictHttp;
    public final Boolean enableAttestation;
    public final Boolean enableForegroundService;
    public final String foregroundServiceTitle;
    public final String foregroundServiceContent;
    public final Drawable appIconDrawable;
    public final String libAccessKey;
    public final String libGoogleApiKey;
    public final String libGooglePlayProjNum;
    public final String libSecretKey;
    public final String keyloadingHost;
    public final String keyLoadingHostCertPinning;
    public final String keyLoadingCACert;
    public final Long attestationKeepAliveDuration;
    public final SecureRandom sharedSecureRandom;
    public final String clientID;
    public final Boolean isProductionMode;

    /** The PIN-on-glass attestation settings, as the attestation service is initialised with. */
    public final PogConfiguration pogConfiguration;

    /** Attestation host, its certificate pin and timings, and whether attestation is on. */
    public static class PogConfiguration {
        public final String host;
        public final String certificatePinning;
        public final Long readTimeout;
        public final Long connectionTimeout;
        public final Long refreshInterval;
        public final Long keepAliveDuration;
        public final boolean strictHttp;
        public final boolean enabled;

        PogConfiguration(ValbenoSDKConfiguration configuration) {
            host = configuration.attestationHost;
            certificatePinning = configuration.attestationHostCertPinning;
            readTimeout = configuration.attestationHostReadTimeout;
            connectionTimeout = configuration.attestationConnectionTimeout;
            refreshInterval = configuration.attestationRefreshInterval;
            keepAliveDuration = configuration.attestationKeepAliveDuration;
            strictHttp = Boolean.TRUE.equals(configuration.attestationStrictHttp);
            enabled = Boolean.TRUE.equals(configuration.enableAttestation);
        }
    }

    private ValbenoSDKConfiguration(Builder builder) {
        attestationHost = builder.attestationHost;
        attestationHostCertPinning = builder.attestationHostCertPinning;
        attestationHostReadTimeout = builder.attestationHostReadTimeout;
        attestationConnectionTimeout = builder.attestationConnectionTimeout;
        attestationRefreshInterval = builder.attestationRefreshInterval;
        attestationStrictHttp = builder.attestationStrictHttp;
        enableAttestation = builder.enableAttestation;
        enableForegroundService = builder.enableForegroundService;
        foregroundServiceTitle = builder.foregroundServiceTitle;
        foregroundServiceContent = builder.foregroundServiceContent;
        appIconDrawable = builder.appIconDrawable;
        libAccessKey = builder.libAccessKey;
        libGoogleApiKey = builder.libGoogleApiKey;
        libGooglePlayProjNum = builder.libGooglePlayProjNum;
        libSecretKey = builder.libSecretKey;
        keyloadingHost = builder.keyloadingHost;
        keyLoadingHostCertPinning = builder.keyLoadingHostCertPinning;
        keyLoadingCACert = builder.keyLoadingCACert;
        attestationKeepAliveDuration = builder.attestationKeepAliveDuration;
        sharedSecureRandom = builder.sharedSecureRandom;
        clientID = builder.clientID;
        isProductionMode = builder.isProductionMode;
        pogConfiguration = new PogConfiguration(this);
    }

    public static final class Builder {
        private String attestationHost;
        private String attestationHostCertPinning;
        private Long attestationHostReadTimeout;
        private Long attestationConnectionTimeout;
        private Long attestationRefreshInterval;
        private Boolean attestationStrictHttp;
        private Boolean enableAttestation;
        private Boolean enableForegroundService;
        private String foregroundServiceTitle;
        private String foregroundServiceContent;
        private Drawable appIconDrawable;
        private String libAccessKey;
        private String libGoogleApiKey;
        private String libGooglePlayProjNum;
        private String libSecretKey;
        private String keyloadingHost;
        private String keyLoadingHostCertPinning;
        private String keyLoadingCACert;
        private Long attestationKeepAliveDuration;
        private SecureRandom sharedSecureRandom;
        private String clientID;
        private Boolean isProductionMode;

        public static Builder create() {
            return new Builder();
        }

        public Builder setAttestationHost(String attestationHost) {
            this.attestationHost = attestationHost;
            return this;
        }

        public Builder setAttestationHostCertPinning(String attestationHostCertPinning) {
            this.attestationHostCertPinning = attestationHostCertPinning;
            return this;
        }

        public Builder setAttestationHostReadTimeout(Long attestationHostReadTimeout) {
            this.attestationHostReadTimeout = attestationHostReadTimeout;
            return this;
        }

        public Builder setAttestationConnectionTimeout(Long attestationConnectionTimeout) {
            this.attestationConnectionTimeout = attestationConnectionTimeout;
            return this;
        }

        public Builder setAttestationRefreshInterval(Long attestationRefreshInterval) {
            this.attestationRefreshInterval = attestationRefreshInterval;
            return this;
        }

        public Builder setAttestationStrictHttp(Boolean attestationStrictHttp) {
            this.attestationStrictHttp = attestationStrictHttp;
            return this;
        }

        public Builder setEnableAttestation(Boolean enableAttestation) {
            this.enableAttestation = enableAttestation;
            return this;
        }

        public Builder setEnableForegroundService(Boolean enableForegroundService) {
            this.enableForegroundService = enableForegroundService;
            return this;
        }

        public Builder setForegroundServiceTitle(String foregroundServiceTitle) {
            this.foregroundServiceTitle = foregroundServiceTitle;
            return this;
        }

        public Builder setForegroundServiceContent(String foregroundServiceContent) {
            this.foregroundServiceContent = foregroundServiceContent;
            return this;
        }

        public Builder setAppIconDrawable(Drawable appIconDrawable) {
            this.appIconDrawable = appIconDrawable;
            return this;
        }

        public Builder setLibAccessKey(String libAccessKey) {
            this.libAccessKey = libAccessKey;
            return this;
        }

        public Builder setLibGoogleApiKey(String libGoogleApiKey) {
            this.libGoogleApiKey = libGoogleApiKey;
            return this;
        }

        public Builder setLibGooglePlayProjNum(String libGooglePlayProjNum) {
            this.libGooglePlayProjNum = libGooglePlayProjNum;
            return this;
        }

        public Builder setLibSecretKey(String libSecretKey) {
            this.libSecretKey = libSecretKey;
            return this;
        }

        public Builder setKeyloadingHost(String keyloadingHost) {
            this.keyloadingHost = keyloadingHost;
            return this;
        }

        public Builder setKeyLoadingHostCertPinning(String keyLoadingHostCertPinning) {
            this.keyLoadingHostCertPinning = keyLoadingHostCertPinning;
            return this;
        }

        public Builder setKeyLoadingCACert(String keyLoadingCACert) {
            this.keyLoadingCACert = keyLoadingCACert;
            return this;
        }

        public Builder setAttestationKeepAliveDuration(Long attestationKeepAliveDuration) {
            this.attestationKeepAliveDuration = attestationKeepAliveDuration;
            return this;
        }

        public Builder setSharedSecureRandom(SecureRandom sharedSecureRandom) {
            this.sharedSecureRandom = sharedSecureRandom;
            return this;
        }

        public Builder setClientID(String clientID) {
            this.clientID = clientID;
            return this;
        }

        public Builder setIsProductionMode(Boolean isProductionMode) {
            this.isProductionMode = isProductionMode;
            return this;
        }

        public ValbenoSDKConfiguration build() {
            return new ValbenoSDKConfiguration(this);
        }
    }
}
