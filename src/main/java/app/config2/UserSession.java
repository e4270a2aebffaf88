/*
 * Keeps the signed-in user's session state for the payment app. Some of it lives only in public
 * fields, and some is persisted through PrefsHelper under named tabs, mostly the user,
 * user-setting, login and SSO tabs. Many flags are cached as text: the getter reads the preference
 * only while the field is null or empty, and the setter writes the field and the preference
 * together. Several setters also forward their value to BaseDeviceManager, so the card-reader side
 * sees the same counts and lists. getUserId falls back to restoreSession, which copies values from
 * the SSPAYMENT_* tabs into the login tab. SSO entries are stored under the key buildSsoKey
 * derives from the current third-party request.
 */
package app.config2;

import android.graphics.Bitmap;

import app.attestation.AttestationAbortException;
import app.attestation.CoreUtil;
import app.attestation.PaymentState;

import cardreader.BaseDeviceManager;

import engine.EngineHolder;

import model.ItemGroup;

import prefs.PrefsHelper;

import app.codec.TextUtil;

import util.DisplayUtils;

import error.ReaderException;
import error.ErrorType;

import mpos.model.AppConfig;
import mpos.model.SessionManager;

import security.UdkManager;

import java.util.ArrayList;
import java.util.List;

import lombok.SneakyThrows;

import my.com.elnefen.SSMobileMPOSCore.service.dao.ErrorDAO;
import my.com.elnefen.SSMobileMPOSCore.service.dao.EventDAO;
import my.com.elnefen.SSMobileMPOSCore.service.dao.PaymentMethodDAO;
import my.com.elnefen.SSMobileMPOSCore.service.dao.QRTypeDAO;
import my.com.elnefen.SSMobileMPOSCore.service.dao.SurchargeDAO;
import my.com.elnefen.SSMobileThirdPartyEngine.shared.ThirdPartyEnum;
import my.com.elnefen.mpos.model.vo.ApplicationTerminalVO;
import my.com.elnefen.mpos.model.vo.LoginVO;
import my.com.elnefen.mpos.model.vo.LogonVO;
import my.com.elnefen.mpos.model.vo.TransactionDetailVO;

import org.junit.Assert;

public class UserSession {
    /**
     * The shared instance, reassigned on every getInstance call; getMaxRetries, setMaxRetries and
     * the payment-method and surcharge accessors go through it instead of this, so getInstance
     * must have run before they are used.
     */
    public static UserSession instance;

    /**
     * Resets the two counters first, then asserts with JUnit's Assert that no instance is stored
     * yet, so constructing a second object after getInstance has stored one throws AssertionError.
     */
    public UserSession() {
        sessionCount = 0;
        maxRetries = 0;
        Assert.assertTrue("Duplication of singleton instance", UserSession.instance == null);
    }

    /**
     * The assignment stores whatever SessionManager.getInstance() returns into the static field
     * and yields that same object, so the field always follows the latest call.
     */
    public static UserSession getInstance() {
        return instance = SessionManager.getInstance();
    }

    /**
     * Cache fields like this one start null, meaning "not read yet"; because they are public,
     * writing one directly skips the preference that its setter would also update.
     */
    public String notificationToken = null;
    public String fingerprintEnabled = null;
    public boolean isActive = false;
    public String accessPrompted = null;
    public String acceptanceId = null;
    /**
     * Kept as text only in memory and never persisted; setNotificationCount writes it from an int,
     * so getNotificationCount can parse it back.
     */
    private String notificationCount = null;
    /**
     * Text form of the logged-in flag, separate from the isLoggedIn() method; it holds "true",
     * "false" or null until read or set.
     */
    private String isLoggedIn = null;
    public String customFirstTimeLogin = null;
    public String newUser = null;
    public String fastTapSupported = null;
    public String mposSupported = null;
    public String firstTimeLogin = null;
    public int tokenCount = 0;
    public int syncCounter = 0;
    public String registerPrompted = null;
    /**
     * 60_000 milliseconds, which is 60 seconds, until something assigns it.
     */
    public int timeoutMillis = 60_000;
    public String latestNotificationTime = null;
    public String badgeCount = null;
    public String totalAmount = null;
    public boolean isDeviceBound = false;
    public boolean isOfflineMode = false;
    public boolean isReadOnly = false;
    public boolean isTransactionLocked = false;
    public boolean isKioskMode = false;
    public boolean isPrinterReady = false;
    public boolean isSecureMode = false;
    /**
     * Unlike the other flags here, this one starts true.
     */
    public boolean isFeatureEnabled = true;
    public List<String> userTags = null;
    public boolean isBiometricEnabled = false;
    public int paymentCount = 0;
    public List<ItemGroup> menuItems = null;
    public boolean isPrintingEnabled = false;
    public boolean isSplashShown = false;
    public String sessionCode = null;
    public String sessionRef = null;
    public List<String> permissions;

    public String getUserCode() {
        return userCode;
    }

    public String userCode;

    public boolean isActive() {
        return isActive;
    }

    public void setUserCode(String userCode) {
        this.userCode = userCode;
    }

    public String getLatestNotificationTime() {
        // While both the field and the stored value are empty, every call reads the preference
        // again, because nothing non-empty gets cached.
        if (TextUtil.isNullOrEmpty(latestNotificationTime)) {
            latestNotificationTime = PrefsHelper.getValue("SHARED_PREFERENCES_USER", "KEY_USER_LATEST_NOTIFICATION_TIME");
        }
        return latestNotificationTime;
    }

