package bluetooth.reader;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import cardreader.BaseDeviceManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Singleton that owns the current connection. A receive thread feeds incoming data to the
 * FrameParser, and sendAndReceive waits for replies on a latch.
 */
@TargetApi(18)
public class BluetoothReader implements FrameParser.IoHandler, ReaderConnection.ConnectionListener {

    /**
     * getInstance creates this with double-checked locking on the class.
     */
    public static volatile BluetoothReader instance = null;

    // current context
    public Context context;

    public BluetoothDevice device;
    public BluetoothSocket socket;

    // current communication
    public volatile ReaderConnection connection;
    public ReceiveThread receiveThread;

    public FrameParser protocol;
    public ReaderListener listener = null;

    /**
     * Reused for every read. Each read is copied to its exact length before parsing.
     */
    public int bufferSize = 50000;
    public byte[] buffer = new byte[bufferSize];

    // For waiting for command response data
    public volatile CountDownLatch responseLatch;

    public byte[] receivedData;

    /**
     * construction of singleton class
     */
    public BluetoothReader() {
        // ensure singleton instance
        resetLatch();
        // Only getInstance assigns instance, so a second direct construction fails here.
        if (instance != null) {
            throw new AssertionError("Duplication of singleton instance");
        }
    }

    /**
     * Get the Instance of this class
     *
     * @return
     */
    public static BluetoothReader getInstance() {
        if (null == instance) {
            synchronized (BluetoothReader.class) {
                if (null == instance) {
                    instance = new BluetoothReader();
                }
            }
        }
        return instance;
    }

    /**
     * The latch is copied to a local so a concurrent resetLatch cannot null it between the check
     * and countDown. receivedData is set before release so the waiter sees it.
     */
    @Override
    public void onData(byte[] data) {
        if (BaseDeviceManager.getFactory().getLogger().isInfoEnabled()) {
            BaseDeviceManager.getFactory().getLogger().info("get data = " + (data == null ? 0 : data.length) + " bytes, token == null" + String.valueOf(responseLatch == null));
        }
        receivedData = data;
        CountDownLatch latch = responseLatch;
        if (latch != null) {
            latch.countDown();
        }
    }

    @Override
    public boolean isValidFrame(byte[] data) {
        // notoken is true when no sendAndReceive is waiting. listener must be set before packets
        // arrive.
        boolean handled = this.listener.onPacket(this, data, responseLatch == null);
        if (handled) {
            receivedData = data;
        }
        return handled;
    }

    @Override
    public void onConnectionLost() {
        // With connection null, send and sendAndReceive return early.
        connection = null;
        if (listener != null) {
            listener.onDisconnect(this);
        }
    }

    /**
     * A new receive thread is started for each connection.
     */
    @Override
    public synchronized void onConnected(BluetoothDevice device, BluetoothSocket socket) {
        this.device = device;
        this.socket = socket;

        receiveThread = new ReceiveThread();
        receiveThread.start();
        if (listener != null) {
            listener.onConnected(this, this.device);
        }
    }

    @Override
    public synchronized void onConnectionFailed(BluetoothDevice device) {
        this.device = device;

        onError(null);
    }

    @Override
    public void onError(String errorCode) {
        connection = null;
        if (listener != null) {
            listener.onError(this, errorCode);
        }
    }

    /**
     * Connect to the given device. A BLE device needs a context and at least
     * one GattProfile.<br>
     *
     * @param device   BluetoothDevice to connect
     * @param profiles GattProfiles to connect a BLE Device with.
     */
    public synchronized void connect(BluetoothDevice device, List<GattProfile> profiles) {
        if (device == null) {
            throw new IllegalArgumentException("BluetoothDevice cannot be null");
        }
        // Check ble-related fields for BLE device
        if (device.getType() == BluetoothDevice.DEVICE_TYPE_LE) {
            if (context == null) {
                throw new IllegalArgumentException("Context is needed, cannot be null");
            }
            if (profiles == null || profiles.isEmpty()) {
                throw new IllegalArgumentException("BLE Fields must not be empty to connect this BluetoothDevice");
            }
        }
        connectWithFields(device, profiles);
    }

