/*
 * connect2 opens a GATT connection whose callbacks drive the setup: discover services, take the
 * first profile service the device has, require its write characteristic, then switch on
 * notifications for the read characteristic and after that the power characteristic, each step
 * waiting for the previous descriptor write to complete. The last step calls
 * updateState(CONNECTED), which releases connectLatch for a waiting connect2 and tells the
 * delegate. read takes bytes from the queue that notifications fill, and write waits on writeDone,
 * which each write callback releases. A disconnect from either side goes through
 * updateState(NONE), which drops gatt and writeCharacteristic.
 */
package bluetooth.reader;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import java.io.IOException;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * BLE (GATT) connection to a reader. The GattProfile names the service, the characteristic that is
 * written to, and the read and power characteristics whose notifications carry the reader's data.
 * Writes are cut into packets of the profile's maxBufferSize; notifications are queued for read.
 * Each state change is reported through the delegate, as BluetoothConnection does.
 */
public class BleConnection implements ReaderConnection {

    /**
     * Client characteristic configuration descriptor, written to switch notifications on.
     */
    public static final UUID CLIENT_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Used when the profile gives no positive maxBufferSize; it matches the payload of the default
     * ATT MTU of 23 bytes less the 3-byte header.
     */
    public static final int DEFAULT_PACKET_SIZE = 20;

    public Context context;
    public ConnectionListener delegate;
    /**
     * Volatile because the GATT callbacks write it and read and write check it from other threads
     * without taking the lock.
     */
    public volatile ConnectionState state = ConnectionState.STATE_NONE;

    public BluetoothDevice device;
    public BluetoothGatt gatt;
    public GattProfile profile;
    public BluetoothGattCharacteristic writeCharacteristic;

    // Released when the services are found and notifications are on, or when discovery fails
    public CountDownLatch connectLatch;
    // Released by each finished characteristic write
    public final Semaphore writeDone = new Semaphore(0);
    // Status of the last finished characteristic write
    private volatile int writeStatus;

    /**
     * Notification payloads in arrival order; read consumes them.
     */
    public final LinkedBlockingQueue<byte[]> received = new LinkedBlockingQueue<>();
    /**
     * The payload read is currently taking bytes from, and how many it has taken, so a payload
     * longer than the caller's buffer spans several reads.
     */
    public byte[] pending;
    public int pendingOffset;

    public BleConnection(Context context, ConnectionListener l) {
        this.context = context;
        delegate = l;
    }

    /**
     * A timeout of 0 starts connecting and returns at once. Once connected, further calls (one per
     * profile) are ignored.
     */
    @Override
    public synchronized void connect2(BluetoothDevice device, int timeout, GattProfile profile) {
        if (device == null) {
            throw new IllegalArgumentException("BluetoothDevice shouldn't be null.");
        }
        if (timeout < 0) {
            throw new IllegalArgumentException("Timeout must not be negative.");
        }
        if (profile == null) {
            throw new IllegalArgumentException("GattProfile shouldn't be null.");
        }
        // A call made while still connecting is not skipped: it closes the old gatt and starts
        // again.
        if (state == ConnectionState.STATE_CONNECTED) {
            return;
        }
        this.device = device;
        this.profile = profile;
        // A fresh latch for each attempt, so a release from an earlier attempt cannot end this
        // wait.
        connectLatch = new CountDownLatch(1);
        state = ConnectionState.STATE_CONNECTING;
        if (gatt != null) {
            gatt.close();
        }
        gatt = device.connectGatt(context, false, gattCallback);
        // connectGatt can return null; the state is reset directly, so only onError reaches the
        // delegate.
        if (gatt == null) {
            state = ConnectionState.STATE_NONE;
            delegate.onError(null);
            return;
        }
        // With a timeout the caller blocks until setup ends. When discovery fails the callback
        // counts the latch down and reports the error itself, so await returns true and no second
        // error is sent. For a timeout of 5000 with no services found in 5 seconds, disconnect
        // runs while still CONNECTING (no onConnectionLost) and then onError.
        if (timeout > 0) {
            try {
                if (!connectLatch.await(timeout, TimeUnit.MILLISECONDS)) {
                    disconnect();
                    delegate.onError(null);
                }
            } catch (InterruptedException e) {
                disconnect();
                delegate.onError(null);
            }
        }
    }

    @Override
    public ConnectionState getState() {
        return state;
    }

    @Override
    public synchronized void disconnect() {
        // Repeated calls are harmless, since updateState(NONE) has already cleared gatt.
        if (ConnectionState.STATE_NONE == state) {
            return;
        }
        if (gatt != null) {
            gatt.disconnect();
            gatt.close();
        }
        updateState(ConnectionState.STATE_NONE);
    }

