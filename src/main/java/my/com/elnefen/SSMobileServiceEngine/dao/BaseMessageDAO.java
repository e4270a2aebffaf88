/*
 * Holds one service message: request fields are marked RequestField, response fields are marked
 * ResponseField, and nonce, timestamp, authToken, language, udid and error carry neither mark.
 * Gson reads and writes it through JsonAdapterFactory, which registers the class that
 * ServiceSettings.getMessageDaoClass returns as a subtype, so the subtype used depends on
 * ServiceSettings when the factory is built. The request and response models are BaseModelDAO
 * values, which go through their own adapter chosen by modelType.
 */
package my.com.elnefen.SSMobileServiceEngine.dao;

import com.google.gson.annotations.JsonAdapter;

import app.json.RuntimeTypeAdapterFactory;

import annotation.RequestField;
import annotation.ResponseField;

import app.config.ServiceSettings;

/**
 * The annotation makes Gson use the factory for every BaseMessageDAO value it reads or writes.
 */
@JsonAdapter(BaseMessageDAO.JsonAdapterFactory.class)
public class BaseMessageDAO
{
    @RequestField
    private String appUniqueName;
    @RequestField
    private String device;
    @RequestField
    private String platform;
    @RequestField
    private String timeZone;
    @RequestField
    private String versionNo;
    @RequestField
    private String notificationToken;
    /**
     * Typed as the base class; BaseModelDAO's adapter resolves the concrete model from its
     * modelType field.
     */
    @RequestField
    private BaseModelDAO requestModel;

    @ResponseField
    private String token;
    @ResponseField
    private BaseModelDAO responseModel;

    /**
     * These fields and error have neither annotation, unlike the request and response fields
     * above.
     */
    private String language;
    private String nonce;
    private String authToken;
    private String timestamp;
    private String udid;

    private BaseServiceErrorDAO error;

    public String getAppUniqueName() {
        return appUniqueName;
    }

    public String getAuthToken() {
        return authToken;
    }

    public String getDevice()
    {
        return device;
    }

    public BaseServiceErrorDAO getError()
    {
        return error;
    }

    public String getLanguage() {
        return language;
    }

    public String getNonce() {
        return nonce;
    }

    public String getNotificationToken()
    {
        return notificationToken;
    }

    public String getPlatform()
    {
        return platform;
    }

    public BaseModelDAO getRequestModel()
    {
        return requestModel;
    }

    public BaseModelDAO getResponseModel()
    {
        return responseModel;
    }

    public String getTimeZone()
    {
        return timeZone;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public String getToken()
    {
        return token;
    }

    public String getUdid() {
        return udid;
    }

    public String getVersionNo() {
        return versionNo;
    }

    public void setAppUniqueName(String appUniqueName) {
        this.appUniqueName = appUniqueName;
    }

    public void setAuthToken(String authToken) {
        this.authToken = authToken;
    }

    public void setDevice(String device)
    {
        this.device = device;
    }

    public void setError(BaseServiceErrorDAO error)
    {
        this.error = error;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public void setNonce(String nonce) {
        this.nonce = nonce;
    }

    public void setNotificationToken(String notificationToken) {
        this.notificationToken = notificationToken;
    }

    public void setPlatform(String platform)
    {
        this.platform = platform;
    }

    public void setRequestModel(BaseModelDAO requestModel)
    {
        this.requestModel = requestModel;
    }

    public void setResponseModel(BaseModelDAO responseModel)
    {
        this.responseModel = responseModel;
    }

    public void setTimeZone(String timeZone)
    {
        this.timeZone = timeZone;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public void setToken(String token)
    {
        this.token = token;
    }

    public void setUdid(String udid) {
        this.udid = udid;
    }

    public void setVersionNo(String versionNo) {
        this.versionNo = versionNo;
    }

    /**
     * Gson creates this factory through its no-argument constructor when it resolves the
     * JsonAdapter annotation, so ServiceSettings is read then, not at class load.
     */
    public static final class JsonAdapterFactory extends RuntimeTypeAdapterFactory<BaseMessageDAO>
    {
        public JsonAdapterFactory()
        {
            super(BaseMessageDAO.class);
            registerSubtype(ServiceSettings.getMessageDaoClass());
        }
    }

}
