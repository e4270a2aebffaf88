package valbeno.wrapper;

import android.content.Context;

/**
 * SdkManager creates an AttestationWrapper as this callback on each initialization.
 */
public interface PinCallback {

    /**
     * Returns the URL used to verify the TOTP (Time-based One time Password).
     *
     * @return The TOTP verification URL
     */
    String getVerifyTOTPURL();

    /**
     * Returns the current TOTP.
     *
     * @return The current TOTP
     */
    String getCurrentTOTP(Context context);

    /**
     * Cancels the PIN operation
     */
    void cancelPin();
}