    /**
     * Blocks until a notification arrives. Returns -1 once the connection is gone.
     */
    @Override
    public int read(byte[] buffer) throws IOException {
        if (state != ConnectionState.STATE_CONNECTED) {
            throw new IllegalStateException("Connection is not established.");
        }
        try {
            // Throwing is only for calls made while not connected; a connection lost during the
            // wait ends in -1.
            while (pending == null) {
                if (state != ConnectionState.STATE_CONNECTED) {
                    return -1;
                }
                // The 200 ms poll lets a lost connection be noticed within about that time, even
                // when nothing arrives.
                pending = received.poll(200, TimeUnit.MILLISECONDS);
                pendingOffset = 0;
            }
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
        // For a 30-byte payload and a 20-byte buffer, the first read returns 20 with offset 20,
        // and the next returns 10 and clears pending.
        int n = Math.min(buffer.length, pending.length - pendingOffset);
        System.arraycopy(pending, pendingOffset, buffer, 0, n);
        pendingOffset += n;
        if (pendingOffset >= pending.length) {
            pending = null;
        }
        return n;
    }

    /**
     * Writes the data in packets of the profile's buffer size, each after the previous one is
     * confirmed.
     */
    @Override
    public void write(byte[] data) throws IOException {
        if (state != ConnectionState.STATE_CONNECTED) {
            throw new IllegalStateException("Connection is not established.");
        }
        // With maxBufferSize 0 the size is 20, so 45 bytes go out as packets of 20, 20 and 5.
        int packetSize = profile.getMaxBufferSize() > 0 ? profile.getMaxBufferSize() : DEFAULT_PACKET_SIZE;
        for (int offset = 0; offset < data.length; offset += packetSize) {
            byte[] packet = Arrays.copyOfRange(data, offset, Math.min(data.length, offset + packetSize));
            // Clears releases left over from earlier writes, so the wait below matches this
            // packet's write.
            writeDone.drainPermits();
            writeCharacteristic.setValue(packet);
            if (!gatt.writeCharacteristic(writeCharacteristic)) {
                throw new IOException("Write to characteristic " + writeCharacteristic.getUuid() + " failed");
            }
            try {
                // Each packet gets one second to be confirmed.
                if (!writeDone.tryAcquire(1000, TimeUnit.MILLISECONDS)) {
                    throw new IOException("Write to characteristic " + writeCharacteristic.getUuid() + " timed out");
                }
                // onCharacteristicWrite stores the status before it releases the semaphore, so
                // this check sees the status of this packet.
                if (writeStatus != BluetoothGatt.GATT_SUCCESS) {
                    throw new IOException("Write to characteristic " + writeCharacteristic.getUuid() + " failed");
                }
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
        }
    }

    /**
     * In NONE state the delegate is told that the connection was lost, unless it was not
     * connected before.
     */
    public final void updateState(ConnectionState newState) {
        ConnectionState lastState = state;
        state = newState;
        switch (newState) {
            case STATE_CONNECTED:
                // Unblocks a connect2 that is waiting with a timeout.
                connectLatch.countDown();
                delegate.onConnected(device, null);
                break;
            case STATE_NONE:
                // Clearing gatt makes a later disconnect skip closing it again.
                gatt = null;
                writeCharacteristic = null;
                if (lastState == ConnectionState.STATE_CONNECTED) {
                    delegate.onConnectionLost();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Switches notifications on for a characteristic of the service, if it has it.
     */
    public final void enableNotification(BluetoothGattService service, UUID uuid) {
        BluetoothGattCharacteristic characteristic = uuid == null ? null : service.getCharacteristic(uuid);
        if (characteristic == null) {
            return;
        }
        // Registers for notifications locally; the descriptor write asks the device to send them,
        // and its completion arrives in onDescriptorWrite.
        gatt.setCharacteristicNotification(characteristic, true);
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CONFIG_UUID);
        if (descriptor != null) {
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            gatt.writeDescriptor(descriptor);
        }
    }

    public final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            // A connect event with a failing status is ignored here.
            if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                g.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // Taken before updateState changes it, so a failure while connecting gets onError,
                // while a drop after connecting gets onConnectionLost through updateState.
                ConnectionState lastState = state;
                g.close();
                updateState(ConnectionState.STATE_NONE);
                if (lastState == ConnectionState.STATE_CONNECTING) {
                    delegate.onError(null);
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            gatt = g;
            BluetoothGattService service = null;
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // The first UUID in profile order that the device offers wins.
                for (UUID uuid : profile.getServiceUuids()) {
                    service = g.getService(uuid);
                    if (service != null) {
                        break;
                    }
                }
            }
            if (service == null || service.getCharacteristic(profile.getWriteUuid()) == null) {
                g.disconnect();
                g.close();
                updateState(ConnectionState.STATE_NONE);
                // Counts the latch down so that a waiting connect2 returns at once instead of
                // timing out.
                connectLatch.countDown();
                delegate.onError(null);
                return;
            }
            writeCharacteristic = service.getCharacteristic(profile.getWriteUuid());
            // Kept for enablePowerNotification, which later runs from onDescriptorWrite, where the
            // service is not passed in.
            notifyService = service;
            enableNotification(service, profile.getReadUuid());
            // Without a configuration descriptor no descriptor write will complete, so setup moves
            // straight on to the power characteristic.
            if (!hasClientConfig(service, profile.getReadUuid())) {
                enablePowerNotification();
            }
        }

        private BluetoothGattService notifyService;

        private boolean hasClientConfig(BluetoothGattService service, UUID uuid) {
            BluetoothGattCharacteristic c = uuid == null ? null : service.getCharacteristic(uuid);
            return c != null && c.getDescriptor(CLIENT_CONFIG_UUID) != null;
        }

        private void enablePowerNotification() {
            enableNotification(notifyService, profile.getPowerUuid());
            // Likewise, no descriptor write will come for power, so the connection counts as
            // established now.
            if (!hasClientConfig(notifyService, profile.getPowerUuid())) {
                updateState(ConnectionState.STATE_CONNECTED);
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            UUID uuid = descriptor.getCharacteristic().getUuid();
            // Power is checked first, so when the read and power UUIDs are the same, the first
            // descriptor write completes setup.
            if (uuid.equals(profile.getPowerUuid())) {
                updateState(ConnectionState.STATE_CONNECTED);
            } else if (uuid.equals(profile.getReadUuid())) {
                enablePowerNotification();
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic, byte[] value) {
            if (value != null && value.length > 0) {
                // Empty notifications are dropped; the clone keeps queued bytes apart from the
                // array the callback received.
                received.offer(value.clone());
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
            onCharacteristicChanged(g, characteristic, characteristic.getValue());
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            // Set before the release so that write reads the status of the write it waited for.
            writeStatus = status;
            writeDone.release();
        }
    };
}
