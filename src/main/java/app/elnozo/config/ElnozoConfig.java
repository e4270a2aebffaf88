/*
 * Supplies the ELNOZOProperties settings, mostly by copying values from AppConfig.getConfig() into
 * final fields when an instance is constructed. The shared static instance is built during class
 * initialization, so AppConfig must already be configured the first time this class is touched.
 * Later changes to AppConfig are not seen by most getters. The exceptions are getClientID and
 * getAppIcon, which read AppConfig on every call. The key-loading getters turn empty strings into
 * null, and the two foreground-service texts are always null.
 */
package app.elnozo.config;

import android.graphics.drawable.Drawable;

import elnozo.ELNOZOProperties;

import mpos.model.AppConfig;

public class ElnozoConfig implements ELNOZOProperties {
    /**
     * Created eagerly with the class, so its values are a snapshot taken at first use of
     * ElnozoConfig; the constructor is public, so any further instance takes its own fresh
     * snapshot.
     */
    public static final ElnozoConfig instance = new ElnozoConfig();

    public  final   boolean logEnabled = AppConfig.getConfig().isLogEnabled();
    public  final   boolean enableAttestation = AppConfig.getConfig().isPOGEnabled();
    public  final   boolean enableAppLifecycleService = AppConfig.getConfig().isAppLifecycleServiceEnabled();
    public final String accesskey = AppConfig.getConfig().getAccessKey();
    public final String secretkey = AppConfig.getConfig().getSecretKey();
    public final String googleApiKey =  AppConfig.getConfig().getGoogleApiKey();
    public final String playProjectNumber = AppConfig.getConfig().getPlayProjectNumber();
    public final long refreshDelay = AppConfig.getConfig().getRefreshDelay();
    public final long refreshInterval = AppConfig.getConfig().getRefreshInterval();
    /**
     * The two timeouts are fixed here rather than read from AppConfig, so changing them means
     * editing these literals.
     */
    public final long readTimeout = 15_000L;
    public final long connectTimeout = 5_000;
    public final boolean strictHttp = AppConfig.getConfig().isStrictHttp();
    public final String certificatePinning = AppConfig.getConfig().getCertificatePinning();
    public final String host = AppConfig.getConfig().getHost();
    public final String keyLoadingHost = AppConfig.getConfig().getKeyLoadingHost();
    public final String keyLoadingHostCertPinning = AppConfig.getConfig().getKeyLoadingHostCertPinning();
    public final String  keyLoadingCACert = AppConfig.getConfig().getKeyLoadingCACert();
    public final long keepAliveDuration = AppConfig.getConfig().getKeepAliveDuration();

    public ElnozoConfig() {}

    public static ElnozoConfig getInstance() {
        return instance;
    }

    @Override   public boolean isLogEnable() { return logEnabled; }
    @Override public Boolean isEnableAttestation(){ return enableAttestation; }
    /**
     * Looks up a drawable named icn_app_icon in the app's own package on every call; if no such
     * resource exists, getIdentifier returns 0 and getDrawable throws Resources.NotFoundException.
     */
    @Override public Drawable getAppIcon(){ return AppConfig.getContext().getResources().getDrawable(AppConfig.getContext().getResources().getIdentifier("icn_app_icon", "drawable", AppConfig.getContext().getPackageName()));
    }
    @Override public Boolean isEnableELNOZOAppLifecycleService(){ return enableAppLifecycleService; }
    @Override public String getAccesskey(){ return accesskey; }
    @Override public String getSecretkey(){ return secretkey; }
    /**
     * Unlike the cached fields, the client ID is fetched from AppConfig on each call, so an
     * updated value is picked up.
     */
    @Override public String getClientID(){ return AppConfig.getConfig().getClientId(); }
    @Deprecated @Override public String getGoogleApiKey(){ return googleApiKey; }
    @Override public String getPlayProjectNumber(){ return playProjectNumber;}
    @Override public long getRefreshInterval() { return refreshInterval; }
    @Override public long getReadTimeout() { return readTimeout; }
    @Override public long getConnectTimeout() { return connectTimeout; }
    @Override public Boolean getStrictHttp() { return strictHttp; }
    @Override public String getCertificatePinning() { return certificatePinning; }
    @Override public String getHost() { return host; }
    @Override
    public String getKeyLoadingHost() {
        // Null and empty both come back as null, so callers need only a null check; for example ""
        // gives null, while any non-empty host is returned unchanged.
        String result = null;
        if(null != keyLoadingHost && !keyLoadingHost.isEmpty()){
            result = keyLoadingHost;
        }
        return result;
    }

    @Override
    public String getKeyLoadingHostCertPinning() {
        // Same rule as the host: an empty pinning string is reported as null.
        String result = null;
        if(null != keyLoadingHostCertPinning && !keyLoadingHostCertPinning.isEmpty()){
            result = keyLoadingHostCertPinning;
        }
        return result;
    }

    @Override public String getKeyLoadingCACert() {
        // An empty CA certificate string is likewise reported as null.
        String result = null;
        if(null != keyLoadingCACert && !keyLoadingCACert.isEmpty()){
            result = keyLoadingCACert;
        }
        return result;
    }
    //Foreground Service title string
    @Override
    public String foregroundServiceTitle() {
        // Returning null for both the title and the content leaves these texts unset from this
        // class.
        return null;
    }
    @Override
    public String foregroundServiceContent() {
        return null;
    }
    @Override public long getKeepAliveDuration() { return keepAliveDuration; }
}