    public boolean isMposSupported() {
        if (TextUtil.isNullOrEmpty(mposSupported)) {
            mposSupported = PrefsHelper.getValue("SHARED_PREFERENCES_USER_SETTING", "KEY_USER_SETTINGS_IS_MPOS_SUPPORTED");
        }
        // Boolean.valueOf is true only for "true" in any letter case, so a missing or null
        // preference reads as false.
        return Boolean.valueOf(mposSupported);
    }

    public void setLatestNotificationTime(String latestNotificationTime) {
        this.latestNotificationTime = latestNotificationTime;
        // The field is set before the write, so callers in this session see the new value at once.
        PrefsHelper.setValue("SHARED_PREFERENCES_USER", "KEY_USER_LATEST_NOTIFICATION_TIME", latestNotificationTime);
    }

    public int getNotificationCount() {
        // Example: a stored "7" gives 7, and null or "" gives 0.
        return TextUtil.isNullOrEmpty(notificationCount) ? 0 : Integer.valueOf(notificationCount);
    }

    public boolean isNewUser() {
        if (TextUtil.isNullOrEmpty(newUser)) {
            newUser = PrefsHelper.getValue("SHARED_PREFERENCES_USER", "KEY_USER_IS_NEW_USER");
        }
        // Falls back to "true" when nothing is stored, so a device with no record counts as a new
        // user; the default is kept only in the field and is not written to preferences.
        if (TextUtil.isNullOrEmpty(newUser)) {
            newUser = "true";
        }
        return Boolean.valueOf(newUser);
    }

    public void setLoggedIn(boolean isLoggedIn) {
        // Stored as "true" or "false"; isLoggedIn reads this same key back.
        this.isLoggedIn = String.valueOf(isLoggedIn);
        PrefsHelper.setValue("SHARED_PREFERENCES_USER", "KEY_USER_IS_LOGGED_IN", this.isLoggedIn);
    }

    public int getSessionCount() {
        return sessionCount;
    }

    public boolean isAccessPrompted() {
        if (TextUtil.isNullOrEmpty(accessPrompted)) {
            accessPrompted = PrefsHelper.getValue("SHARED_PREFERENCES_USER_SETTING", "KEY_USER_SETTINGS_PERMISSION_ACCESS_PROMPTED");
        }
        return Boolean.valueOf(accessPrompted);
    }

    public void setNotificationCount(int notificationCount) {
        // Memory only, unlike setBadgeCount, which also persists its value.
        this.notificationCount = String.valueOf(notificationCount);
    }

    public boolean isOpenSession = false;
    /**
     * Starts true, so the session is restricted until setRestricted(false) runs.
     */
    public boolean isRestricted = true;
    public String bankName;
    public String vendorName;
    public String isTncConfirmed;

    public String sessionToken;
    /**
     * Zeroed by the constructor and accessed through the static instance by getMaxRetries and
     * setMaxRetries.
     */
    public int maxRetries;
    public int sessionCount;
    public int pendingCount;
    /**
     * Starts at 1, not 0.
     */
    public int currentStep = 1;
    public boolean isRegistered;
    public boolean isFirstRun;
    public boolean isInitialized;
    public String ssoKey;
    public String clientId;
    public boolean isTransferEnabled;
    public String acceptanceRef;
    public String terminalId;
    public String customerKey;
    public String deviceSerial;
    public String merchantStatus;
    public String merchantLocation;
    public String lastMerchantId;
    public String deviceAddress;
    public String authToken;
    public boolean isLocked;
    public String cardRef;
    /**
     * The three DAO lists start empty rather than null, so callers can iterate them before any
     * setter runs; their setters replace the list object outright.
     */
    public List<PaymentMethodDAO> paymentMethods = new ArrayList<>();
    public List<QRTypeDAO> qrTypes = new ArrayList<>();
    public String receiptTemplate;
    public String lastTxnRef;
    public String lastResponse;
    public String printerName;
    public String reportKey;
    public String ssoValue;
    public boolean isPromptShown;
    public boolean isPaired;
    public boolean isCardMasked;
    public List<SurchargeDAO> surcharges = new ArrayList<>();
    public boolean isQrEnabled;
    public boolean isTipEnabled;
    public String fallbackTerminalId;
    public String transactionLimit;
    public String fastTapKeyTimestamp;

    public int getMaxRetries() {
        // Reads the static instance, not this, so the result is the same whichever object it is
        // called on.
        return instance.maxRetries;
    }

    public boolean isBiometricEnabled() {
        return isBiometricEnabled;
    }

    public void setRegisterPrompted(boolean prompted) {
        registerPrompted = String.valueOf(prompted);
        PrefsHelper.setValue("SHARED_PREFERENCES_USER", "KEY_USER_LOGIN_REGISTER_PROMPTED", registerPrompted);
    }

    public String getMerchantId() {
        // No cached field: every call reads the login tab, and restoreSession sets this to an
        // empty string.
        return PrefsHelper.getValue("SHARED_PREFERENCES_USER_LOGIN", "KEY_USER_LOGIN_MERCHANT_ID");
    }

    public boolean isPaired() {
        return isPaired;
    }

    public void setActive(boolean active) {
        this.isActive = active;
    }

    public Bitmap getMerchantLogo() {
        String imgData =
                PrefsHelper.getValue("SHARED_PREFERENCES_USER_LOGIN", "KEY_USER_LOGIN_MERCHANT_LOGO");
        // A missing or empty preference gives null rather than a decode attempt; otherwise the
        // stored text is decoded into a Bitmap by DisplayUtils.
        if (imgData != null && imgData.length() > 0) {
            return DisplayUtils.decodeBitmap(imgData);
        }
        return null;
    }

    public boolean isLocked() {
        return isLocked;
    }

    public void setSessionCount(int sessionCount) {
        this.sessionCount = sessionCount;
    }

