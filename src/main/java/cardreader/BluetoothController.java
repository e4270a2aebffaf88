/*
 * Abstract Bluetooth link shared by the process as a single instance. getInstance(RequestConfig)
 * stores the session and the default adapter, then creates one BluetoothControllerImpl under
 * double-checked locking. The no-argument getInstance() returns null until that call has happened.
 */
package cardreader;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

import app.bluetooth.BluetoothControllerImpl;
import app.reader.callback.StatusListener;
import app.session.RequestConfig;

public abstract class BluetoothController {
    public StatusListener listener = null;

    public static RequestConfig session;
    public static BluetoothAdapter adapter;

    /**
     * A construction attempt after instance is set throws AssertionError; the first one passes
     * because instance is assigned after the constructor returns.
     */
    public BluetoothController() {
        if (instance != null) {
            throw new AssertionError("Duplication of singleton instance");
        }
    }

    public static volatile BluetoothController instance = null;

    public static BluetoothController getInstance() {
        return instance;
    }

    public abstract void start(Context context);

    public abstract void write(byte[] data);

    public static BluetoothController getInstance(RequestConfig sessionHolder) {
        if (instance == null) {
            synchronized (BluetoothController.class) {
                if (instance == null) {
                    // Session and adapter are stored only on the first call; a different
                    // RequestConfig passed later is ignored.
                    session = sessionHolder;
                    adapter = BluetoothAdapter.getDefaultAdapter();
                    instance = new BluetoothControllerImpl();
                }
            }
        }
        return instance;
    }

    public static RequestConfig getFactory() {
        return session;
    }

    public abstract boolean isConnected();

    public abstract void connectDevice(BluetoothDevice bluetoothDevice);

    public abstract void disconnect();

    public void setListener(StatusListener listener) {
        this.listener = listener;
    }
}
