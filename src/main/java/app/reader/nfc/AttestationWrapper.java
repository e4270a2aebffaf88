/*
 * Adapts an optional AttestationPOG to the PinCallback interface. Each callback method checks
 * isAvailable first. With no POG, the method returns null or does nothing instead of forwarding
 * the call.
 */
package app.reader.nfc;

import android.content.Context;

import valbeno.wrapper.PinCallback;

import my.com.elnefen.ssfasstapsdk.pog.AttestationPOG;

/**
 * Адаптер за използване на AttestationPOG като PinCallback.
 * Когато AttestationPOG е null, връща null/без действие.
 */
public class AttestationWrapper implements PinCallback {

    /**
     * This field is public and non-final, so it can be replaced or set to null after construction.
     * Every callback rechecks it on each call.
     */
    public AttestationPOG pog;

    public AttestationWrapper(AttestationPOG pog) {
        this.pog = pog;
    }

    public boolean isAvailable() {
        return this.pog != null;
    }

    @Override
    public void cancelPin() {
        if (!isAvailable()) {
            return;
        }
        this.pog.cancelPin();
    }

    @Override
    public String getCurrentTOTP(Context context) {
        if (!isAvailable()) {
            return null;
        }
        return this.pog.getCurrentTOTP(context);
    }

    @Override
    public String getVerifyTOTPURL() {
        if (!isAvailable()) {
            return null;
        }
        return this.pog.getVerifyTOTPURL();
    }

}