    public int getBadgeCount() {
        if (TextUtil.isNullOrEmpty(badgeCount)) {
            badgeCount = PrefsHelper.getValue("SHARED_PREFERENCES_USER_SETTING", "KEY_USER_SETTINGS_NOTIFICATION_BADGE_COUNT");
        }
        // Example: a stored "3" gives 3; when nothing is stored the result is 0.
        return TextUtil.isNullOrEmpty(badgeCount) ? 0 : Integer.valueOf(badgeCount);
    }

    public boolean isDebugPrint() {
        return isDebugPrint;
    }

    public void setMaxRetries(int maxRetries) {
        // Writes to the static instance, so getMaxRetries sees the value whichever object was
        // used.
        instance.maxRetries = maxRetries;
    }

    public String getNotificationToken() {
        if (TextUtil.isNullOrEmpty(notificationToken)) {
            notificationToken = PrefsHelper.getValue("SHARED_PREFERENCES_USER", "KEY_USER_NOTIFICATION_TOKEN");
        }
        return notificationToken;
    }

    public boolean isTncConfirmed() {
        if (TextUtil.isNullOrEmpty(isTncConfirmed)) {
            isTncConfirmed = PrefsHelper.getValue("SHARED_PREFERENCES_USER_SETTING", "KEY_USER_SETTINGS_IS_CONFIRM_TNC");
        }
        return Boolean.valueOf(isTncConfirmed);
    }

    public void setMerchantId(String merchantId) {
        PrefsHelper.setValue("SHARED_PREFERENCES_USER_LOGIN", "KEY_USER_LOGIN_MERCHANT_ID", merchantId);
    }

    public String getReportKey() {
        return reportKey;
    }

    public boolean matchesSsoUser(String userId) {
        // The entry is the one stored under the current buildSsoKey, expected in the form
        // "<first>|<second>".
        String ssoCache = PrefsHelper.getValue("SHARED_PREFERENCES_SSO", buildSsoKey());
        // Takes the text before the first "|"; for "alice|tok" that is "alice". Callers need a
        // stored value containing "|", and isSsoUser checks that a value exists before calling.
        String subString = ssoCache.substring(0, ssoCache.indexOf("|"));
        // The comparison is exact and case-sensitive: "alice" matches, "Alice" does not.
        return (subString != null && subString.length() > 0) && subString.equals(userId);
    }

    public void setMerchantLogo(Bitmap merchantLogo) {
        // A null logo stores null; otherwise the bitmap is encoded to text by DisplayUtils, which
        // getMerchantLogo decodes again.
        String imgData = merchantLogo != null ? DisplayUtils.encodeBitmap(merchantLogo) : null;
        PrefsHelper.setValue("SHARED_PREFERENCES_USER_LOGIN", "KEY_USER_LOGIN_MERCHANT_LOGO", imgData);
    }

    public String getTerminalId() {
        return terminalId;
    }

    // Copies login and pending reversal data kept in the SSPAYMENT_* preferences into this session.
    public final String restoreSession() {
        String userId = PrefsHelper.getValue("SSPAYMENT_LOGIN", "Merchant_ID");
        // Runs only when the SSPAYMENT_LOGIN tab holds a non-empty Merchant_ID; otherwise nothing
        // is copied and null is returned.
        if (userId != null && userId.length() > 0) {
            // The old tab's merchant id becomes the new login tab's user id, and the merchant id
            // is then set to an empty string.
            UserSession.getInstance().setUserId(userId);
            UserSession.getInstance().setMerchantId("");
            // The old terminal id and UDID move into the login tab keys that getStoredTerminalId
            // and getUdid read.
            UserSession.getInstance().setStoredTerminalId(PrefsHelper.getValue("SSPAYMENT_LOGIN", "Terminal_ID"));
            UserSession.getInstance().setUdid(PrefsHelper.getValue("SSPAYMENT_LOGIN", "UDID"));
            // Each stored reversal, void-reversal and refund-reversal transaction id is handed to
            // CoreUtil to be queued again.
            CoreUtil.getInstance().addTransactionIntoReversal(PrefsHelper.getValue("SSPAYMENT_REVERSAL", "Reversal_Transaction_ID"));
            CoreUtil.getInstance().addTransactionIntoVoidReversal(PrefsHelper.getValue("SSPAYMENT_VOID_REVERSAL", "Void_Reversal_Transaction_ID"));
            CoreUtil.getInstance().addTransactionIntoRefundReversal(PrefsHelper.getValue("SSPAYMENT_REFUND_REVERSAL", "Refund_Reversal_Transaction_ID"));
            // Reads back the user id written at the start, so getUserId receives the merchant id
            // it just copied.
            return PrefsHelper.getValue("SHARED_PREFERENCES_USER_LOGIN", "KEY_USER_LOGIN_USER_ID");
        }
        return null;
    }

    public void setMposSupported(boolean isMposSupport) {
        // Stored as "true" or "false" and read back by isMposSupported.
        mposSupported = String.valueOf(isMposSupport);
        PrefsHelper.setValue("SHARED_PREFERENCES_USER_SETTING", "KEY_USER_SETTINGS_IS_MPOS_SUPPORTED", mposSupported);
    }

    public boolean isDebugPrint;

    public List<PaymentMethodDAO> getPaymentMethods() {
        // Goes through the static instance, like setPaymentMethods.
        return instance.paymentMethods;
    }

    public void setCardMasked(boolean isCardMasked) {
        this.isCardMasked = isCardMasked;
    }

    public void setBadgeCount(int badgeCount) {
        this.badgeCount = String.valueOf(badgeCount);
        // Persisted as text; getBadgeCount parses it and uses 0 when nothing is stored.
        PrefsHelper.setValue("SHARED_PREFERENCES_USER_SETTING", "KEY_USER_SETTINGS_NOTIFICATION_BADGE_COUNT", this.badgeCount);
    }

