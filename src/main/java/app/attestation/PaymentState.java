/*
 * Holds flags and values for the current payment and attestation session in one lazily created
 * shared instance. The fields are public, with plain getters and setters. No method validates or
 * synchronizes anything, and each setter just stores its argument. AttestationDialogs reads
 * thirdPartyRequest to decide which error dialogs are displayed, which negative buttons they get,
 * and what showErrorDialog returns.
 */
package app.attestation;

import my.com.elnefen.SSMobileMPOSCore.common.SSMobileCoreEnumType;
import my.com.elnefen.SSMobileThirdPartyEngine.model.vo.ThirdPartyIntegrationRequestVO;

public class PaymentState {

    /**
     * Public, so code can replace or clear the shared instance directly; after it is set to null,
     * the next getInstance call creates a fresh one with all defaults.
     */
    public static PaymentState instance;
    public boolean cancelled = false;
    /**
     * Non-null while a third-party integration request is in progress. While it is set,
     * AttestationDialogs drops the negative button on generic failures and displays only Confirm,
     * Retry and Settings dialogs.
     */
    public ThirdPartyIntegrationRequestVO thirdPartyRequest;
    public boolean permissionGranted = false;
    public boolean dialogShown = false;
    public boolean resetRequired = false;
    public boolean attestPending = false;
    public boolean bypassed = false;
    public boolean networkAvailable = false;
    public SSMobileCoreEnumType.PaymentMethodType paymentMethod = null;
    public String requestId = null;
    public boolean reportSent = false;
    /**
     * Has no initializer but starts false like any boolean field, and this class offers no getter
     * for it.
     */
    public boolean shouldRetry;

    /**
     * Creates the instance on first call; the null check and assignment are not guarded by a lock.
     */
    public static PaymentState getInstance() {

        if (instance == null) {
            instance = new PaymentState();
        }

        return instance;
    }

    public boolean isAttestPending() {
        return attestPending;
    }

    public SSMobileCoreEnumType.PaymentMethodType getPaymentMethod() {
        return paymentMethod;
    }

    public ThirdPartyIntegrationRequestVO getThirdPartyRequest() {
        return thirdPartyRequest;
    }

    public String getRequestId() {
        return requestId;
    }

    public void setAttestPending(boolean attestPending) {
        this.attestPending = attestPending;
    }

    public void setNetworkAvailable(boolean networkAvailable) {
        this.networkAvailable = networkAvailable;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    public void setDialogShown(boolean dialogShown) {
        this.dialogShown = dialogShown;
    }

    public void setPermissionGranted(boolean permissionGranted) {
        this.permissionGranted = permissionGranted;
    }

    public void setResetRequired(boolean resetRequired) {
        this.resetRequired = resetRequired;
    }

    public void setPaymentMethod(SSMobileCoreEnumType.PaymentMethodType paymentMethod) {
        this.paymentMethod = paymentMethod;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public void setThirdPartyRequest(ThirdPartyIntegrationRequestVO thirdPartyRequest) {
        this.thirdPartyRequest = thirdPartyRequest;
    }

    public void setShouldRetry(boolean shouldRetry) {
        this.shouldRetry = shouldRetry;
    }

    /**
     * What the user answered to each single-permission request (BaseActivity's permission results).
     */
    public boolean locationPermissionGranted;
    public boolean phoneCallPermissionGranted;
    public boolean storagePermissionGranted;
    public boolean cameraPermissionGranted;
    public boolean audioCameraPermissionGranted;

    public void setLocationPermissionGranted(boolean granted) {
        this.locationPermissionGranted = granted;
    }

    public void setPhoneCallPermissionGranted(boolean granted) {
        this.phoneCallPermissionGranted = granted;
    }

    public void setStoragePermissionGranted(boolean granted) {
        this.storagePermissionGranted = granted;
    }

    public void setCameraPermissionGranted(boolean granted) {
        this.cameraPermissionGranted = granted;
    }

    public void setAudioCameraPermissionGranted(boolean granted) {
        this.audioCameraPermissionGranted = granted;
    }
}