    /**
     * Connect to a BluetoothDevice.<br>
     * Firstly, create its connection, then start connecting with it.<br>
     * If no connection could be created, call the listener.<br>
     * If the profile list is not empty, connect with each GattProfile.<br>
     * Disconnect if connecting has failed.<br>
     *
     * @param device
     * @param profiles
     */
    public final void connectWithFields(BluetoothDevice device, List<GattProfile> profiles) {
        // createConnection picks BLE or RFCOMM from the device type.
        connection = createConnection(device);
        if (connection == null) {
            if (listener != null) {
                listener.onError(this, null);
                return;
            }
        }
        try {
            // check if profile exists
            if (profiles != null && !profiles.isEmpty()) {
                for (GattProfile profile : profiles) {
                    // Each attempt gets 15500 ms. On an RFCOMM connection, each call restarts the
                    // connect and cancels the previous one.
                    connection.connect2(device, 15500, profile);
                }
            } else {// else if the profile does not exist
                connection.connect2(device, 15500, null);
            }
        } catch (Exception e) {
            // Any exception, including argument checks in connect2, ends in disconnect.
            if (BaseDeviceManager.getFactory().getLogger().isErrorEnabled()) {
                BaseDeviceManager.getFactory().getLogger().logThrowable(e, e.getMessage());
            }
            disconnect2();
        }
    }

    /**
     * Disconnect to connecting connection.
     */
    public void disconnect2() {
        if (connection != null) {
            connection.disconnect();
        }
    }

    /**
     * Looks through the paired devices for one whose name matches the
     * configured reader name. Returns null while a connection is active or
     * when nothing is paired.<br>
     *
     * @return the bluetooth device to connect with
     */
    public synchronized BluetoothDevice findPairedReader() {
        // Searching is allowed only when there is no connection or it is in STATE_NONE.
        if (connection != null) {
            if (connection.getState() != ReaderConnection.ConnectionState.STATE_NONE) {
                return null;
            }
        }

        Set<BluetoothDevice> existingBluetoothList = BluetoothAdapter.getDefaultAdapter().getBondedDevices();

        List<BluetoothDevice> existingBluetoothIndex = new ArrayList<BluetoothDevice>();

        if (existingBluetoothList == null || existingBluetoothList.size() == 0) {
            return null;
        }
        existingBluetoothIndex.addAll(existingBluetoothList);

        // The bonded set has no defined order, so among same-named devices the one chosen is not
        // fixed.
        for (int i = existingBluetoothIndex.size() - 1; i >= 0; i--) {
            BluetoothDevice currentPairedDevice = existingBluetoothIndex.get(i);
            String deviceName = currentPairedDevice.getName();
            if (deviceName != null) {
                if (BaseDeviceManager.getFactory().getLogger().isInfoEnabled()) {
                    BaseDeviceManager.getFactory().getLogger().info("Trying to connect to device name : " + deviceName);
                }
                BluetoothDevice targetDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(currentPairedDevice.getAddress());
                // The name is compared exactly, with case, against the configured reader name.
                if (targetDevice != null && targetDevice.getName().equals(BaseDeviceManager.getFactory().getReaderName())) {
                    if (BaseDeviceManager.getFactory().getLogger().isInfoEnabled()) {
                        BaseDeviceManager.getFactory().getLogger().info("Bluetooth device found, trying to connect : " + currentPairedDevice.getName());
                    }
                    return targetDevice;
                }
            }
        }
        return null;
    }

    /**
     * To get now connecting device
     *
     * @return device
     */
    public BluetoothDevice getDevice() {
        return device;
    }

