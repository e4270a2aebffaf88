/*
 * Holds the shared request fields as protected strings, together with the reply's error block.
 * Only error carries @ResponseField; the other fields have no annotation here. Seven fields have a
 * getter and six have a setter, while platformVersion, language, manufacturer, udid and timeZone
 * have neither, so only subclasses or code in the same package can set or read them.
 */
package my.com.elnefen.SSMobileServiceEngine.dao;

import annotation.ResponseField;

/**
 * Base of every service request and reply: the app, device and session fields that each call
 * carries. Subclasses fill them (setInitData, initSessionData) and add their own fields.
 */
public class BaseServiceDAO
{
    /**
     * No field gets a default value, so each stays null until it is set.
     */
    protected String platform;
    protected String platformVersion;
    protected String versionNo;
    protected String language;
    protected String device;
    protected String manufacturer;
    protected String udid;
    protected String timeZone;
    protected String serviceName;
    protected String sessionKey;
    protected String nonce;

    /**
     * Null until a reply fills it; check it for null before reading its code or message.
     */
    @ResponseField
    protected BaseServiceErrorDAO error;

    public String getDevice()
    {
        return device;
    }

    public BaseServiceErrorDAO getError()
    {
        return error;
    }

    public String getNonce()
    {
        return nonce;
    }

    public String getPlatform()
    {
        return platform;
    }

    public String getServiceName()
    {
        return serviceName;
    }

    public String getSessionKey()
    {
        return sessionKey;
    }

    public String getVersionNo()
    {
        return versionNo;
    }

    public void setDevice(String device)
    {
        this.device = device;
    }

    public void setNonce(String nonce)
    {
        this.nonce = nonce;
    }

    public void setPlatform(String platform)
    {
        this.platform = platform;
    }

    public void setServiceName(String serviceName)
    {
        this.serviceName = serviceName;
    }

    public void setSessionKey(String sessionKey)
    {
        this.sessionKey = sessionKey;
    }

    public void setVersionNo(String versionNo)
    {
        this.versionNo = versionNo;
    }

}
