package my.com.elnefen.SSMobileMPOSCore.service.dao;

import android.content.pm.PackageManager;
import android.os.Build;

import app.attestation.PaymentState;

import cardreader.BaseDeviceManager;

import util.ConnectivityChecker;

import my.com.elnefen.SSMobileServiceEngine.dao.BaseServiceDAO;

import mpos.model.AppConfig;
import mpos.model.SessionManager;

import annotation.RequestField;

/**
 * Request-side DAO. Its fields are filled from app, device and session state by setInitData and
 * initSessionData.
 */
public class CoreServiceDAO extends BaseServiceDAO {
    @RequestField
    private String bundleID;

    @RequestField
    private int applicationIdentifier;

    @RequestField
    private String salesReversalTrxID;

    @RequestField
    private String voidReversalTrxID;

    @RequestField
    private String refundReversalTrxID;

    @RequestField
    private String refundVoidReversalTrxID;

    @RequestField
    private String salesCompletionReversalTrxID;

    @RequestField
    private String tcUploadTrxID;

    @RequestField
    private int readerType;

    @RequestField
    private boolean isSDK, isSSO;

    private String tokenL2;

    @RequestField
    private boolean isThirdPartyIntegration;

    @RequestField
    private String thirdPartyBundleID;

    @RequestField
    private String thirdPartyURLScheme;

    /**
     * Get application identifier
     *
     * @return
     */
    public int getApplicationIdentifier() {
        return applicationIdentifier;
    }

    /**
     * Get bundle ID
     *
     * @return
     */
    public String getBundleID() {
        return bundleID;
    }

    /**
     * Get reader brand type
     *
     * @return
     */
    public int getReaderType() {
        return readerType;
    }

    /**
     * Get reversal transaction ID, for refund transaction
     *
     * @return
     */
    public String getRefundReversalTrxID() {
        return refundReversalTrxID;
    }

    /**
     * Get reversal transaction ID, for sales completion transaction
     *
     * @return
     */
    public String getSalesCompletionReversalTrxID() {
        return salesCompletionReversalTrxID;
    }

    /**
     * Get reversal transaction ID, for sales transaction
     *
     * @return
     */
    public String getSalesReversalTrxID() {
        return salesReversalTrxID;
    }

    /**
     * Get transaction certificate upload transaction ID
     *
     * @return
     */
    public String getTcUploadTrxID() {
        return tcUploadTrxID;
    }

    /**
     * Get Third Party Bundle ID
     *
     * @return
     */
    public String getThirdPartyBundleID() {
        return thirdPartyBundleID;
    }

    /**
     * Get Third Party URL Scheme
     *
     * @return
     */
    public String getThirdPartyURLScheme() {
        return thirdPartyURLScheme;
    }

    public String getTokenL2() {
        return tokenL2;
    }

    /**
     * Get reversal transaction ID, for void refund transaction
     *
     * @return
     */
    public String getVoidRefundReversalTrxID() {
        // The getter name reads "VoidRefund", but it returns the field named
        // refundVoidReversalTrxID.
        return refundVoidReversalTrxID;
    }

    /**
     * Get reversal transaction ID, for void transaction
     *
     * @return
     */
    public String getVoidReversalTrxID() {
        return voidReversalTrxID;
    }

    /**
     * Get MPOS SDK indicator
     *
     * @return
     */
    public boolean isSDK() {
        return isSDK;
    }

    /**
     * Get SSO indicator
     *
     * @return
     */
    public boolean isSSO() {
        return isSSO;
    }

    /**
     * Get Third Party Integration indicator
     *
     * @return
     */
    public boolean isThirdPartyIntegration() {
        return isThirdPartyIntegration;
    }

    /**
     * Set application identifier
     *
     * @param applicationIdentifier
     */
    public void setApplicationIdentifier(int applicationIdentifier) {
        this.applicationIdentifier = applicationIdentifier;
    }

    /**
     * Set bundle id
     *
     * @param bundleID
     */
    public void setBundleID(String bundleID) {
        this.bundleID = bundleID;
    }

    /**
     * Sets the init data according to AppConfig values, particularly the versionNo
     */
    public void setInitData() {
        // platform, platformVersion, versionNo, language, device and manufacturer are inherited
        // from BaseServiceDAO.
        this.platform = AppConfig.getSettings().getProduct();

        this.platformVersion = Build.VERSION.RELEASE;

        try {
            // The int versionCode becomes its decimal string, for example 42 becomes "42". If the
            // lookup throws, versionNo keeps whatever value it already held.
            this.versionNo = Integer.valueOf(AppConfig.getContext().getPackageManager().getPackageInfo(
                    AppConfig.getContext().getPackageName(), 0).versionCode).toString();
        } catch (PackageManager.NameNotFoundException e) {
            // Version number stays unset
        }

        this.language = ConnectivityChecker.getLanguage();

        this.device = ConnectivityChecker.getDeviceName();

        this.manufacturer = ConnectivityChecker.getManufacturer();

        // The same package name used for the version lookup is sent as the bundle ID.
        this.bundleID = AppConfig.getContext().getPackageName();
    }