    /**
     * To create new connection by BluetoothDevice
     *
     * @param device
     * @return the created connection
     */
    public final ReaderConnection createConnection(BluetoothDevice device) {
        // Only DEVICE_TYPE_LE gets a BLE connection. Classic, dual and unknown types use RFCOMM.
        if (device.getType() == BluetoothDevice.DEVICE_TYPE_LE) {
            return new BleConnection(context, this);
        } else {
            return new BluetoothConnection(context, this);
        }
    }

    /**
     * Writes the data and then waits up to timeout ms for the response.
     *
     * @param data
     * @param timeout
     * @return the response data, or null
     */
    public synchronized byte[] sendAndReceive(byte[] data, int timeout) {
        // Returns null without writing unless connected.
        if(connection == null || connection.getState() != ReaderConnection.ConnectionState.STATE_CONNECTED) {
            return null;
        }

        byte[] answer = null;
        // The latch is set before the write so that a quick reply still releases it.
        if (responseLatch != null) {
            responseLatch.countDown();
        }
        CountDownLatch latch = new CountDownLatch(1);
        responseLatch = latch;
        try {
            if (BaseDeviceManager.getFactory().getLogger().isInfoEnabled()) {
                BaseDeviceManager.getFactory().getLogger().info("Start to send data : " + (data == null ? 0 : data.length) + " bytes");
            }
            try {
                if (connection != null && data != null) {
                    connection.write(data);
                }
            } catch (IOException ex) {
                if (BaseDeviceManager.getFactory().getLogger().isErrorEnabled()) {
                    BaseDeviceManager.getFactory().getLogger().error(ex.getClass().getCanonicalName(), ex);
                }
                // A failed write disconnects but still goes on to wait for the full timeout.
                if (connection != null) {
                    disconnect2();
                }
            }

            if (BaseDeviceManager.getFactory().getLogger().isInfoEnabled()) {
                BaseDeviceManager.getFactory().getLogger().info("Start wait data with timeout: " + timeout + "ms");
            }

            // On timeout, answer stays null.
            if (latch.await(timeout, TimeUnit.MILLISECONDS)) {
                answer = receivedData;
            } else {
                if (BaseDeviceManager.getFactory().getLogger().isInfoEnabled()) {
                    BaseDeviceManager.getFactory().getLogger().info("Send Data Timeout");
                }
            }
            // With the latch cleared, handleIncoming passes notoken = true.
            resetLatch();

        } catch (Exception e) {
            if (BaseDeviceManager.getFactory().getLogger().isErrorEnabled()) {
                BaseDeviceManager.getFactory().getLogger().error(e.getClass().getCanonicalName(), e);
            }
        }

        if (BaseDeviceManager.getFactory().getLogger().isInfoEnabled()) {
            BaseDeviceManager.getFactory().getLogger().info("Start return data back to reader");
        }
        return answer;
    }

    /**
     * Sends the data to the reader without waiting for a response.
     *
     * @param data
     */
    public synchronized void send(byte[] data) {
        if (connection == null || connection.getState() != ReaderConnection.ConnectionState.STATE_CONNECTED) {
            return;
        }
        try {
            connection.write(data);
        } catch (Exception e) {
            if (BaseDeviceManager.getFactory().getLogger().isErrorEnabled()) {
                BaseDeviceManager.getFactory().getLogger().error(e.getClass().getCanonicalName(), e);
            }
        }
    }

    /**
     * Sets the frame parser that receives the data read from the reader.
     *
     * @param protocol
     */
    public void setProtocol(FrameParser protocol) {
        if (protocol == null) {
            throw new IllegalArgumentException();
        }
        this.protocol = protocol;
        // A BufferedFrameParser gets this reader as its listener so it can call back in.
        if (protocol instanceof BufferedFrameParser) {
            ((BufferedFrameParser) protocol).setListener(this);
        }
    }

    /**
     * set a context
     *
     * @param context
     */
    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * to set listener, listener is informed about connection events and
     * received packets
     *
     * @param listener
     */
    public void setListener(ReaderListener listener) {
        this.listener = listener;
    }

