/*
 * Base for service request objects: construction runs CoreServiceDAO's setInitData, then
 * initSessionData, which fills the user ID, reader serial, device ID and timestamp from the
 * UserSession, PaymentState and BaseDeviceManager singletons. Tokens, payload, digest, HTTP status
 * and flags are set later through plain setters. Because the singletons are read at construction,
 * the session and payment method must be in place before a subclass is built, and a later change
 * is picked up only by another initSessionData call.
 */
package my.com.elnefen.SSMobileMPOSCore.service.dao;

import app.attestation.PaymentState;

import cardreader.BaseDeviceManager;

import java.util.Date;
import java.util.HashMap;

import my.com.elnefen.SSMobileMPOSCore.common.SSMobileCoreEnumType;

import annotation.OptionalField;
import annotation.RequiredField;

import app.config2.UserSession;

import http.HttpRequestError;

public class ServiceDAO extends CoreServiceDAO {

    /*
     * ============================================================
     * Fields
     * ============================================================
     */
    @OptionalField
    private String authToken;

    @OptionalField
    private String deviceID;

    private String developerID;

    private String payload;

    private String digestValue;

    private String ssoToken;

    /**
     * Starts at 0 until setHttpStatusCode is called; this class never fills it itself.
     */
    @RequiredField
    private int httpStatusCode;

    private HttpRequestError httpRequestError;

    @RequiredField
    private boolean isFlightMode;

    @RequiredField
    private boolean isAuthTokenMandatory;

    @OptionalField
    private boolean isTokenSession;

    @OptionalField
    private boolean isSkipUpdate;

    private long serviceTimestamp; // milliseconds

    @OptionalField
    private String keyInjectedDateTimeMilis;

    /**
     * Stored and returned by reference; the map starts null.
     */
    private HashMap<String, String> customField;

    private String readerSerialNo;

    private String refundTrxID;

    private String userID; // DO NOT allow blank/enter/return chars


    /**
     * Calls setInitData before initSessionData; subclasses such as KeepAliveDAO and QRScanDAO call
     * one of these again in their own constructors.
     */
    public ServiceDAO() {
        this.setInitData();
        this.initSessionData();
    }

    /* public methods */
    @Override
    public void initSessionData() {
        // Runs CoreServiceDAO's session setup first, then sets the fields declared here.
        super.initSessionData();

        // Goes through setUserID, so spaces and line feeds are stripped; if the session has no
        // user ID, the field becomes null.
        this.setUserID(UserSession.getInstance().getUserId());

        // readers are not used for QR payments, so a placeholder serial is sent instead
        if (PaymentState.getInstance().getPaymentMethod() != SSMobileCoreEnumType.PaymentMethodType.PaymentMethodTypeQRPayment && BaseDeviceManager.getInstance().getSystemVersion() != null) {
            this.readerSerialNo = BaseDeviceManager.getInstance().getSystemVersion();
        } else {
            this.readerSerialNo = "0000000000";
        }

        // Resets serviceTimestamp to now, so each initSessionData call moves the timestamp
        // forward.
        this.setInitTimestamp();

        // deviceID takes the session's merchant status value, not a value from BaseDeviceManager.
        this.deviceID = UserSession.getInstance().getMerchantStatus();
    }

    /* setter */
    public void setAuthTokenMandatory(boolean authTokenMandatory) {
        isAuthTokenMandatory = authTokenMandatory;
    }

    public void setAuthToken(String authToken) {
        this.authToken = authToken;
    }

    public void setCustomField(HashMap<String, String> customField) {
        this.customField = customField;
    }

    public void setDeveloperID(String developerID) {
        this.developerID = developerID;
    }

    public void setDigestValue(String digestValue) {
        this.digestValue = digestValue;
    }

    public void setFlightMode(boolean flightMode) {
        this.isFlightMode = flightMode;
    }

    public void setHttpRequestError(HttpRequestError httpRequestError) {
    }

    public void setHttpStatusCode(int httpStatusCode) {
        this.httpStatusCode = httpStatusCode;
    }

    @Override
    public void setInitData() {
        super.setInitData();
    }

    public void setInitTimestamp() {
        // Milliseconds since the Unix epoch from the system clock; the Long is unboxed into the
        // primitive field.
        this.serviceTimestamp = Long.valueOf(new Date().getTime());
    }

    public void setKeyInjectedDateTimeMilis(String keyInjectedDateTimeMilis) {
        this.keyInjectedDateTimeMilis = keyInjectedDateTimeMilis;
    }

    public void setPayload(String payload) {
        this.payload = payload;
    }

    public void setReaderSerialNo(String readerSerialNo) {
        this.readerSerialNo = readerSerialNo;
    }

    public void setRefundTrxID(String refundTrxID) {
        this.refundTrxID = refundTrxID;
    }

    public void setServiceTimestamp(long serviceTimestamp) {
        this.serviceTimestamp = serviceTimestamp;
    }

    public void setSkipUpdate(boolean skipUpdate) {
        this.isSkipUpdate = skipUpdate;
    }

    public void setSsoToken(String ssoToken) {
        this.ssoToken = ssoToken;
    }

    public void setTokenSession(boolean tokenSession) {
        this.isTokenSession = tokenSession;
    }

    public void setUserID(String userID) {
        // Removes every space and line feed, while other whitespace such as tabs or carriage
        // returns is kept. Example: "ab c\nd" becomes "abcd". Null stays null.
        this.userID = (userID != null) ? userID.replace(" ", "").replace("\n", "") : null;
    }


    /* getter */
    public String getAuthToken() {
        return this.authToken;
    }

    public HashMap<String, String> getCustomField() {
        return this.customField;
    }

    public String getDeveloperID() {
        return this.developerID;
    }

    public String getDigestValue() {
        return this.digestValue;
    }

    public HttpRequestError getHttpRequestError() {
        return null;
    }

    public int getHttpStatusCode() {
        return this.httpStatusCode;
    }

    public boolean isAuthTokenMandatory() {
        return this.isAuthTokenMandatory;
    }

    public boolean isFlightMode() {
        return this.isFlightMode;
    }

    public String getKeyInjectedDateTimeMilis() {
        return keyInjectedDateTimeMilis;
    }

    public String getPayload() {
        return this.payload;
    }

    public String getReaderSerialNo() {
        return this.readerSerialNo;
    }

    public String getRefundTrxID() {
        return this.refundTrxID;
    }

    public long getServiceTimestamp() {
        return this.serviceTimestamp;
    }

    public String getSsoToken() {
        return this.ssoToken;
    }

    public boolean isTokenSession() {
        return this.isTokenSession;
    }

    public String getUserID() {
        // Repeats the stripping done in setUserID; for values stored through that setter the
        // result is unchanged.
        return (userID != null) ? userID.replace(" ", "").replace("\n", "") : userID;
    }

    public boolean isSkipUpdate() {
        return this.isSkipUpdate;
    }
}
