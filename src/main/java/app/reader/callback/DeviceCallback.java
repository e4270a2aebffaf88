/*
 * Declares device-level callbacks for card presence, raw and text data, supported features with an
 * amount, open and close, status and connection changes. DelegatingDeviceCallback implements it by
 * forwarding each call.
 */
package app.reader.callback;

import java.util.EnumSet;

import payment.ReaderSupportFeatureType;

public interface DeviceCallback {
     void onCardPresence(boolean availabe);
     void onRawData(byte[] response);
    
     void onTextData(String result);
    void onReset();
     void onFeatureAmount(EnumSet<ReaderSupportFeatureType> supportFeatureType, double amount);
    
     void onFeatures(EnumSet<ReaderSupportFeatureType> supportFeatureType);

    void onOpen();

    void onClose();
    void onStatusMessage(boolean connected, String message);
    void onEnabled(boolean state);
    void onCancel();
    void onFinish3();
    void onRetry();
    void onInfo(String msg);
    void onConnected();
    void onTimeout();
    void onDisconnect();
    void onIdle();
    void onSuspend();

}
