/*
 * Model carrying login request and response data on top of ServiceDAO. Request-side fields (PINs,
 * biometric hash, business registration number, authentication flag) and response-side fields
 * (MID, TID, user role, session data, first-time and activation flags, supported devices) carry
 * RequestField and ResponseField tags, and many other fields carry no tag and are filled through
 * setters. Nearly every accessor is a plain field read or write. isValbenoSupported and
 * isMposSupported instead compute their result from the supportedDeviceList map. The list fields
 * start as null.
 */
package my.com.elnefen.SSMobileMPOSCore.service.dao.modelDAO;

import java.util.List;
import java.util.Map;

import my.com.elnefen.SSMobileMPOSCore.service.dao.AppTerminalDAO;
import my.com.elnefen.SSMobileMPOSCore.service.dao.GroupAppTerminalDAO;
import my.com.elnefen.SSMobileMPOSCore.service.dao.ParameterDAO;
import my.com.elnefen.SSMobileMPOSCore.service.dao.PaymentMethodDAO;
import my.com.elnefen.SSMobileMPOSCore.service.dao.PaymentSettingsDAO;
import my.com.elnefen.SSMobileMPOSCore.service.dao.QuickAmountDAO;
import my.com.elnefen.SSMobileMPOSCore.service.dao.ServiceDAO;
import my.com.elnefen.SSMobileMPOSCore.service.dao.SurchargeDAO;
import my.com.elnefen.SSMobileMPOSCore.service.dao.UserProfileDAO;
import my.com.elnefen.SSMobileMPOSCore.service.dao.UserSessionCreatedDataDAO;

import annotation.RequestField;
import annotation.ResponseField;

public class LoginModelDAO extends ServiceDAO {

    //region RESPONSE
    // User details
    private UserProfileDAO userProfile;

    private String acceptanceId;

    // App details
    @ResponseField
    private String MID;
    @ResponseField
    private String TID;
    private String notificationToken = null;
    @ResponseField
    private int userRoleTypeId;
    /**
     * Nested response object holding the user profile and its own parameter list. It is separate
     * from the untagged parameterList field further down.
     */
    @ResponseField
    private UserSessionCreatedDataDAO userSessionCreatedData;

    private String adminUserID;
    private String adminUserPIN;
    /**
     * Boolean flags named isX pair an isX() getter with a setX() setter, e.g. isFirstTimeLogin and
     * setFirstTimeLogin; isConfirmTnc instead uses getIsConfirmTnc and setIsConfirmTnc.
     */
    @ResponseField
    private boolean isFirstTimeLogin;
    @ResponseField
    private boolean isNormalActivation;
    //endregion

    //region REQUEST
    private String mobileNo = null;
    private String email = null;
    /**
     * Untagged int that reads 0 until setLoginMode is called.
     */
    private int loginMode;
    @RequestField
    private boolean isAuthenticationRequired;

    @RequestField
    private String loginBiometricHash;
    private String sendTo = null;

    /**
     * tempPIN and userPIN are both request-tagged, while newPIN further down carries no tag.
     */
    @RequestField
    private String tempPIN = null;
    @RequestField
    private String userPIN;
    private String activationCode;
    @RequestField
    private String businessRegistrationNumber = null;
    /**
     * isConfirmLogin and isConfirmTnc carry no tag and are false until set.
     */
    private boolean isConfirmLogin;
    private boolean isConfirmTnc;
    /**
     * Written by setMd5Hash and read by getMD5Hash; the two method names differ in letter case.
     */
    private String MD5Hash;
    private String countryCode;
    private String newPIN;
    private String supportedCardSchemes = null;
    private String readerVersion;
    //endregion

    @ResponseField
    private Map<String, Boolean> supportedDeviceList;

    private List<String> featureList;
    private List<String> currencyCodeList;
    /**
     * This list and every list after it start null, and no getter replaces null with an empty
     * list, so callers must check before iterating.
     */
    private List<AppTerminalDAO> keyCheckValueList = null;
    private List<GroupAppTerminalDAO> groupApplicationList = null;
    private List<AppTerminalDAO> applicationList = null;
    private List<ParameterDAO> parameterList = null;
    private List<String> serialNoList = null;
    private List<PaymentSettingsDAO> paymentSettingsList = null;
    private List<String> recurringMidList = null;
    private List<ParameterDAO> supportedServiceList = null;
    private List<QuickAmountDAO> quickAmountList = null;
    private List<PaymentMethodDAO> paymentMethodList = null;
    /**
     * Each entry is a SurchargeDAO whose cardType reads 0 until set.
     */
    private List<SurchargeDAO> surchargeSettingList = null;