    public List<ItemGroup> getMenuItems() {
        return menuItems;
    }

    public void setNotified(boolean isNotified) {
        this.isNotified = isNotified;
    }

    public void setNotificationToken(String notificationToken) {
        PrefsHelper.setValue("SHARED_PREFERENCES_USER", "KEY_USER_NOTIFICATION_TOKEN", notificationToken);
        this.notificationToken = notificationToken;
    }

    public int getTokenCount() {
        return tokenCount;
    }

    public void setDeviceAddress(String deviceAddress) {
        this.deviceAddress = deviceAddress;
    }

    public void setReportKey(String reportKey) {
        this.reportKey = reportKey;
    }

    public String getBankName() {
        return bankName;
    }

    public boolean isNotified;

    @Deprecated
    public void setLegacyTerminalName(String name) {
        PrefsHelper.setValue("SHARED_PREFERENCES_USER_LOGIN", "LoginApplicationTerminalName", name);
    }

    public void setTerminalId(String terminalId) {
        this.terminalId = terminalId;
    }

    public int getSyncCounter() {
        return syncCounter;
    }

    public void setTransactionLimit(String transactionLimit) {
        this.transactionLimit = transactionLimit;
    }

    public void setPaymentMethods(List<PaymentMethodDAO> paymentMethods) {
        instance.paymentMethods = paymentMethods;
    }

    public String getSsoKey() {
        return ssoKey;
    }

    public void setFallbackTerminalId(String terminalId) {
        this.fallbackTerminalId = terminalId;
    }

    public void setMenuItems(List<ItemGroup> menuItems) {
        this.menuItems = menuItems;
        // Also hands the same list to the BaseDeviceManager factory, so the field and the factory
        // share one list object.
        BaseDeviceManager.getFactory().setItemGroups(menuItems);
    }

    public String getMerchantLocation() {
        return merchantLocation;
    }

    public void setVendorName(String vendorName) {
        this.vendorName = vendorName;
    }

    public void setTokenCount(int tokenCount) {
        this.tokenCount = tokenCount;
        // The token count is forwarded to the device factory as its item count.
        BaseDeviceManager.getFactory().setItemCount(tokenCount);
    }

