package bluetooth.reader;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import app.reader.MobileReaderEngine;
import app.reader.ReaderCommands;
import cardreader.BaseDeviceManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * RFCOMM connection using the SPP UUID from ReaderCommands. Each state change is reported through
 * the delegate. The GattProfile argument is not used here.
 */
public class BluetoothConnection implements ReaderConnection {

    public BluetoothDevice device;
    public Context context;
    public BluetoothSocket socket;

    public ConnectionListener delegate;
    /**
     * Volatile because it is read by callers, by ConnectThread and by the reader's receive thread.
     */
    public volatile ConnectionState state;// current connection state

    public InputStream inputStream;
    public OutputStream outputStream;

    // Released when the connection is established
    public CountDownLatch connectLatch;

    public ConnectThread connectThread;// Connecting thread

    /**
     * constructor
     */
    public BluetoothConnection(Context context, ConnectionListener l) {
        this.context = context;
        delegate = l;
    }

    /**
     * A timeout of 0 starts the connect thread and returns at once without waiting.
     */
    @Override
    public void connect2(BluetoothDevice device, int timeout, GattProfile profile) {
        if (device == null) {
            throw new IllegalArgumentException("BluetoothDevice shouldn't be null.");
        }
        if (timeout < 0) {
            throw new IllegalArgumentException("Timeout must not be negative.");
        }
        startConnect(device, timeout);
    }

    @Override
    public ConnectionState getState() {
        return state;
    }

    @Override
    public synchronized void disconnect() {
        // The delegate is required because updateState(STATE_NONE) calls onConnectionLost on it.
        if (delegate == null) {
            throw new IllegalArgumentException("IBluetoothHandlerDelegate shouldn't be null");
        }
        // A connection that never got a state has null, not STATE_NONE. It goes on and reports
        // onConnectionLost.
        if (ConnectionState.STATE_NONE == state) {
            // No need to disconnect again.
            return;
        }
        // The socket is closed before the thread is cancelled, so a socket.connect() blocked in
        // ConnectThread is unblocked.
        closeSocket2();
        if (connectThread != null) {
            if (connectThread.isAlive()) {
                connectThread.cancel();
            }
            connectThread = null;
        }
        updateState(ConnectionState.STATE_NONE);
    }

    /**
     * To close the socket.
     */
    public final void closeSocket2() {
        StackTraceElement[] traces = Thread.currentThread().getStackTrace();
        if (traces != null && traces.length > 2) {
            for (int i = 2; i < traces.length; i++) {
                StackTraceElement trace = traces[i];
            }
        }
        if (BaseDeviceManager.getFactory().getLogger().isInfoEnabled()) {
            BaseDeviceManager.getFactory().getLogger().info("closeSocket()");
        }

        // Each close has its own try, so one failure does not stop the others. A field is nulled
        // only when its close succeeds.
        synchronized (this) {
            try {
                if (inputStream != null) {
                    inputStream.close();
                    inputStream = null;
                }
            } catch (IOException e) {
            }
            try {
                if (outputStream != null) {
                    outputStream.close();
                    outputStream = null;
                }
            } catch (IOException e) {
            }
            try {
                if (socket != null) {
                    socket.close();
                    socket = null;
                }
            } catch (IOException e) {
            }
        }
    }

    /**
     * Start connecting to the given device.<br>
     * A ConnectThread starts to connect.<br>
     * If timeout is positive, waits up to timeout ms for the connect latch and
     * calls the delegate with an error when it was released without a connection.<br>
     *
     * @param device  device to connect to
     * @param timeout time to wait in milliseconds
     */
    public final void startConnect(BluetoothDevice device, int timeout) {
        CountDownLatch latch;
        synchronized (this) {
            // Cancel any thread attempting to make a connection
            if (connectThread != null) {
                connectThread.cancel();
                connectThread = null;
            }
            // Releasing the old latch wakes any caller still waiting in an earlier startConnect.
            if (connectLatch != null) {
                connectLatch.countDown();
                connectLatch = null;
            }

            connectLatch = new CountDownLatch(1);
            latch = connectLatch;

            // Start the thread to connect with the given device
            connectThread = new ConnectThread(device);
            connectThread.start();
        }
        if (timeout > 0) {
            try {
                // await returns true when either a CONNECTED update or a newer startConnect
                // releases the latch, so the state is checked again. On timeout nothing is
                // reported here, and the thread keeps trying.
                boolean r = latch.await(timeout, TimeUnit.MILLISECONDS);
                if (r) {
                    if (state != ConnectionState.STATE_CONNECTED) {
                        if (delegate != null) {
                            delegate.onError(null);
                        }
                    }
                }
            } catch (InterruptedException e) {
                if (BaseDeviceManager.getFactory().getLogger().isErrorEnabled()) {
                    BaseDeviceManager.getFactory().getLogger().error("Connection timeout counter thread interrupted exception");
                }
                // The error code is one of these two numbers if the exception message contains it,
                // otherwise null.
                closeSocket2();
                if (null != delegate) {
                    String errorCode = null;
                    String sCode7058 = String.valueOf(7058);
                    String sCode6000 = String.valueOf(6000);
                    if (e.getMessage() != null && e.getMessage().contains(sCode7058)) {
                        errorCode = sCode7058;
                    } else if (e.getMessage() != null && e.getMessage().contains(sCode6000)) {
                        errorCode = sCode6000;
                    }

                    delegate.onError(errorCode);
                }
            }
        }
    }

