/*
 * Abstract base for a card-reader device manager that the process shares as a single instance.
 * getInstance(RequestConfig) builds the one concrete MobileReaderEngine under double-checked
 * locking. It records the config in a static field and caches the default Bluetooth adapter when
 * the new engine reports Bluetooth enabled. The no-argument getInstance() returns whatever
 * instance exists, which is null before the configured call. getFactory and getLogger read that
 * static config, so they need the configured getInstance to have run first. Events from the
 * callback installed by setHandler are passed on to every registered ConnectionListener.
 */
package cardreader;

import error.ReaderException;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.hardware.usb.UsbDevice;

import app.reader.MobileReaderEngine;
import app.reader.callback.DelegatingDeviceCallback;
import app.logging.Logger;
import app.session.RequestConfig;
import app.application.ApplicationEntry;
import model.BytePacket;
import model.EncodeRequest;
import model.ItemDetails;
import model.ListItem;
import model.ServerEndpoint;
import payment.ConfigurationMode;
import payment.ReaderHandlerType;
import payment.ReaderIOType;
import payment.ReaderSupportFeatureType;
import payment.ReaderWorkFlowState;

import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public abstract class BaseDeviceManager {

    /**
     * Volatile so the double-checked locking in getInstance(RequestConfig) never lets another
     * thread see a half-published engine; it is assigned only after the engine is fully built.
     */
    public static volatile BaseDeviceManager instance = null;
    /**
     * A HashSet, so adding the same listener twice keeps one entry; setHandler's fan-out reads
     * this set at event time.
     */
    public Set<ConnectionListener> listeners = new HashSet<>();
    /**
     * Holds the DelegatingDeviceCallback wrapper that setHandler builds; null until setHandler is
     * first called.
     */
    public app.reader.callback.DeviceCallback callback = null;

    public abstract void release();

    public abstract void setOptions(ConfigurationMode mode);

    public abstract void initialize(Context context);

    public abstract void release(Context context);

    public abstract boolean isSupported();

    public abstract String getDeviceId();

    public abstract void sendCommand(EncodeRequest encodeRequest, boolean lastCommand, DataListener listener);

    public abstract boolean isBluetoothEnabled();

    public abstract void setListener(DataListener listener);

    /**
     * Receives the outcome of sendCommand: a byte payload with a flag through onPinData, or a
     * status code through onError.
     */
    public interface DataListener {
        public void onPinData(byte[] data, boolean z);

        public void onError(int status);

    }

    public abstract void onEvent(ListItem listItem);

    public abstract String getSystemVersion();

    public abstract String  getFirmware();

    public abstract String getVersion();

    public abstract int getStatus();

    public abstract boolean isConnectedState();

    public abstract int getBatteryLevel();

    public abstract boolean isCharging();

    public abstract boolean isReady();

    public abstract String getModel();

    public abstract String getSerialNumber();

    public abstract void open();

    public abstract boolean isOpen();

    public abstract boolean isAttached();

    public abstract boolean checkPermission(Context parentActivity);

    public abstract boolean requestPermission(Context parentActivity);

    public abstract void abort();

    public abstract void startReader();

    public abstract void reset() throws ReaderException;

    public abstract ReaderIOType getDeviceInfo();

    public abstract ReaderHandlerType getPrinterInfo();

    public abstract String getSdkVersion();

    public abstract void setName(String deviceName);

    public abstract String getDeviceName();

    public abstract void setAddress(String deviceAddress);

    public abstract String getAddress();

    public abstract void startScan();

    public abstract void stopScan();

    public abstract boolean isScanning();

    public abstract boolean isPrinting();

    public abstract boolean isEnabled();

    public abstract void setEnabled(boolean bool);

    public abstract void writeBytes(byte[] data);

    public abstract void pause();

    public abstract boolean isPaused();

    public abstract void resume();

    public abstract void connect();

    public abstract void disconnect();

    public abstract void connectDevice(BluetoothDevice bluetoothDevice);

    public abstract void openUsbDevice(UsbDevice usbDevice);

    public abstract void setAutoConnect(boolean autoConnect);

    public abstract void setConfig(ReaderWorkFlowState readerWorkFlowState);

    /**
     * Payment-lifecycle callbacks passed to setCallback; a different type from
     * app.reader.callback.DeviceCallback, which the callback field and setHandler use.
     */
    public interface DeviceCallback {
        public void onPaymentStart();

        public void onCardRead(Object obj);

        public void onPaymentEnd();

        public void onPaymentResult(Object obj);

        public void onPaymentText(String text);

        public void onAppList(List<ApplicationEntry> list);

        public void onPaymentData(Object obj);

        public void onSignature(Object obj, byte[] signature);
    }

    public abstract void setCallback(DeviceCallback deviceCallback);

    public abstract byte[] readData(String filePath);

    public abstract boolean bind(Context context, ServerEndpoint serverEndpoint);

    public abstract boolean startService(Context context, String value);

    public abstract boolean stopService(Context context, String value);

    public abstract boolean checkService(Context context, String value);

    public abstract boolean hasFeatures(EnumSet<ReaderSupportFeatureType> features);

    public abstract ItemDetails getReader();

    /**
     * Static and shared by every caller; set inside getInstance(RequestConfig) and read through
     * getFactory by this class and by ReaderConfig.
     */
    public static RequestConfig config;
    /**
     * Stays null if the engine reported Bluetooth disabled at creation; getAdapter fills it lazily
     * on first use.
     */
    public static BluetoothAdapter adapter;

    /**
     * A second construction after instance is set throws AssertionError. The first construction
     * passes because getInstance(RequestConfig) assigns instance only after the constructor
     * returns.
     */
    public BaseDeviceManager() {
        if (instance != null
        )
            throw new AssertionError(
                    "Duplication of singleton instance");
    }

    public static BaseDeviceManager getInstance() {
        return instance;
    }

    /**
     * Double-checked locking: the outer check skips the lock once an instance exists, and the
     * inner check stops two racing threads from both creating an engine. A RequestConfig passed
     * after creation is ignored.
     */
    public static BaseDeviceManager getInstance(RequestConfig requestConfig) {
        if (instance == null) {
            synchronized (BaseDeviceManager.class) {
                if (instance == null) {
                    BaseDeviceManager created = new MobileReaderEngine(requestConfig);
                    // The engine's constructor has already run at this point, so on first creation
                    // it cannot read this config through getFactory unless config was set before.
                    BaseDeviceManager.config = requestConfig;
                    if (created.isBluetoothEnabled()) {
                        adapter = BluetoothAdapter.getDefaultAdapter();
                    }
                    // Published last, so any thread that sees a non-null instance also sees config
                    // and adapter already set.
                    instance = created;
                }
            }
        }
        return instance;
    }

    /**
     * Returns null until getInstance(RequestConfig) has stored a config.
     */
    public static RequestConfig getFactory() {
        return config;
    }

    /** The readers' logger, from their settings. */
    public Logger getLogger() {
        // Precondition: getFactory() must be non-null, otherwise this throws NullPointerException.
        return getFactory().getLogger();
    }

    /**
     * Goes through getAdapter, so it needs a Bluetooth adapter to be present on the device.
     */
    public BluetoothDevice getRemoteDevice2(String deviceAddress) {
        return getAdapter().getRemoteDevice(deviceAddress);
    }

    public BluetoothAdapter getAdapter() {
        // Lazy fill: covers the case where getInstance skipped the adapter because Bluetooth was
        // reported disabled.
        if (adapter==null) {
            adapter = BluetoothAdapter.getDefaultAdapter();
        }
        return adapter;
    }

    public boolean isBluetoothAvailable() {
        // Asks the platform each time rather than using the cached adapter; getDefaultAdapter
        // returns null on hardware without Bluetooth.
        return (BluetoothAdapter.getDefaultAdapter() != null);
    }

    public abstract BytePacket buildEmvData(Number signal, Number cmd, Number parameter,
                                           Number data, Number const1, Number const2, byte[] requestData, Number num);

    public void addListener(ConnectionListener listener) {
        listeners.add(listener);
    }

    /**
     * Swaps in a new callback wrapper. Clearing the old wrapper's delegates first stops it from
     * forwarding events to the previous handler. The new wrapper pairs the handler with a listener
     * that passes each ConnectionEvent to every registered ConnectionListener.
     */
    public void setHandler(app.reader.callback.DeviceCallback handler) {
        app.reader.callback.DeviceCallback tmpCallback = callback;
        if (tmpCallback instanceof DelegatingDeviceCallback) {
            ((DelegatingDeviceCallback) tmpCallback).clearDelegates();
        }
        callback = new DelegatingDeviceCallback(handler, new ConnectionListener() {
            public void onEvent(ConnectionEvent lcl) {
                // The set is read when each event fires, not when the handler is installed, so
                // listeners added later through addListener still receive events.
                Set _listeners = getListeners(BaseDeviceManager.this);
                if (_listeners != null && _listeners.size() > 0) {
                    for (ConnectionListener itr : (Set<ConnectionListener>) _listeners) {
                        itr.onEvent(lcl);
                    }
                }
            }
        });
    }

    /**
     * Returns the live set with a raw type, not a copy; setHandler casts it back to
     * Set<ConnectionListener>.
     */
    public static Set getListeners(BaseDeviceManager baseDeviceManager) {
        return baseDeviceManager.listeners;
    }
}