    //region GETTER

    public String getAcceptanceId() {
        return acceptanceId;
    }

    public String getActivationCode() {
        return activationCode;
    }

    public String getAdminUserID() {
        return adminUserID;
    }

    public String getAdminUserPIN() {
        return adminUserPIN;
    }

    public List<AppTerminalDAO> getApplicationList() {
        return applicationList;
    }

    public String getBusinessRegistrationNumber() {
        return businessRegistrationNumber;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public List<String> getCurrencyCodeList() {
        return currencyCodeList;
    }

    public String getEmail() {
        return email;
    }

    public List<String> getFeatureList() {
        return featureList;
    }

    public List<GroupAppTerminalDAO> getGroupApplicationList() {
        return groupApplicationList;
    }

    public boolean getIsConfirmTnc() {
        return isConfirmTnc;
    }

    public List<AppTerminalDAO> getKeyCheckValueList() {
        return keyCheckValueList;
    }

    public String getLoginBiometricHash() {
        return loginBiometricHash;
    }

    public int getLoginMode() {
        return loginMode;
    }

    public String getMD5Hash() {
        return MD5Hash;
    }

    public String getMID() {
        return MID;
    }

    public String getMobileNo() {
        return mobileNo;
    }

    public String getNewPIN() {
        return newPIN;
    }

    public String getNotificationToken() {
        return notificationToken;
    }

    public List<ParameterDAO> getParameterList() {
        return parameterList;
    }

    public List<PaymentMethodDAO> getPaymentMethodList() {
        return paymentMethodList;
    }

    public List<PaymentSettingsDAO> getPaymentSettingsList() {
        return paymentSettingsList;
    }

    public List<QuickAmountDAO> getQuickAmountList() {
        return quickAmountList;
    }

    public String getReaderVersion() {
        return readerVersion;
    }

    public List<String> getRecurringMidList() {
        return recurringMidList;
    }

    public String getSendTo() {
        return sendTo;
    }

    public List<String> getSerialNoList() {
        return serialNoList;
    }

    public String getSupportedCardSchemes() {
        return supportedCardSchemes;
    }

    public Map<String, Boolean> getSupportedDeviceList() {
        return supportedDeviceList;
    }

    public List<ParameterDAO> getSupportedServiceList() {
        return supportedServiceList;
    }

    public List<SurchargeDAO> getSurchargeSettingList() {
        return surchargeSettingList;
    }

    public String getTID() {
        return TID;
    }

    public String getTempPIN() {
        return tempPIN;
    }

    public String getUserPIN() {
        return userPIN;
    }

    public UserSessionCreatedDataDAO getUserSessionCreatedData() {
        return userSessionCreatedData;
    }

    public boolean isAuthenticationRequired() {
        return isAuthenticationRequired;
    }

    public boolean isConfirmLogin() {
        return isConfirmLogin;
    }

    /**
     * True only when the map exists, the key is present and its value is true. A null map, a
     * missing key, or {"isValbenoSupported": null} all give false.
     */
    public boolean isValbenoSupported() {
        // The null check on the second lookup must come before the third. The third lookup unboxes
        // the Boolean and would throw NullPointerException on a null value.
        if (supportedDeviceList != null &&
                supportedDeviceList.get("isValbenoSupported") != null &&
                supportedDeviceList.get("isValbenoSupported")) {
            return true;
        }
        return false;
    }

    public boolean isFirstTimeLogin() {
        return isFirstTimeLogin;
    }

    /**
     * Follows the same rule as isValbenoSupported for the "isMposSupported" key: absent or null
     * gives false.
     */
    public boolean isMposSupported() {
        // Uses the same order of checks as isValbenoSupported, for the same unboxing reason.
        if (supportedDeviceList != null &&
                supportedDeviceList.get("isMposSupported") != null &&
                supportedDeviceList.get("isMposSupported")) {
            return true;
        }
        return false;
    }

    public boolean isNormalActivation() {
        return isNormalActivation;
    }

    //endregion

    //region SETTER

    public void setAcceptanceId(String acceptanceId) {
        this.acceptanceId = acceptanceId;
    }

    public void setActivationCode(String activationCode) {
        this.activationCode = activationCode;
    }

    public void setAdminUserID(String adminUserID) {
        this.adminUserID = adminUserID;
    }

    public void setAdminUserPIN(String adminUserPIN) {
        this.adminUserPIN = adminUserPIN;
    }

    public void setApplicationList(List<AppTerminalDAO> applicationList) {
        this.applicationList = applicationList;
    }

    public void setAuthenticationRequired(boolean authenticationRequired) {
        isAuthenticationRequired = authenticationRequired;
    }

    public void setBusinessRegistrationNumber(String businessRegistrationNumber) {
        this.businessRegistrationNumber = businessRegistrationNumber;
    }

    public void setConfirmLogin(boolean confirmLogin) {
        isConfirmLogin = confirmLogin;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public void setCurrencyCodeList(List<String> currencyCodeList) {
        this.currencyCodeList = currencyCodeList;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setFeatureList(List<String> featureList) {
        this.featureList = featureList;
    }

    public void setFirstTimeLogin(boolean firstTimeLogin) {
        isFirstTimeLogin = firstTimeLogin;
    }

    public void setGroupApplicationList(List<GroupAppTerminalDAO> groupApplicationList) {
        this.groupApplicationList = groupApplicationList;
    }

    public void setIsConfirmTnc(boolean confirmTnc) {
        isConfirmTnc = confirmTnc;
    }

    public void setKeyCheckValueList(List<AppTerminalDAO> keyCheckValueList) {
        this.keyCheckValueList = keyCheckValueList;
    }

    public void setLoginBiometricHash(String loginBiometricHash) {
        this.loginBiometricHash = loginBiometricHash;
    }

    public void setLoginMode(int mode) {
        loginMode = mode;
    }

    public void setMd5Hash(String MD5Hash) {
        this.MD5Hash = MD5Hash;
    }

    public void setMID(String MID) {
        this.MID = MID;
    }

    public void setMobileNo(String mobileNo) {
        this.mobileNo = mobileNo;
    }

    public void setNewPIN(String newPIN) {
        this.newPIN = newPIN;
    }

    public void setNormalActivation(boolean normalActivation) {
        isNormalActivation = normalActivation;
    }

    public void setNotificationToken(String notificationToken) {
        this.notificationToken = notificationToken;
    }

    public void setParameterList(List<ParameterDAO> parameterList) {
        this.parameterList = parameterList;
    }

    public void setPaymentMethodList(List<PaymentMethodDAO> paymentMethodList) {
        this.paymentMethodList = paymentMethodList;
    }

    public void setPaymentSettingsList(List<PaymentSettingsDAO> paymentSettingsList) {
        this.paymentSettingsList = paymentSettingsList;
    }

    public void setQuickAmountList(List<QuickAmountDAO> quickAmountList) {
        this.quickAmountList = quickAmountList;
    }

    public void setReaderVersion(String readerVersion) {
        this.readerVersion = readerVersion;
    }

    public void setRecurringMidList(List<String> recurringMidList) {
        this.recurringMidList = recurringMidList;
    }

    public void setSendTo(String sendTo) {
        this.sendTo = sendTo;
    }

    public void setSerialNoList(List<String> serialNoList) {
        this.serialNoList = serialNoList;
    }

    public void setSupportedCardSchemes(String supportedCardSchemes) {
        this.supportedCardSchemes = supportedCardSchemes;
    }

    /**
     * Keeps the caller's map itself, so later changes to that map change what isValbenoSupported
     * and isMposSupported return.
     */
    public void setSupportedDeviceList(Map<String, Boolean> supportedDeviceList) {
        this.supportedDeviceList = supportedDeviceList;
    }

    public void setSupportedServiceList(List<ParameterDAO> supportedServiceList) {
        this.supportedServiceList = supportedServiceList;
    }

    /**
     * Keeps the caller's list reference, as every list setter in this class does, so the caller
     * and this model share one list.
     */
    public void setSurchargeSettingList(List<SurchargeDAO> surchargeSettingList) {
        this.surchargeSettingList = surchargeSettingList;
    }

    public void setTID(String TID) {
        this.TID = TID;
    }

    public void setTempPIN(String tempPIN) {
        this.tempPIN = tempPIN;
    }

    public void setUserPIN(String userPIN) {
        this.userPIN = userPIN;
    }

    public void setUserSessionCreatedData(UserSessionCreatedDataDAO userSessionCreatedData) {
        this.userSessionCreatedData = userSessionCreatedData;
    }
    //endregion

}
