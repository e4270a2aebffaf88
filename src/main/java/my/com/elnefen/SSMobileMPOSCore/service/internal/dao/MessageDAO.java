package my.com.elnefen.SSMobileMPOSCore.service.internal.dao;

import android.content.pm.PackageManager;

import app.config2.UserSession;

import util.ConnectivityChecker;

import java.util.Calendar;

import my.com.elnefen.SSMobileServiceEngine.dao.BaseMessageDAO;

import mpos.model.AppConfig;

/**
 * Request header that adds an acceptance id, an app id and a level-2 token to the fields inherited
 * from BaseMessageDAO.
 */
public class MessageDAO extends BaseMessageDAO
{
    private String acceptanceId;
    private String appId;
    private String tokenLevel2;

    public String getAcceptanceId()
    {
        return this.acceptanceId;
    }

    public String getAppId ()
    {
        return this.appId;
    }

    public String getTokenLevel2 () { return this.tokenLevel2; }

    /**
     * Fills in the common request header fields.
     */
    public void initHeader ()
    {
        // Add platform info
        setPlatform("android");

        // Add device and model info
        setDevice(ConnectivityChecker.getDeviceName());

        // Add language
        setLanguage(ConnectivityChecker.getLanguage());

        // Add time zone setting
        setTimeZone(ConnectivityChecker.getTimeZone());

        // Add timestamp in milliseconds
        setTimestamp(String.valueOf(Calendar.getInstance().getTimeInMillis()));

        // Add app id
        setAppId(String.valueOf(AppConfig.getInstance().getApplicationIdentifier()));

        // Add notification token
        setNotificationToken(UserSession.getInstance().getNotificationToken());

        // Add version number
        try
        {
            // versionCode comes from this app's own package. If NameNotFoundException is thrown,
            // the version number stays unset and the rest of the header is still filled.
            Integer versionNumber = AppConfig.getContext().getPackageManager().getPackageInfo (AppConfig.getContext().getPackageName(),0).versionCode;
            setVersionNo(versionNumber.toString());
        }
        catch (PackageManager.NameNotFoundException e)
        {

        }
    }

    public void setAcceptanceId (String value)
    {
        this.acceptanceId = value;
    }

    /**
     * initHeader writes the application identifier (APPLICATION_IDENTIFIER) here, as a string.
     */
    public void setAppId (String value)
    {
        this.appId = value;
    }

    public void setTokenLevel2 (String value) { this.tokenLevel2 = value; }
}