    /**
     * Initialise session data
     */
    public void initSessionData() {
        this.salesReversalTrxID = SessionManager.getInstance().getSalesReversalTrxId();


        // An empty ID from SessionManager is normalised to null, so null is the only "no reversal"
        // value. Each ID below follows the same rule.
        if (salesReversalTrxID == null || salesReversalTrxID.length() == 0) {
            salesReversalTrxID = null;
        }


        this.voidReversalTrxID = SessionManager.getInstance().getVoidReversalTrxId();


        if (voidReversalTrxID == null || voidReversalTrxID.length() == 0) {
            voidReversalTrxID = null;
        }

        this.refundReversalTrxID = SessionManager.getInstance().getRefundReversalTrxId();


        if (refundReversalTrxID == null || refundReversalTrxID.length() == 0) {
            refundReversalTrxID = null;
        }


        this.refundVoidReversalTrxID = SessionManager.getInstance().getVoidRefundReversalTrxId();


        if (refundVoidReversalTrxID == null || refundVoidReversalTrxID.length() == 0) {
            refundVoidReversalTrxID = null;
        }


        this.salesCompletionReversalTrxID = SessionManager.getInstance().getSalesCompletionReversalTrxId();


        if (salesCompletionReversalTrxID == null || salesCompletionReversalTrxID.length() == 0) {
            salesCompletionReversalTrxID = null;
        }

        this.tcUploadTrxID = SessionManager.getInstance().getTcTrxId();


        if (tcUploadTrxID == null || tcUploadTrxID.length() == 0) {
            tcUploadTrxID = null;
        }

        this.readerType = BaseDeviceManager.getInstance().getPrinterInfo().getEffectiveCode();

        this.udid = ConnectivityChecker.getUDID(AppConfig.getContext());

        // language is also assigned in setInitData. Whichever of the two methods runs last decides
        // its value.
        this.language = ConnectivityChecker.getLanguage();
        this.timeZone = ConnectivityChecker.getTimeZone();

        // This overwrites any earlier setSSO(false). To send false, call setSSO after
        // initSessionData.
        this.isSSO = true;
        this.applicationIdentifier = AppConfig.getSettings().getAppLabelType();

        // The third-party fields are only set, never cleared. Without a third-party request,
        // isThirdPartyIntegration and the two strings keep any earlier values.
        if (PaymentState.getInstance().getThirdPartyRequest() != null) {
            isThirdPartyIntegration = true;
            thirdPartyBundleID = PaymentState.getInstance().getThirdPartyRequest().getSourceApplication();
            thirdPartyURLScheme = PaymentState.getInstance().getThirdPartyRequest().getReturnUrl();
        }
    }

    /**
     * Set reversal transaction ID, for refund transaction
     *
     * @param refundReversalTrxID
     */
    public void setRefundReversalTrxID(String refundReversalTrxID) {
        this.refundReversalTrxID = refundReversalTrxID;
    }

    /**
     * Set reversal transaction ID, for sales completion transaction
     *
     * @param salesCompletionReversalTrxID
     */
    public void setSalesCompletionReversalTrxID(String salesCompletionReversalTrxID) {
        this.salesCompletionReversalTrxID = salesCompletionReversalTrxID;
    }

    /**
     * Set reversal transaction ID, for sales transaction
     *
     * @param salesReversalTrxID
     */
    public void setSalesReversalTrxID(String salesReversalTrxID) {
        this.salesReversalTrxID = salesReversalTrxID;
    }

    /**
     * Set transaction certificate upload transaction ID
     *
     * @param tcUploadTrxID
     */
    public void setTcUploadTrxID(String tcUploadTrxID) {
        this.tcUploadTrxID = tcUploadTrxID;
    }

    /**
     * Set Third Party Bundle ID
     *
     * @param thirdPartyBundleID
     */
    public void setThirdPartyBundleID(String thirdPartyBundleID) {
        this.thirdPartyBundleID = thirdPartyBundleID;
    }

    /**
     * Set Third Party Integration Indicator
     *
     * @param isThirdPartyIntegration
     */
    public void setThirdPartyIntegration(boolean isThirdPartyIntegration) {
        this.isThirdPartyIntegration = isThirdPartyIntegration;
    }

    /**
     * Set Third Party URL Scheme
     *
     * @param thirdPartyURLScheme
     */
    public void setThirdPartyURLScheme(String thirdPartyURLScheme) {
        this.thirdPartyURLScheme = thirdPartyURLScheme;
    }

    /**
     * Set L2 Token
     *
     * @param tokenL2
     */
    public void setTokenL2(String tokenL2) {
        this.tokenL2 = tokenL2;
    }

    /**
     * Set reversal transaction ID, for void refund transaction
     *
     * @param refundVoidReversalTrxID
     */
    public void setVoidRefundReversalTrxID(String refundVoidReversalTrxID) {
        this.refundVoidReversalTrxID = refundVoidReversalTrxID;
    }

    /**
     * Set reversal transaction ID, for void transaction
     *
     * @param voidReversalTrxID
     */
    public void setVoidReversalTrxID(String voidReversalTrxID) {
        this.voidReversalTrxID = voidReversalTrxID;
    }

    /**
     * Set reader brand type
     *
     * @param readerType
     */
    public void setReaderType(int readerType) {
        this.readerType = readerType;
    }

    /**
     * Set MPOS SDK Indicator
     *
     * @param sdk
     */
    public void setSDK(boolean sdk) {
        this.isSDK = sdk;
    }

    /**
     * Set SSO Indicator
     *
     * @param isSSO
     */
    public void setSSO(boolean isSSO) {
        this.isSSO = isSSO;
    }

}