    /**
     * Call the inputstream, to read the data and write into the buffer.
     *
     * @param buffer
     * @return the number of bytes read
     * @throws IOException
     */
    public final int readBytes(byte[] buffer) throws IOException {
        return inputStream.read(buffer);
    }

    /**
     * Sets the connection state. In CONNECTED state the connect latch is
     * released. In NONE state the socket, device and streams are cleared and
     * the delegate is told that the connection was lost, unless the previous
     * state was NONE too.
     *
     * @param newState
     */
    public final void updateState(ConnectionState newState) {
        // The previous state is kept so that repeated NONE transitions notify the delegate only
        // once.
        ConnectionState lastState = state;
        state = newState;

        switch (newState) {
            case STATE_CONNECTED:
                // When connected, countdown connectlatch
                connectLatch.countDown();
                break;
            case STATE_NONE:
                // These references are only dropped, not closed. Callers close them first through
                // closeSocket2.
                socket = null;
                device = null;
                inputStream = null;
                outputStream = null;
                if (lastState != ConnectionState.STATE_NONE) {
                    delegate.onConnectionLost();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Write data to the outputstream.
     *
     * @param buffer
     * @throws IOException
     */
    public final void writeBytes(byte[] buffer) throws IOException {
        outputStream.write(buffer);
    }

    /**
     * Reads bytes from the socket. Throws if the connection is not
     * established or the inputstream is missing.
     */
    @Override
    public int read(byte[] buffer) throws IOException {
        if (state != ConnectionState.STATE_CONNECTED) {
            throw new IllegalStateException("Connection is not established.");
        }
        if (inputStream == null) {
            throw new IllegalStateException("socketInputStream is null (not supposed to happen)");
        }
        // Blocks like InputStream.read and returns -1 at end of stream.
        return readBytes(buffer);
    }

    /**
     * send the data to the connected device.
     */
    @Override
    public void write(byte[] data) throws IOException {
        if (state != ConnectionState.STATE_CONNECTED) {
            throw new IllegalStateException("Connection is not established.");
        }
        // Data is dropped without error when the output stream is null.
        if (outputStream != null) {
            writeBytes(data);
        }
    }

    /**
     * This thread runs while attempting to make an outgoing connection with a
     * device. It runs straight through; the connection either succeeds or
     * fails.
     */
    public class ConnectThread extends Thread {
        public boolean socketFailed = false;

        public ConnectThread(BluetoothDevice device) {
            // Runs on the caller's thread, so device and socket are set before start(). A failure
            // here is recorded and reported from run().
            BluetoothConnection.this.device = device;
            // Get a BluetoothSocket for a connection with the given
            // BluetoothDevice
            try {
                socket = device.createRfcommSocketToServiceRecord(ReaderCommands.sppUuid);
            } catch (IOException e) {
                socketFailed = true;
            }
        }

        public void cancel() {
            closeSocket2();
            updateState(ConnectionState.STATE_NONE);
        }

        @Override
        public void run() {
            if (BaseDeviceManager.getFactory().getLogger().isInfoEnabled()) {
                BaseDeviceManager.getFactory().getLogger().info("Start to connect");
            }

            // Important: never perform device discovery while connecting
            MobileReaderEngine.getInstance3().getAdapter().cancelDiscovery();
            if (socketFailed || socket == null) {
                // can not establish Bluetooth Socket
                closeSocket2();
                delegate.onError(null);
                return;
            }
            try {
                // Connect the device through the socket. This will block
                // until it succeeds or throws an exception
                socket.connect();
                inputStream = socket.getInputStream();
                outputStream = socket.getOutputStream();
            } catch (IOException e) {
                if (BaseDeviceManager.getFactory().getLogger().isErrorEnabled()) {
                    BaseDeviceManager.getFactory().getLogger().error("IO Exception", e);
                }
                synchronized (BluetoothConnection.this) {
                    if (connectThread != this) {
                        return;
                    }
                    closeSocket2();
                }
                delegate.onError(null);
                return;
            }
            // Reset the ConnectThread because we're done
            synchronized (BluetoothConnection.this) {
                if (connectThread == this) {
                    connectThread = null;
                }
            }
            // The state becomes CONNECTED before onConnected, so the delegate can read and write
            // at once.
            updateState(ConnectionState.STATE_CONNECTED);
            if (delegate != null) {
                delegate.onConnected(device, socket);
            }
        }
    }
}
