/*
 * Drives BleConnection over Robolectric's shadow GATT against a fake service holding a notify and
 * a write characteristic. It connects, writes a frame split into packets, reads a notification
 * back in pieces and sees the link drop. GattProfile ties the UUIDs below to their roles, and its
 * buffer size sets the packet length. The test calls the GATT callback directly to deliver the
 * notification.
 */
package bluetooth.reader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;

import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A BLE reader: connect through its GATT service, write a command frame in packets, read its
 * notifications, notice the link going down.
 */
@RunWith(RobolectricTestRunner.class)
public class BleConnectionTest {

    /**
     * Only matched against each other: the service and characteristics built in the test and the
     * profile given to the connection use the same values.
     */
    static final UUID SERVICE = UUID.fromString("d839fc3c-84dd-4c36-9126-187b07255111");
    static final UUID READ = UUID.fromString("1f6b14c9-97fa-4f1e-aaa6-7e152fdd04f4");
    static final UUID WRITE = UUID.fromString("b378db85-4ec3-4daa-828e-1b99607bd6a0");
    static final UUID NOTIFY = UUID.fromString("f953144b-e33a-4079-b202-e3d7c1f3dbb0");
    static final UUID DESCRIPTOR = UUID.fromString("22ffc547-1bef-48e2-aa87-b87e23ac0bbd");

    /**
     * Records the listener callbacks; error starts as "none", so any reported error would change
     * it.
     */
    static class Events implements ReaderConnection.ConnectionListener {
        boolean connected, lost;
        String error = "none";

        public void onConnected(BluetoothDevice device, BluetoothSocket socket) { connected = true; }
        public void onConnectionFailed(BluetoothDevice device) { }
        public void onConnectionLost() { lost = true; }
        public void onError(String message) { error = message; }
    }

    @Test
    public void connectsWritesInPacketsReadsNotificationsAndSeesTheLinkDrop() throws Exception {
        Application context = RuntimeEnvironment.getApplication();
        // Connecting needs this permission on current Android versions.
        shadowOf(context).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic read = new BluetoothGattCharacteristic(READ,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(WRITE,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        service.addCharacteristic(read);
        service.addCharacteristic(write);
        // Adds the service when the app opens GATT, so discovery finds the read and write
        // characteristics.
        shadowOf(device).setGattConnectionInterceptor(gatt -> shadowOf(gatt).addDiscoverableService(service));

        Events events = new Events();
        BleConnection connection = new BleConnection(context, events);
        // A maximum buffer size of 19 splits each write into packets of at most 19 bytes.
        GattProfile profile = new GattProfile.GattProfileBuilder(Collections.singleton(SERVICE)).setPowerUuid(NOTIFY)
                .setConnUuid(DESCRIPTOR).setReadUuid(READ).setWriteUuid(WRITE).setMaxBufferSize(19).build();
        connection.connect2(device, 0, profile);
        // Without this the connection stays in its connecting state.
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);

        assertEquals(ReaderConnection.ConnectionState.STATE_CONNECTED, connection.getState());
        assertTrue(events.connected);

        // Bytes 0 to 24, so each packet's content shows where it was cut.
        byte[] frame = new byte[25];
        for (int i = 0; i < frame.length; i++) {
            frame[i] = (byte) i;
        }
        connection.write(frame);
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
        // 19 bytes, then the last 6
        assertArrayEquals(Arrays.copyOfRange(frame, 19, 25), shadowOf(gatt).getLatestWrittenBytes());

        byte[] reply = {'>', 0, 0, 0, 0, '>'};
        // Delivered straight to the callback, standing in for the reader's notification.
        connection.gattCallback.onCharacteristicChanged(gatt, read, reply);
        byte[] buffer = new byte[4];
        // read copies at most the buffer's length: 4 of the 6 bytes now, then the remaining 2.
        assertEquals(4, connection.read(buffer));
        assertArrayEquals(Arrays.copyOf(reply, 4), buffer);
        assertEquals(2, connection.read(buffer));

        // Dropping the link must report it as lost, reset the state to none and raise no error.
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        assertTrue(events.lost);
        assertEquals(ReaderConnection.ConnectionState.STATE_NONE, connection.getState());
        assertEquals("none", events.error);
    }
}