    public String getLastTxnRef() {
        return lastTxnRef;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public void setBankName(String bankName) {
        this.bankName = bankName;
    }

    public List<String> getUserTags() {
        return userTags;
    }

    public void setTransferEnabled(boolean isTransferEnabled) {
        this.isTransferEnabled = isTransferEnabled;
    }

    public void setSyncCounter(int syncCounter) {
        this.syncCounter = syncCounter;
        // The sync counter is forwarded to the device factory as its item total.
        BaseDeviceManager.getFactory().setItemTotal(syncCounter);
    }

    public String getLastResponse() {
        return lastResponse;
    }

    public void setPromptShown(boolean isPromptShown) {
        this.isPromptShown = isPromptShown;
    }

    public void setAccessPrompted(boolean prompted) {
        accessPrompted = String.valueOf(prompted);
        PrefsHelper.setValue("SHARED_PREFERENCES_USER_SETTING", "KEY_USER_SETTINGS_PERMISSION_ACCESS_PROMPTED", this.accessPrompted);
    }

    public String getSsoUserId() {
        // Reads the entry under the current buildSsoKey, so the result changes with the active
        // third-party request.
        String ssoUser = PrefsHelper.getValue("SHARED_PREFERENCES_SSO", buildSsoKey());
        if (ssoUser != null && ssoUser.length() > 0) {
            // Keeps the trimmed text after the first "|": "alice| tok " gives "tok". With no "|",
            // indexOf gives -1, so the whole value is returned.
            ssoUser = ssoUser.substring(ssoUser.indexOf("|") + 1).trim();
            return ssoUser;
        }
        return null;
    }

    public void setDeviceBound(boolean deviceBound) {
        isDeviceBound = deviceBound;
    }

    public void setBiometricEnabled(boolean biometricEnabled) {
        isBiometricEnabled = biometricEnabled;
    }

    public String getSsoEntry(String userId) {
        // Looks up the SSO tab under a caller-given key, not the key buildSsoKey derives.
        return PrefsHelper.getValue("SHARED_PREFERENCES_SSO", userId);
    }

    public void setOfflineMode(boolean offlineMode) {
        isOfflineMode = offlineMode;
    }

    public void setPaired(boolean isPaired) {
        this.isPaired = isPaired;
    }

    // SSO integrations key the entry by developer id and third-party user id; otherwise a fixed key is used.
    public final String buildSsoKey() {
        String key = "KEY_TOKEN_L1";
        // Checks the request for null before reading its integration type; when there is no
        // request, or it is not the SSO type, the fixed key is kept.
        if (PaymentState.getInstance().getThirdPartyRequest() != null && PaymentState.getInstance().getThirdPartyRequest().getIntegrationType() == ThirdPartyEnum.IntegrationType.IntegrationTypeSSO) {
            String userId = PaymentState.getInstance().getThirdPartyRequest().getThirdPartyUserID();
            String developerId = PaymentState.getInstance().getThirdPartyRequest().getDeveloperId();
            // Example: developer id "d1" and third-party user id "u9" give the key "d1|u9".
            key = developerId + "|" + userId;
        }
        return key;
    }

    public void applySecureKey(String key) {
        // Only passes the key to EngineHolder.setEngineName; nothing is kept in this object.
        EngineHolder.setEngineName(key);
    }

    public void setSsoKey(String ssoKey) {
        this.ssoKey = ssoKey;
    }

    public String getLocale() {
        return PrefsHelper.getValue("SHARED_PREFERENCES_LOCALE", "KEY_LANGUAGE_SELECTED_LOCALE");
    }

    public void setBluetoothDevice(String device) {
        PrefsHelper.setValue("SHARED_PREFERENCES_BLUETOOTH", "KEY_BLUETOOTH_DEVICE", device);
    }

    public void setMerchantLocation(String merchantLocation) {
        this.merchantLocation = merchantLocation;
    }

    public String getShopAddress() {
        return PrefsHelper.getValue("SHARED_PREFERENCES_USER_LOGIN", "KEY_USER_LOGIN_SHOP_ADDRESS");
    }

    public void setCustomerKey(String customerKey) {
        this.customerKey = customerKey;
    }

    public void setLastTxnRef(String lastTxnRef) {
        this.lastTxnRef = lastTxnRef;
    }

    public boolean isOfflineMode() {
        return isOfflineMode;
    }

    public Bitmap getShopLogo() {
        final String imgData =
                PrefsHelper.getValue("SHARED_PREFERENCES_USER_LOGIN", "KEY_USER_LOGIN_SHOP_LOGO");
        if (imgData != null && imgData.length() > 0) {
            return DisplayUtils.decodeBitmap(imgData);
        }
        return null;
    }

    public void setPrinterReady(boolean printerReady) {
        isPrinterReady = printerReady;
    }

    public void setReaderStatus(String status) {
        PrefsHelper.setValue("SHARED_PREFERENCES_USER_LOGIN", "KEY_USER_LOGIN_READER_STATUS", status);
    }

    public void clearFingerprint() {
        // Both the field and the preference are cleared, so the next isFingerprintEnabled call
        // reads the preference again instead of returning a cached "true".
        fingerprintEnabled = null;
        PrefsHelper.setValue("SHARED_PREFERENCES_USER_SETTING", "KEY_USER_SETTINGS_ENABLE_FINGER_PRINT", null);
    }

    public String getShopName() {
        return PrefsHelper.getValue("SHARED_PREFERENCES_USER_LOGIN", "KEY_USER_LOGIN_SHOP_NAME");
    }

    public void setLastMerchantId(String lastMerchantId) {
        this.lastMerchantId = lastMerchantId;
    }

    public void setUserTags(List<String> userTags) {
        this.userTags = userTags;
    }

    public void clearLoginData() {
        // Empties the tab that all the login getters here read (merchant id, user id, terminal
        // ids, UDID, logos, shop details, customer type), so each of them reads afresh after this
        // call.
        PrefsHelper.clearTab("SHARED_PREFERENCES_USER_LOGIN");
    }

    public List<SurchargeDAO> getSurcharges() {
        return instance.surcharges;
    }

    public void setSsoValue(String ssoValue) {
        this.ssoValue = ssoValue;
    }

    public void setSecureMode(boolean secureMode) {
        isSecureMode = secureMode;
    }

    public String getAcceptanceId() {
        if (TextUtil.isNullOrEmpty(acceptanceId)) {
            acceptanceId = PrefsHelper.getValue("SHARED_PREFERENCES_USER", "KEY_USER_ACCEPTANCEID");
        }
        return acceptanceId;
    }

    public String getStoredTerminalId() {
        return PrefsHelper.getValue("SHARED_PREFERENCES_USER_LOGIN", "KEY_USER_LOGIN_TERMINAL_ID");
    }

    public void setOpenSession(boolean openSession) {
        isOpenSession = openSession;
    }

    public void setLocked(boolean isLocked) {
        this.isLocked = isLocked;
    }

    public String getAcceptanceRef() {
        return acceptanceRef;
    }

    public String getSessionToken() {
        return sessionToken;
    }

    public void setPermissions(List<String> permissions) {
        this.permissions = permissions;
    }

    public void setLastResponse(String lastResponse) {
        this.lastResponse = lastResponse;
    }

    public String getDeviceAddress() {
        return deviceAddress;
    }

    public String getTotalAmount() {
        // Null or empty gives "0.00"; the field itself is left unchanged.
        if (totalAmount == null || totalAmount.isEmpty()) {
            return "0.00";
        }
        return totalAmount;
    }

    public void setFirstTimeLoginValue(boolean firstTimeLogin) {
        this.customFirstTimeLogin = String.valueOf(firstTimeLogin);
        // Written to the user-setting tab, under the key that isCustomFirstTimeLogin reads.
        PrefsHelper.setValue("SHARED_PREFERENCES_USER_SETTING", "KEY_USER_LOGIN_IS_CUSTOM_FIRST_TIME_LOGIN", this.customFirstTimeLogin);
    }

    public void setReadOnly(boolean readOnly) {
        isReadOnly = readOnly;
    }

    public String getTransactionLimit() {
        return transactionLimit;
    }

    public String getSessionRef() {
        return sessionRef;
    }

    public void setCustomMerchantId(String customMerchantId) {
        PrefsHelper.setValue("SHARED_PREFERENCES_USER_LOGIN", "KEY_USER_LOGIN_CUSTOM_MERCHANT_ID", customMerchantId);
    }

    public void saveSsoEntry(String ssoUserId) {
        // The key comes from buildSsoKey when this is called, so the same value lands under a
        // different key when a different SSO request is active.
        putSsoEntry(buildSsoKey(), ssoUserId);
    }

    public String getFallbackTerminalId() {
        return fallbackTerminalId;
    }

    public String getSessionCode() {
        return sessionCode;
    }

    public void setCustomTerminalId(String customTerminalId) {
        PrefsHelper.setValue("SHARED_PREFERENCES_USER_LOGIN", "KEY_USER_LOGIN_CUSTOM_TERMINAL_ID", customTerminalId);
    }

    public void putSsoEntry(String userId, String ssoValue) {
        PrefsHelper.setValue("SHARED_PREFERENCES_SSO", userId, ssoValue);
    }

    public String getClientId() {
        return clientId;
    }

    public String getUdid() {
        return PrefsHelper.getValue("SHARED_PREFERENCES_USER_LOGIN", "KEY_USER_LOGIN_UDID");
    }

    public void setCustomerType(String customerType) {
        PrefsHelper.setValue("SHARED_PREFERENCES_USER_LOGIN", "KEY_USER_LOGIN_CUSTOMER_TYPE", customerType);
    }

    public void setLocale(String locale) {
        PrefsHelper.setValue("SHARED_PREFERENCES_LOCALE", "KEY_LANGUAGE_SELECTED_LOCALE", locale);
    }

    public boolean isDeviceBound() {
        return isDeviceBound;
    }

    @SneakyThrows
    public String loadUserData() {
        try {
            // Returns the value from UdkManager unchanged when no exception is thrown.
            return UdkManager.getInstance().getUdk();
        } catch (AttestationAbortException exception) {
            // Logs only the exception's simple class name, and only when a logger exists and is
            // enabled.
            if (AppConfig.getLogger() != null && AppConfig.getLogger().isEnabled()) {
                AppConfig.getLogger().log("Check user data existence error : " + exception.getClass().getSimpleName());
            }
            // Turns the attestation abort into an application-type ReaderException whose code is
            // ErrorCodes.codeInvalidPayload as a string; @SneakyThrows lets it leave without a
            // throws clause.
            throw new ReaderException("SSMobileMPOSCoreErrorDomain", ErrorType.SSErrorTypeApplication, String.valueOf(ErrorCodes.codeInvalidPayload), null, null, null, null);
        }
    }

    public void setTransactionLocked(boolean transactionLocked) {
        isTransactionLocked = transactionLocked;
        // The lock state is also sent to the device factory as its offline state.
        BaseDeviceManager.getFactory().setOfflineState(transactionLocked);
    }

    public void setShopAddress(String shopAddress) {
        PrefsHelper.setValue("SHARED_PREFERENCES_USER_LOGIN", "KEY_USER_LOGIN_SHOP_ADDRESS", shopAddress);
    }

    public String getBluetoothDevice() {
        return PrefsHelper.getValue("SHARED_PREFERENCES_BLUETOOTH", "KEY_BLUETOOTH_DEVICE");
    }

    public String getUserId() {
        final String USER_TAB = "SHARED_PREFERENCES_USER_LOGIN";
        final String USER_KEY = "KEY_USER_LOGIN_USER_ID";
        // The login tab is checked first; a non-empty value is returned without touching the older
        // tabs.
        String userId = PrefsHelper.getValue(USER_TAB, USER_KEY);
        if (userId != null && userId.length() > 0) {
            return userId;
        }
        // Otherwise restoreSession copies from the SSPAYMENT_* tabs and returns the user id it
        // wrote. Example: no login user id and an old Merchant_ID "M1" give "M1", and later calls
        // find it in the login tab.
        userId = restoreSession();
        if (userId != null && userId.length() > 0) {
            return userId;
        }
        return null;
    }

    public void setPrinterName(String printerName) {
        this.printerName = printerName;
    }

    public void setShopLogo(Bitmap shopLogo) {
        String imgData = shopLogo != null ? DisplayUtils.encodeBitmap(shopLogo) : null;
        PrefsHelper.setValue("SHARED_PREFERENCES_USER_LOGIN", "KEY_USER_LOGIN_SHOP_LOGO", imgData);
    }

    public String getCustomerKey() {
        return customerKey;
    }

    public boolean isCardMasked() {
        return isCardMasked;
    }

    public void setReceiptTemplate(String receiptTemplate) {
        this.receiptTemplate = receiptTemplate;
    }

    public void setShopName(String shopName) {
        PrefsHelper.setValue("SHARED_PREFERENCES_USER_LOGIN", "KEY_USER_LOGIN_SHOP_NAME", shopName);
    }

    public String getLastMerchantId() {
        return lastMerchantId;
    }

    public boolean isTransferEnabled() {
        return isTransferEnabled;
    }

    public void setCardRef(String cardRef) {
        this.cardRef = cardRef;
    }

    public void putFlag(String key, boolean value) {
        // Stores "true" or "false" under any key in the user tab; shouldShowTutorial reads that
        // tab, so putFlag(name, false) hides that tutorial.
        PrefsHelper.setValue("SHARED_PREFERENCES_USER", key, String.valueOf(value));
    }

    public String getSsoValue() {
        return ssoValue;
    }

    public boolean isPromptShown() {
        return isPromptShown;
    }

    public void setDeveloperId(String developerId) {
        final String USER_TAB = "SHARED_PREFERENCES_USER_LOGIN";
        final String DEVELOPER_KEY = "KEY_USER_LOGIN_DEVELOPER_ID";
        // The developer id is written only to preferences; buildSsoKey takes its developer id from
        // the third-party request instead.
        PrefsHelper.setValue(USER_TAB, DEVELOPER_KEY, developerId);
    }

    public void setSurcharges(List<SurchargeDAO> surcharges) {
        instance.surcharges = surcharges;
    }

    public List<String> getPermissions() {
        return permissions;
    }

    public boolean isPrinterReady() {
        return isPrinterReady;
    }

    public void setMerchantStatus(String merchantStatus) {
        this.merchantStatus = merchantStatus;
    }

    public void setStoredTerminalId(String terminalId) {
        final String USER_TAB = "SHARED_PREFERENCES_USER_LOGIN";
        final String TERMINAL_KEY = "KEY_USER_LOGIN_TERMINAL_ID";
        // Writes the persisted terminal id that getStoredTerminalId reads; the in-memory
        // terminalId field is separate and unchanged.
        PrefsHelper.setValue(USER_TAB, TERMINAL_KEY, terminalId);
    }

    public String getCustomMerchantId() {
        return PrefsHelper.getValue("SHARED_PREFERENCES_USER_LOGIN", "KEY_USER_LOGIN_CUSTOM_MERCHANT_ID");
    }

    public boolean isOpenSession() {
        return isOpenSession;
    }

    public void setFeatureEnabled(boolean featureEnabled) {
        isFeatureEnabled = featureEnabled;
    }

    public void setDebugPrint(boolean isDebugPrint) {
        this.isDebugPrint = isDebugPrint;
    }

    public String getCustomTerminalId() {
        return PrefsHelper.getValue("SHARED_PREFERENCES_USER_LOGIN", "KEY_USER_LOGIN_CUSTOM_TERMINAL_ID");
    }

    public boolean isCustomFirstTimeLogin() {
        if (TextUtil.isNullOrEmpty(customFirstTimeLogin)) {
            customFirstTimeLogin = PrefsHelper.getValue("SHARED_PREFERENCES_USER_SETTING", "KEY_USER_LOGIN_IS_CUSTOM_FIRST_TIME_LOGIN");
        }
        // Missing reads as "false" here, the opposite of isNewUser, which defaults to true.
        if (TextUtil.isNullOrEmpty(customFirstTimeLogin)) {
            customFirstTimeLogin = "false";
        }
        return Boolean.parseBoolean(customFirstTimeLogin);
    }

    public void setKioskMode(boolean kioskMode) {
        isKioskMode = kioskMode;
    }

    public void setSessionToken(String sessionToken) {
        this.sessionToken = sessionToken;
    }

    public void setErrors(List<ErrorDAO> errors) throws ReaderException {
        throw null;
    }

    public List<ErrorDAO> getErrors() {
        throw null;
    }

    public String getCustomerType() {
        return PrefsHelper.getValue("SHARED_PREFERENCES_USER_LOGIN", "KEY_USER_LOGIN_CUSTOMER_TYPE");
    }

    public boolean isFeatureEnabled() {
        return isFeatureEnabled;
    }

    public void setTncConfirmed(boolean isTncConfirmed) {
        this.isTncConfirmed = String.valueOf(isTncConfirmed);
        PrefsHelper.setValue("SHARED_PREFERENCES_USER_SETTING", "KEY_USER_SETTINGS_IS_CONFIRM_TNC", this.isTncConfirmed);
    }

    public String getReceiptTemplate() {
        return receiptTemplate;
    }

    public boolean isUserIdMatching(String userId) {
        // True only when a user id is on record and the argument is null or equal to it ignoring
        // case. Example: stored "Alice" matches "alice" and null; with no stored id the result is
        // false. Each getUserId call may run restoreSession.
        return getUserId() != null && (getUserId() == null || userId == null || getUserId().equalsIgnoreCase(userId));
    }

    public void setTotalAmount(String totalAmount) {
        this.totalAmount = totalAmount;
    }

    public String getCardRef() {
        return cardRef;
    }

    public boolean isSsoUser(String userId) {
        // Returns false when no SSO entry exists under the current key, before matchesSsoUser
        // would split the value.
        if (getSsoUserId() == null || getSsoUserId().isEmpty()) {
            return false;
        }
        // Example: a stored "alice|tok" passes the check because "tok" is non-empty, and then
        // matches the argument "alice".
        return getInstance().matchesSsoUser(userId);
    }

    public void setFirstRun(boolean firstRun) {
        isFirstRun = firstRun;
    }

    public void setEvents(List<EventDAO> events) throws ReaderException {
        throw null;
    }

    public List<EventDAO> getEvents() {
        throw null;
    }

    public void setSessionRef(String sessionRef) {
        this.sessionRef = sessionRef;
    }

    public String getMerchantStatus() {
        return merchantStatus;
    }

    public boolean isFirstRun() {
        return isFirstRun;
    }

    public void setFastTapSupported(boolean isFastTapSupported) {
        fastTapSupported = String.valueOf(isFastTapSupported);
        // Persists the flag under the key isFastTapSupported reads, then enables or disables the
        // BaseDeviceManager instance (not the factory) to match.
        PrefsHelper.setValue("SHARED_PREFERENCES_USER_SETTING", "KEY_USER_SETTINGS_IS_VALBENO_SUPPORTED", this.fastTapSupported);
        BaseDeviceManager.getInstance().setEnabled(isFastTapSupported);
    }

    public void setSessionCode(String sessionCode) {
        this.sessionCode = sessionCode;
    }

    public boolean isFastTapSupported() {
        if (TextUtil.isNullOrEmpty(fastTapSupported)) {
            fastTapSupported = PrefsHelper.getValue("SHARED_PREFERENCES_USER_SETTING", "KEY_USER_SETTINGS_IS_VALBENO_SUPPORTED");
        }
        // Read from the same key the setter writes; a missing value reads as false.
        return Boolean.valueOf(fastTapSupported);
    }

    public void setFingerprintEnabled(boolean prompted) {
        fingerprintEnabled = String.valueOf(prompted);
        PrefsHelper.setValue("SHARED_PREFERENCES_USER_SETTING", "KEY_USER_SETTINGS_ENABLE_FINGER_PRINT", this.fingerprintEnabled);
    }

    public void setUdid(String udid) {
        final String USER_TAB = "SHARED_PREFERENCES_USER_LOGIN";
        final String UDID_KEY = "KEY_USER_LOGIN_UDID";
        // Written only to the login tab, where getUdid reads it.
        PrefsHelper.setValue(USER_TAB, UDID_KEY, udid);
    }

    public boolean isFingerprintEnabled() {
        if (TextUtil.isNullOrEmpty(fingerprintEnabled)) {
            fingerprintEnabled = PrefsHelper.getValue("SHARED_PREFERENCES_USER_SETTING", "KEY_USER_SETTINGS_ENABLE_FINGER_PRINT");
        }
        // A missing preference reads as false, so fingerprint login counts as off until it is set.
        return Boolean.valueOf(fingerprintEnabled);
    }

    public void setFirstTimeLogin(boolean firstTimeLogin) {
        this.firstTimeLogin = String.valueOf(firstTimeLogin);
        // Persisted under the key isFirstTimeLogin reads.
        PrefsHelper.setValue("SHARED_PREFERENCES_USER_SETTING", "KEY_USER_SETTINGS_FIRST_TIME_LOGIN", this.firstTimeLogin);
    }

    public void setUserId(String userId) {
        final String USER_TAB = "SHARED_PREFERENCES_USER_LOGIN";
        final String USER_KEY = "KEY_USER_LOGIN_USER_ID";
        PrefsHelper.setValue(USER_TAB, USER_KEY, userId);
    }

    public boolean isRestricted() {
        return isRestricted;
    }

    public boolean isFirstTimeLogin() {
        if (TextUtil.isNullOrEmpty(firstTimeLogin)) {
            firstTimeLogin = PrefsHelper.getValue("SHARED_PREFERENCES_USER_SETTING", "KEY_USER_SETTINGS_FIRST_TIME_LOGIN");
        }
        // True if TextUtil.isNullOrEmpty holds for the value; otherwise the stored text is parsed as
        // a boolean.
        return TextUtil.isNullOrEmpty(firstTimeLogin) || Boolean.valueOf(firstTimeLogin);
    }

    public void setRestricted(boolean restricted) {
        isRestricted = restricted;
    }

    public boolean shouldShowTutorial(String tutorialName) {
        // The tutorial name itself is the preference key in the user tab, the same tab putFlag
        // writes.
        String value = PrefsHelper.getValue("SHARED_PREFERENCES_USER", tutorialName);
        if (AppConfig.getLogger() != null && AppConfig.getLogger().isEnabled()) {
            AppConfig.getLogger().log("shouldShowTutorial: %s %s", tutorialName, value);
        }
        // Missing means show: a name never stored gives true, and only a stored "false" (or any
        // other non-"true" text) hides it.
        return TextUtil.isNullOrEmpty(value) || Boolean.parseBoolean(value);
    }

    public boolean isLoggedIn() {
        if (TextUtil.isNullOrEmpty(isLoggedIn)) {
            // Reads the key setLoggedIn writes; a missing value reads as false.
            isLoggedIn = PrefsHelper.getValue("SHARED_PREFERENCES_USER", "KEY_USER_IS_LOGGED_IN");
        }
        return Boolean.valueOf(isLoggedIn);
    }

    public void setNewUser(boolean isNewUser) {
        this.newUser = String.valueOf(isNewUser);
        PrefsHelper.setValue("SHARED_PREFERENCES_USER", "KEY_USER_IS_NEW_USER", this.newUser);
    }

    public String getFastTapKeyTimestamp() {
        // Rereads the preference on every call and overwrites the field, so the field is only a
        // copy of the last value read or set.
        fastTapKeyTimestamp = PrefsHelper.getValue("SHARED_PREFERENCES_VALBENO", "FTKeyInjectedTimestamp");
        return fastTapKeyTimestamp;
    }

    public boolean isRegisterPrompted() {
        // A missing value reads as false, so the register prompt counts as not shown yet.
        if (TextUtil.isNullOrEmpty(registerPrompted)) {
            registerPrompted = PrefsHelper.getValue("SHARED_PREFERENCES_USER", "KEY_USER_LOGIN_REGISTER_PROMPTED");
        }
        return Boolean.valueOf(registerPrompted);
    }

    public void setFastTapKeyTimestamp(String fastTapKeyTimestamp) {
        this.fastTapKeyTimestamp = fastTapKeyTimestamp;
        PrefsHelper.setValue("SHARED_PREFERENCES_VALBENO", "FTKeyInjectedTimestamp", fastTapKeyTimestamp);
    }

    /**
     * Seconds that a card payment, and the user's part in it, may take; 0 leaves the core's default.
     */
    public int paymentTimeout;
    public int paymentUserTimeout;

    public int getPaymentTimeout() {
        return paymentTimeout;
    }

    public int getPaymentUserTimeout() {
        return paymentUserTimeout;
    }

    /** The partner code of the terminal account the user logged on with. */
    public String partnerCode;
    /**
     * The signed-in user's login, merchant, terminal and transaction in progress, held in memory
     * only; SessionState.clearSession() drops them with the session.
     */
    public TransactionDetailVO currentTransaction;
    public ApplicationTerminalVO terminalInfo;
    public LogonVO merchantInfo;
    public LoginVO loginInfo;
    /**
     * Amount limits, in minor units, of one payment by QR, by the phone's NFC (tap) and by card;
     * above notifyAmountLimit the amount is confirmed first. Null means no limit.
     */
    public String notifyAmountLimit;
    public String qrAmountLimit;
    public String nfcAmountLimit;
    public String cardAmountLimit;

    /** The tip percentages offered, comma separated (e.g. "10,15,20"); null offers none. */
    public String tippingByPercentage;
}
