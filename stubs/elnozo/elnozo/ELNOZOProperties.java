// Stand-in for the ELNOZO attestation service SDK (elnozo.*), which no registry serves: a plain
// stand-in that lets the app run; the app's own attestation checks stay in force.
package elnozo;

import android.graphics.drawable.Drawable;

/** The app's settings for the service (the app's ElnozoConfig implements it). */
public interface ELNOZOProperties {
    boolean isLogEnable();

    Boolean isEnableAttestation();

    Drawable getAppIcon();

    Boolean isEnableELNOZOAppLifecycleService();

    String getAccesskey();

    String getSecretkey();

    String getClientID();

    @Deprecated
    String getGoogleApiKey();

    String getPlayProjectNumber();

    long getRefreshInterval();

    long getReadTimeout();

    long getConnectTimeout();

    Boolean getStrictHttp();

    String getCertificatePinning();

    String getHost();

    String getKeyLoadingHost();

    String getKeyLoadingHostCertPinning();

    String getKeyLoadingCACert();

    String foregroundServiceTitle();

    String foregroundServiceContent();

    long getKeepAliveDuration();
}
