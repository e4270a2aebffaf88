/*
 * Forwards each DeviceCallback event to a shared delegate and drops the event when no delegate is
 * set. It also turns text and disconnect events into connection events for a ConnectionListener.
 * The delegate and the connector are static, so every instance uses the pair most recently given
 * to the constructor, and clearDelegates clears that pair for all of them. Connection events run
 * as tasks on the factory executor, so they arrive after the forwarding call has returned.
 */
package app.reader.callback;

import java.util.EnumSet;

import cardreader.BaseDeviceManager;
import cardreader.ConnectionListener;
import payment.ReaderSupportFeatureType;

public class DelegatingDeviceCallback implements DeviceCallback {
    /**
     * Static, though assigned through the constructor: constructing a second instance replaces the
     * target of the first.
     */
    public static  DeviceCallback delegate;

    public static  ConnectionListener connector;

    /**
     * Writes both shared fields. Passing a null delegate stops forwarding for every instance.
     */
    public DelegatingDeviceCallback(DeviceCallback delegate, ConnectionListener connector) {
        this.delegate = delegate;
        this.connector = connector;
    }
    /**
     * Sends a connect event to the connector passed in, not to the static field.
     */
    public static void connectWith(ConnectionListener connector){
        connector.onEvent(ConnectionListener.ConnectionEvent.connect);
    }
    /**
     * Reads the static connector, so it needs one set by the constructor and not since cleared.
     */
    public static void disconnectDevice() {
        connector.onEvent(ConnectionListener.ConnectionEvent.disconnect);
    }

    /**
     * Each override forwards only when a delegate is set; with none, the event is dropped without
     * notice.
     */
    @Override
    public void onCardPresence(boolean available) {
        if (delegate != null) {
            delegate.onCardPresence(available);
        }
    }

    @Override
    public  void onRawData(byte[] result) {
        if (delegate != null) {
            delegate.onRawData(result);
        }
    }

    @Override
    public  void onTextData(String result) {
        if (delegate != null) {
            delegate.onTextData(result);
        }
        // the connector is captured now, before clearDelegates() may reset it
        ConnectionListener currentConnector = connector;
            // The connect event is queued on every text callback, whether or not a delegate is
            // set, and runs later on the executor.
            BaseDeviceManager.getFactory().getExecutor().submit(() -> {
                connectWith(currentConnector);
            });


    }

    @Override
    public void onReset() {
        if (delegate != null) {
            delegate.onReset();
        }
    }

    @Override
    public  void onFeatureAmount(EnumSet<ReaderSupportFeatureType> supportFeatureType, double amount) {
        if (delegate != null) {
            delegate.onFeatureAmount(supportFeatureType, amount);
        }
    }

    @Override
    public void onFeatures(EnumSet<ReaderSupportFeatureType> supportFeatureType) {
        if (delegate != null) {
            delegate.onFeatures(supportFeatureType);
        }
    }

    @Override
    public void onOpen() {
        if (delegate != null) {
            delegate.onOpen();
        }
    }

    @Override
    public void onClose() {
        if (delegate != null) {
            delegate.onClose();
        }
    }

    @Override
    public void onStatusMessage(boolean connected, String message) {
        if (delegate != null) {
            delegate.onStatusMessage(connected, message);
        }
    }

    @Override
    public void onEnabled(boolean state) {
        if (delegate != null) {
            delegate.onEnabled(state);
        }
    }

    @Override
    public void onCancel() {
        if (delegate != null) {
            delegate.onCancel();
        }
    }

    /**
     * After this, every forwarding call is dropped and disconnectDevice has no connector to use.
     */
    public void clearDelegates() {
        delegate = null;
            connector = null;

    }

    @Override
    public void onFinish3() {
        if (delegate != null) {
            delegate.onFinish3();
        }
    }

    @Override
    public void onRetry() {
        if (delegate != null) {
            delegate.onRetry();
        }
    }

    @Override
    public void onInfo(String msg) {
        if (delegate != null) {
            delegate.onInfo(msg);
        }
    }

    @Override
    public void onConnected() {
        if (delegate != null) {
            delegate.onConnected();
        }
    }

    @Override
    public void onTimeout() {
        if (delegate != null) {
            delegate.onTimeout();
        }
    }

    @Override
    public void onDisconnect() {
        if (delegate != null) {
            delegate.onDisconnect();
        }
        // Like onTextData, the connector is captured now, before clearDelegates() may reset it.
        ConnectionListener currentConnector = connector;
        // The disconnect event is queued even when no delegate is set, using the connector
        // captured just above.
        BaseDeviceManager.getFactory().getExecutor().submit(() -> {
            currentConnector.onEvent(ConnectionListener.ConnectionEvent.disconnect);
        });

    }

    @Override
    public void onIdle() {
        if (delegate != null) {
            delegate.onIdle();
        }
    }

    @Override
    public void onSuspend() {
        if (delegate != null) {
            delegate.onSuspend();
        }
    }
}
