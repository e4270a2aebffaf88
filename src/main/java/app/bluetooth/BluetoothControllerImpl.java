package app.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import bluetooth.reader.BluetoothConnection;
import bluetooth.reader.ReaderConnection;
import cardreader.BluetoothController;

import java.io.IOException;

/**
 * The Bluetooth receipt printer link that BluetoothController.getInstance creates: one RFCOMM (SPP)
 * connection to the chosen printer, written to as a byte stream. Its listener hears the printer
 * connect (onMessage with its name), each write's result (onResult, with onWarning on failure) and
 * the link going down (onStop2).
 */
public class BluetoothControllerImpl extends BluetoothController implements ReaderConnection.ConnectionListener {

    public Context context;
    public volatile BluetoothConnection connection;

    @Override
    public void start(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Drops any earlier printer first. The connection is made on its own thread; the listener hears
     * how it went.
     */
    @Override
    public void connectDevice(BluetoothDevice bluetoothDevice) {
        disconnect();
        connection = new BluetoothConnection(context, this);
        if (listener != null) {
            listener.onStart2();
        }
        connection.connect2(bluetoothDevice, 0, null);
    }

    @Override
    public boolean isConnected() {
        BluetoothConnection current = connection;
        return current != null && current.getState() == ReaderConnection.ConnectionState.STATE_CONNECTED;
    }

    @Override
    public void write(byte[] data) {
        if (!isConnected()) {
            if (listener != null) {
                listener.onResult(false, "Printer not connected");
            }
            return;
        }
        try {
            connection.write(data);
            if (listener != null) {
                listener.onResult(true, null);
            }
        } catch (IOException | IllegalStateException e) {
            if (listener != null) {
                listener.onWarning(e.getMessage());
                listener.onResult(false, e.getMessage());
            }
        }
    }

    @Override
    public void disconnect() {
        BluetoothConnection current = connection;
        if (current != null && current.getState() != null) {
            current.disconnect();
        }
    }

    @Override
    public void onConnected(BluetoothDevice device, BluetoothSocket socket) {
        if (listener != null) {
            listener.onMessage(device.getName());
            listener.onReady();
        }
    }

    @Override
    public void onConnectionFailed(BluetoothDevice device) {
        if (listener != null) {
            listener.onResult(false, "Printer connection failed");
        }
    }

    @Override
    public void onConnectionLost() {
        if (listener != null) {
            listener.onStop2();
        }
    }

    @Override
    public void onError(String message) {
        if (listener != null) {
            listener.onResult(false, message);
        }
    }
}
