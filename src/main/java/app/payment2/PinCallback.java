/*
 * Forwards PIN bytes and the bypass flag from the reader to the owner's applySignature, dropping
 * any ReaderException it throws.
 */
package app.payment2;

import cardreader.BaseDeviceManager;
import error.ReaderException;

public class PinCallback implements BaseDeviceManager.DataListener {
    private final DefaultSettingsProvider owner;

    public PinCallback(DefaultSettingsProvider owner) {
        this.owner = owner;
    }

    /**
     * Reader errors are ignored.
     */
    @Override
    public void onError(int i) {

    }

    @Override
    public void onPinData(byte[] data, boolean pinBypassed) {
        try {
            owner.applySignature(data, pinBypassed);
        } catch (ReaderException ignored) {
        }
    }
}
