/*
 * Runs one USB serial link to a card reader through a shared singleton whose device, connection
 * and port are held in static fields. The caller sets a UsbHandlerListener and a FrameParser, asks
 * for access with open or requestPermissionFor, then calls connect once permission is granted.
 * connect opens the device, and a background OpenDeviceThread builds and configures the serial
 * port, then reports onDeviceReady or onError. Bytes read from the port go through
 * transportListener to the FrameParser, which hands frames back through isValidFrame and onData.
 * sendAndReceive writes a request and blocks on a CountDownLatch that onData releases, so one
 * request at a time waits for its reply.
 */
package bluetooth.reader;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import cardreader.BaseDeviceManager;

import app.reader.MobileReaderEngine;

import app.util.hex.HexUtils;

import app.logging.Logger;

import serial.DataListener;
import serial.UsbSerialPort;

import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class UsbHandlerManager implements FrameParser.FrameListener {

    /**
     * Declared volatile so that the double-checked locking in getInstance never lets another
     * thread see an instance that is only partly built.
     */
    public static volatile UsbHandlerManager instance = null;
    public UsbHandlerListener callback = null;
    /**
     * This field is static, as are the connection, device and port, so every instance shares them;
     * each constructor call overwrites manager.
     */
    public static UsbManager manager;

    // Device Connection object;
    public static UsbDeviceConnection usbConnection;
    public static UsbDevice usbDevice;
    /**
     * Only OpenDeviceThread sets this to true, after the port reports open. sendAndReceive returns
     * null while it is false.
     */
    public boolean connected = false;
    public static UsbSerialPort transport;
    public final Logger logger;

    /**
     * Non-null only while a caller waits in sendAndReceive or waitForToken. onData counts it down
     * to wake that caller, and isValidFrame tells the listener whether it is absent.
     */
    public CountDownLatch responseLatch;
    public FrameParser dataCallback;
    /**
     * Holds the last frame from onData or the last frame accepted by isValidFrame. sendAndReceive
     * reads it once its latch opens, and the value is kept between requests.
     */
    public byte[] responseData;

    /**
     * onDeviceReady, and errors raised while opening, arrive on the OpenDeviceThread rather than
     * on the thread that called connect.
     */
    public interface UsbHandlerListener {
        void onDeviceReady(UsbHandlerManager instance, UsbDevice device);

        /**
         * Decides whether a parsed frame is accepted. The third argument is true when no request
         * is waiting for a response.
         */
        boolean onDataCheck(UsbHandlerManager instance, byte[] data, boolean neverRemove);

        /**
         * The message is null except after an exception in OpenDeviceThread, where it may be the
         * PERMISSION_ERROR or FIRMWARE_NOT_VALID tag string.
         */
        void onError(UsbHandlerManager instance, String message);

        void onDisconnected(UsbHandlerManager instance);
    }

    /**
     * BaseDeviceManager's factory must already be set up, since the logger, Context and USB
     * service all come from it. resetLatch leaves responseLatch null.
     */
    public UsbHandlerManager() {
        // Obtener el servicio del sistema
        logger = BaseDeviceManager.getFactory().getLogger();
        manager = (UsbManager) BaseDeviceManager.getFactory().getContext().getSystemService(Context.USB_SERVICE);
        resetLatch();
    }

    public static UsbHandlerManager getInstance() {
        if (instance == null) {
            synchronized (UsbHandlerManager.class) {
                if (instance == null) {
                    instance = new UsbHandlerManager();
                }
            }
        }
        return instance;
    }

    /**
     * Passes raw port reads to the FrameParser. Null or empty reads are dropped, and so is
     * everything read before setDataCallback is called.
     */
    public DataListener transportListener = new DataListener() {
        @Override
        public void onData(byte[] data) {
            int n = data == null ? 0 : data.length;
            if (n > 0 && dataCallback != null) {
                dataCallback.parse(data);
            }
        }
    };

    @Override
    public void onData(byte[] d) {
        if (BaseDeviceManager.getFactory().getLogger().isInfoEnabled()) {
            BaseDeviceManager.getFactory().getLogger().error("get data = " + HexUtils.bytesToHex(d) + ", token == null" + (responseLatch == null));
        }
        this.responseData = d;

        if (responseLatch != null) {
            responseLatch.countDown();
        }
    }

    /**
     * Lets the listener judge the frame and stores accepted frames without releasing any latch.
     * setCallback must have been called before any frame arrives, because callback is used
     * directly here.
     */
    @Override
    public boolean isValidFrame(byte[] d) {
        boolean f = callback.onDataCheck(this, d, responseLatch == null);
        if (f) {
            this.responseData = d;
        }
        return f;
    }

    /**
     * Does nothing while no port exists. Otherwise it closes the port, clears the shared device
     * fields and connected, and then notifies onDisconnected.
     */
    public final void disconnect() {
        if (transport != null) {
            transport.close();
            transport = null;
            connected = false;
            usbDevice = null;
            usbConnection = null;
            if (callback != null) {
                callback.onDisconnected(this);
            }
        }
    }

    /*********************  Public Methods *****************************************/
    /**
     * Get the usb device
     *
     * @return usb  device
     */
    public UsbDevice getUsbDevice() {
        return usbDevice;
    }

    /**
     * Walks the attached devices in map iteration order and takes the first whose vendor id equals
     * MobileReaderEngine.getInstance3().getFirmwareLevelOrZero(). It stores that device in
     * usbDevice and asks the system for permission. The answer comes later as a broadcast of the
     * PendingIntent; this method never calls connect. If no device is attached or none matches,
     * onError receives a null message.
     */
    public void open() {
        // request permission to connect
        if (logger.isInfoEnabled()) {
            logger.error("UsbHandlerManager requestUSBPermission");
        }
        HashMap<String, UsbDevice> deviceList = manager.getDeviceList();
        boolean found = false;
        if (!deviceList.isEmpty()) {
            Intent deviceIntent = new Intent("my.com.elnefen.permission.USB_PERMISSION");
            PendingIntent mPermissionIntent = PendingIntent.getBroadcast(BaseDeviceManager.getFactory().getContext(), 0, deviceIntent, 0);
            for (UsbDevice device : deviceList.values()) {
                if (device.getVendorId() != MobileReaderEngine.getInstance3().getFirmwareLevelOrZero()) {
                    continue;
                }
                found = true;
                usbDevice = device;
                PendingIntent permissionIntent = mPermissionIntent;
                manager.requestPermission(device, permissionIntent);
                break;
            }
        }
        if (!found) {
            if (callback != null) {
                callback.onError(this, null);
            }
        }
    }

    /**
     * Makes the same permission request as open, but for a device the caller chose, with no vendor
     * filter and no error callback.
     */
    public void requestPermissionFor(UsbDevice device) {
        if (logger.isInfoEnabled()) {
            logger.error("UsbHandlerManager requestUSBPermission");
        }
        Intent deviceIntent = new Intent("my.com.elnefen.permission.USB_PERMISSION");
        PendingIntent mPermissionIntent = PendingIntent.getBroadcast(BaseDeviceManager.getFactory().getContext(), 0, deviceIntent, 0);
        usbDevice = device;
        manager.requestPermission(device, mPermissionIntent);
    }

    public void close() {
        disconnect();
    }

    /**
     * Synchronized so that only one request waits at a time. It returns null when not connected,
     * on timeout, or when an exception is caught; otherwise it returns responseData. A null data
     * writes nothing but still waits. For example, with timeout 2000 and a reply after 150 ms, the
     * reply is returned after about 150 ms.
     */
    public synchronized byte[] sendAndReceive(byte[] data, int timeout) {
        byte[] rsp = null;
        if (transport == null || !connected) {
            return null;
        }
        try {
            if (BaseDeviceManager.getFactory().getLogger().isInfoEnabled()) {
                BaseDeviceManager.getFactory().getLogger().error("Start to send data : " + HexUtils.bytesToHex(data));
            }
            // Releases any latch left by waitForToken, so that its waiter returns before this
            // request takes the field over.
            resetLatch();
            // The method awaits its own local reference, so another thread replacing or clearing
            // responseLatch cannot change which latch this call waits on.
            CountDownLatch latch = new CountDownLatch(1);
            responseLatch = latch;
            try {
                if (transport != null) {
                    if (data != null) {
                        // send data to reader
                        transport.write(data);
                    }
                }
            } catch (Exception e) {
                if (BaseDeviceManager.getFactory().getLogger().isDebugEnabled()) {
                    BaseDeviceManager.getFactory().getLogger().debug(e.getClass().getCanonicalName(), e);
                }

                if (transport != null) {
                    disconnect();
                    if (callback != null) {
                        callback.onError(this, null);
                    }
                }
            }

            if (BaseDeviceManager.getFactory().getLogger().isInfoEnabled()) {
                BaseDeviceManager.getFactory().getLogger().error("Start wait data with timeout: " + timeout + "ms");
            }
            // await returns true on any countDown of this latch, including one from resetLatch or
            // waitForToken on another thread; rsp takes whatever responseData holds at that
            // moment.
            if (latch.await(timeout, TimeUnit.MILLISECONDS)) {
                rsp = responseData;
            } else {
                if (BaseDeviceManager.getFactory().getLogger().isInfoEnabled()) {
                    BaseDeviceManager.getFactory().getLogger().error("Send Data Timeout");
                }
            }
            // Clearing the field here means that frames arriving afterwards find no waiter, and
            // isValidFrame reports that to the listener.
            resetLatch();
        } catch (Exception e) {
            if (BaseDeviceManager.getFactory().getLogger().isDebugEnabled()) {
                BaseDeviceManager.getFactory().getLogger().debug(e.getClass().getCanonicalName(), e);
            }
        }
        if (BaseDeviceManager.getFactory().getLogger().isInfoEnabled()) {
            BaseDeviceManager.getFactory().getLogger().error("Start return data back to reader");
        }

        return rsp;
    }

    /**
     * Rejects null. Only a BufferedFrameParser is given this manager as its listener.
     */
    public void setDataCallback(FrameParser listener) {
        if (listener == null) {
            throw new IllegalArgumentException();
        }

        dataCallback = listener;
        if (listener instanceof BufferedFrameParser) {
            ((BufferedFrameParser) listener).setListener(this);
        }
    }

    public void setCallback(UsbHandlerListener listener) {
        callback = listener;
    }

    /**
     * Opens the device and starts the connection thread.
     *
     * @param device the device to open
     **/
    public void connect(UsbDevice device) {
        // Returns at once. The result arrives later as onDeviceReady or onError from
        // OpenDeviceThread, so call this only after permission has been granted.
        usbDevice = device;
        // Open a connection to the device.
        usbConnection = manager.openDevice(device);
        Thread th = new OpenDeviceThread();
        th.start();
    }

    public static UsbDeviceConnection getConnection() {
        return usbConnection;
    }

    public static UsbDevice getDevice() {
        return usbDevice;
    }

    public static UsbSerialPort getTransport() {
        return transport;
    }

    public static void setTransport(UsbSerialPort transport) {
        UsbHandlerManager.transport = transport;
    }

    public static DataListener getTransportListener(UsbHandlerManager usbHandlerManager) {
        return usbHandlerManager.transportListener;
    }

    public static FrameParser getDataCallback(UsbHandlerManager usbHandlerManager) {
        return usbHandlerManager.dataCallback;
    }

    /**
     * This object is used to open the device
     **/
    public class OpenDeviceThread extends Thread {
        public void run() {

            try {

                // Create the serial port over the opened connection.
                setTransport(UsbSerialPort.create(getDevice(), getConnection()));
                // isOpen is checked up to three times in a row with no delay between checks, and
                // the first true value marks the manager connected.
                if (getTransport() != null) {
                    // now try connect
                    for (int i = 0; i < 3; i++) {

                        if (getTransport().isOpen()) {
                            setConnected(UsbHandlerManager.this, true);
                            break;
                        }
                    }

                    if (isConnected(UsbHandlerManager.this)) {
                        // 115200 baud, 8 data bits, 1 stop bit, parity 0 and flow control 0 are
                        // all applied before the listener is attached and before onDeviceReady
                        // fires, so a listener reacting to onDeviceReady finds the port
                        // configured.
                        getTransport().setBaudRate(115200);
                        getTransport().setDataBits(8);
                        getTransport().setStopBits(1);
                        getTransport().setParity(0);
                        getTransport().setFlowControl(0);
                        getTransport().setDataListener(UsbHandlerManager.getTransportListener(UsbHandlerManager.this));

                        if (UsbHandlerManager.this.callback != null) {
                            // Passes getInstance() rather than the outer instance; the two are the
                            // same only when this manager is the singleton.
                            UsbHandlerManager.this.callback.onDeviceReady(UsbHandlerManager.getInstance(), getDevice());
                        }
                    } else {
                        setConnected(UsbHandlerManager.this, false);
                        closeFailedOpen();
                        if (UsbHandlerManager.this.callback != null) {
                            UsbHandlerManager.this.callback.onError(UsbHandlerManager.getInstance(), null);
                        }
                    }
                } else {
                    setConnected(UsbHandlerManager.this, false);
                    if (UsbHandlerManager.this.callback != null) {
                        UsbHandlerManager.this.callback.onError(UsbHandlerManager.getInstance(), null);
                    }
                }
            } catch (Exception e) {
                if (BaseDeviceManager.getFactory().getLogger().isDebugEnabled()) {
                    BaseDeviceManager.getFactory().getLogger().debug(e.getMessage(), e);
                }
                setConnected(UsbHandlerManager.this, false);
                closeFailedOpen();
                if (UsbHandlerManager.this.callback != null) {
                    String errorTag = null;
                    String PERMISSION_ERROR = String.valueOf(7058);
                    String FIRMWARE_NOT_VALID = String.valueOf(6000);
                    // Maps the exception message to a tag. A message containing 7058 yields
                    // PERMISSION_ERROR's string, one containing 6000 yields FIRMWARE_NOT_VALID's,
                    // and anything else yields null. For example, "open failed 7058" gives "7058".
                    if ((e.getMessage() != null) && e.getMessage().contains(PERMISSION_ERROR)) {
                        errorTag = PERMISSION_ERROR;
                    } else if ((e.getMessage() != null) && e.getMessage().contains(FIRMWARE_NOT_VALID)) {
                        errorTag = FIRMWARE_NOT_VALID;
                    }
                    UsbHandlerManager.this.callback.onError(UsbHandlerManager.getInstance(), errorTag);
                }

            }
        }
    }

    /**
     * Counting down before dropping the latch wakes any thread still waiting on it; that waiter
     * sees await return true.
     */
    public final void resetLatch() {
        if (responseLatch != null) {
            responseLatch.countDown();
        }
        responseLatch = null;
    }

    /**
     * Replaces any pending latch with a new one and blocks for up to timeout ms. It returns true
     * when onData or another reset opens the latch and false on timeout. The latch stays set
     * afterwards.
     */
    public final boolean waitForToken(long timeout) throws InterruptedException {
        if (responseLatch != null) {
            responseLatch.countDown();
            resetLatch();
        }
        responseLatch = new CountDownLatch(1);
        if (BaseDeviceManager.getFactory().getLogger().isInfoEnabled()) {
            BaseDeviceManager.getFactory().getLogger().error("Token had been created!");
        }
        return responseLatch.await(timeout, TimeUnit.MILLISECONDS);
    }

    public static boolean isConnected(UsbHandlerManager usbHandlerManager) {
        return usbHandlerManager.connected;
    }

    public static void setConnected(UsbHandlerManager usbHandlerManager, boolean connected) {
        usbHandlerManager.connected = connected;
    }

    /**
     * Only the OpenDeviceThread failure paths call this. It closes the port and then the
     * connection, nulls both, and leaves usbDevice unchanged.
     */
    private static void closeFailedOpen() {
        if (transport != null) {
            transport.close();
            transport = null;
        }
        if (usbConnection != null) {
            usbConnection.close();
            usbConnection = null;
        }
    }
}
