package my.com.elnefen.SSMobileMPOSCore.service.dao;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import app.attestation.PaymentState;

import cardreader.BaseDeviceManager;

import connectivity.ConnectivityChecker;

import my.com.elnefen.SSMobileMPOSCore.common.SSMobileCoreEnumType.PaymentMethodType;
import my.com.elnefen.SSMobileServiceEngine.dao.BaseServiceDAO;

import app.config2.UserSession;

import mpos.model.AppConfig;

/**
 * Holds the user, reader type and reader serial for service requests, copied from the session,
 * device-manager and payment-state singletons.
 */
public class BraneliaServiceDAO extends BaseServiceDAO {

    private String userID;
    private int readerType;
    private String readerSerialNo;
    private boolean isTokenSession;

    /**
     * Values are copied once here, so later changes to the singletons are seen only after
     * refreshSessionState is called again.
     */
    public BraneliaServiceDAO() {
        refreshSessionState();
    }

    public void refreshSessionState() {
        setUserID(UserSession.getInstance().getUserId());

        setReaderType(BaseDeviceManager.getInstance().getPrinterInfo().getType());
        // QR payments and readers without a serial number use a placeholder serial
        if (PaymentState.getInstance().getPaymentMethod() == PaymentMethodType.PaymentMethodTypeQRPayment ||
                BaseDeviceManager.getInstance().getSystemVersion() == null) {
            setReaderSerialNo("0000000000");

        }else {
            // The reader serial sent is whatever getSystemVersion returns for the current device.
            setReaderSerialNo(BaseDeviceManager.getInstance().getSystemVersion());

        }
    }

    @Override
    public String getDevice() {
        return device;
    }

    @Override
    public String getPlatform() {
        return platform;
    }

    public String getReaderSerialNo() {
        return readerSerialNo;
    }

    public int getReaderType() {
        return readerType;
    }

    /**
     * Spaces and newlines are stripped here as well as in the setter, so " ab c\n" comes back as
     * "abc". Tabs and carriage returns are kept, and null passes through.
     */
    public String getUserID() {
        if (userID != null) {
            return userID.replace(" ", "").replace("\n", "");
        }

        return userID;
    }

    @Override
    public String getVersionNo() {
        return versionNo;
    }

    public boolean isTokenSession() {
        return isTokenSession;
    }

    @Override
    public void setDevice(String device) {
        this.device = device;
    }

    /**
     * Fills platform, version number and device. If the package lookup fails, versionNo keeps its
     * previous value, which is null if it was never set.
     */
    public void setInitData() {
        setPlatform(AppConfig.getInstance().getPlatform());

        try {
            PackageInfo packageInfo = AppConfig.getContext().getPackageManager().getPackageInfo(AppConfig.getContext().getPackageName(), 0);
            // The integer versionCode is sent as a decimal string, so 42 becomes "42".
            setVersionNo(((Integer) packageInfo.versionCode).toString());
        } catch (PackageManager.NameNotFoundException e) {
        }
        // This runs even when the package lookup failed, so device info is refreshed either way.
        setDevice(ConnectivityChecker.getDeviceInfo());
    }

    @Override
    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public void setReaderSerialNo(String readerSerialNo) {
        this.readerSerialNo = readerSerialNo;
    }

    public void setReaderType(int readerType) {
        this.readerType = readerType;
    }

    public void setTokenSession(boolean isTokenSession) {
        this.isTokenSession = isTokenSession;
    }

    /**
     * Stripping here means the stored field never holds spaces or newlines, except when it is
     * null.
     */
    public void setUserID(String userID) {
        if (userID != null) {
            userID = userID.replace(" ", "").replace("\n", "");
        }

        this.userID = userID;
    }

    @Override
    public void setVersionNo(String versionNo) {
        this.versionNo = versionNo;
    }
}