    /**
     * Reset counter to it's initial state
     */
    public final void resetLatch() {
        this.responseLatch = null;
    }

    /**
     * Await response with a timeout
     */
    public final boolean awaitResponse(long timeout) throws InterruptedException {
        // A leftover latch is released first so whoever waits on it returns.
        if (this.responseLatch != null) {
            this.responseLatch.countDown();
            this.resetLatch();
        }
        this.responseLatch = new CountDownLatch(1);

        if (BaseDeviceManager.getFactory().getLogger().isInfoEnabled()) {
            BaseDeviceManager.getFactory().getLogger().info("Token had been created!");
        }

        // True if onData released the latch in time, false on timeout.
        return this.responseLatch.await(timeout, TimeUnit.MILLISECONDS);
    }

    /**
     * Reads from the connection and passes the received data to the protocol.
     */
    public class ReceiveThread extends Thread {
        public boolean stopped = false;

        public ReceiveThread() {
            super();
        }

        public void stopReceiving() {
            synchronized (BluetoothReader.this) {
                stopped = true;
            }
        }

        @Override
        public void run() {
            if (BaseDeviceManager.getFactory().getLogger().isInfoEnabled()) {
                BaseDeviceManager.getFactory().getLogger().info("Start receiving Thread");
            }
            try {
                while (!stopped) {
                    // read throws IllegalStateException once not connected, and a null connection
                    // throws too. Either ends the loop through the catch.
                    int tmpLength = connection.read(buffer);
                    if (BaseDeviceManager.getFactory().getLogger().isVerboseEnabled()) {
                        BaseDeviceManager.getFactory().getLogger().verbose("Something is in with tmpLength = " + tmpLength);
                    }
                    if (tmpLength > 0) {
                        if (protocol != null) {
                            protocol.parse(Arrays.copyOf(buffer, tmpLength));
                        }

                    } else if (tmpLength < 0) {
                        // A negative count means end of stream.
                        stopReceiving();
                        disconnect2();
                    }
                }
            } catch (Exception e) {
                if (BaseDeviceManager.getFactory().getLogger().isErrorEnabled()) {
                    BaseDeviceManager.getFactory().getLogger().error(e.getMessage(), e);
                }
                disconnect2();

                // The error code is one of these two numbers if the message contains it, else
                // null. onError also clears the connection.
                String errorCode = null;
                String sCode7058 = String.valueOf(7058);
                String sCode6000 = String.valueOf(6000);
                if (e.getMessage() != null && e.getMessage().contains(sCode7058)) {
                    errorCode = sCode7058;
                }else if(e.getMessage() != null && e.getMessage().contains(sCode6000)){
                    errorCode = sCode6000;
                }

                onError(errorCode);
            }
            if (BaseDeviceManager.getFactory().getLogger().isInfoEnabled()) {
                BaseDeviceManager.getFactory().getLogger().info("Receiving thread end");
            }
        }
    }

    /**
     * Callbacks for received frames and for connection events.
     */
    public interface ReaderListener {
        /**
         * To be called after full data (frame) is received.
         *
         * @param reciever The reader the data has been received from.
         * @param packet   The data received.
         * @param notoken  if true, no response is being awaited
         * @return If true, the packet has been handled and is kept as the received data.
         */
        boolean onPacket(BluetoothReader reciever, byte[] packet, boolean notoken);

        /**
         * Called when the connection to the reader has been established.
         *
         * @param reciever the reader that has been connected
         * @param blDevice the connected BluetoothDevice
         */
        void onConnected(BluetoothReader reciever, BluetoothDevice blDevice);

        /**
         * Called when connecting fails or the connection breaks.
         *
         * @param reciever
         * @param errorCode error code, or null
         */
        void onError(BluetoothReader reciever, String errorCode);

        /**
         * Called when the connection to the reader has been lost.
         *
         * @param reciever
         */
        void onDisconnect(BluetoothReader reciever);
    }

}
