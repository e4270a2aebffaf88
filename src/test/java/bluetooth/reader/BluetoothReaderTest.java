/*
 * Checks that BluetoothReader finds the paired device named in the settings and connects to it. It
 * then exchanges framed commands with CardReaderStandIn over Robolectric's shadow RFCOMM socket.
 * The frame parser splits replies by a 5-byte header starting with '>', a length field and a
 * 1-byte tail. The device info reply is parsed back through DeviceInfo.
 */
package bluetooth.reader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothSocket;

import standin.CardReaderStandIn;

/**
 * The Bluetooth (RFCOMM) reader: find it among the paired devices, connect, and read its device
 * info through the frame parser, with the reader stand-in on the other end of the socket.
 */
@RunWith(RobolectricTestRunner.class)
public class BluetoothReaderTest {

    /**
     * Kept in a field so tearDown can stop it even if an assertion fails.
     */
    CardReaderStandIn reader;

    @After
    public void tearDown() {
        if (reader != null) {
            reader.stop();
        }
        BluetoothReader.getInstance().disconnect2();
        BluetoothReader.instance = null;
    }

    @Test
    public void findsPairedReaderConnectsAndReadsDeviceInfo() throws Exception {
        Application context = RuntimeEnvironment.getApplication();
        shadowOf(context).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        // The name set here is the one findPairedReader matches against the bonded devices.
        ReaderSetup.configure(context, "PP1 Reader");
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice other = adapter.getRemoteDevice("00:11:22:33:44:01");
        BluetoothDevice pinpad = adapter.getRemoteDevice("00:11:22:33:44:02");
        shadowOf(other).setName("Headset");
        shadowOf(pinpad).setName("PP1 Reader");
        // Two bonded devices, only one of them with the configured name.
        shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(other, pinpad)));

        BluetoothReader bluetoothReader = BluetoothReader.getInstance();
        BluetoothDevice found = bluetoothReader.findPairedReader();
        assertEquals("00:11:22:33:44:02", found.getAddress());

        // connect reports back through the listener, so the test waits on a latch of at most 5
        // seconds.
        CountDownLatch connected = new CountDownLatch(1);
        bluetoothReader.setContext(context);
        // Matches the layout '>' command status length(2) data xor: a 5-byte header, the length at
        // offset 3, one tail byte.
        bluetoothReader.setProtocol(FrameParserBuilder.create().setHeader(5, (byte) 0x3e).setTailerLength(1).setLengthOffset(3).build());
        bluetoothReader.setListener(new BluetoothReader.ReaderListener() {
            public boolean onPacket(BluetoothReader r, byte[] packet, boolean notoken) {
                // Byte 1 is 0 in replies, so only those are taken as answers to a command.
                return packet[1] == 0; // replies, not events
            }

            public void onConnected(BluetoothReader r, BluetoothDevice device) {
                connected.countDown();
            }

            public void onError(BluetoothReader r, String errorCode) { }

            public void onDisconnect(BluetoothReader r) { }
        });
        bluetoothReader.connect(found, null);
        assertTrue(connected.await(5, TimeUnit.SECONDS));

        ShadowBluetoothSocket socket = shadowOf(bluetoothReader.socket);
        reader = new CardReaderStandIn(socket.getOutputStreamSink(), socket.getInputStreamFeeder(), false)
                .deviceInfo("00112233445566778899AABBCCDDEEFF", "LOADER", "PINPAD", "SS_PINPAD_APP", "2.1.0.7", "1.3.0.2", 4242L);
        reader.start();

        // Command 0x36 with data 0x09 asks for the device info.
        byte[] query = ReaderCommand.create((byte) 0x36).setSingleData((byte) 0x09).toBytes();
        byte[] reply = bluetoothReader.sendAndReceive(query, 3000);

        assertNotNull(reply);
        assertEquals(0x36, reader.received.get(0).command);
        // Drops the 5-byte header and the trailing checksum, leaving the payload.
        DeviceInfo info = DeviceInfo.parseFull(Arrays.copyOfRange(reply, 5, reply.length - 1));
        assertEquals("SS_PINPAD_APP", info.getAppName());
        assertEquals("1.3.0.2", info.getAppVersion());
        assertEquals("4242", info.getSerialNumber());

        // a command the reader does not know is answered with an error status
        byte[] unknown = bluetoothReader.sendAndReceive(ReaderCommand.create((byte) 0x40).toBytes(), 3000);
        // Byte 2 of a reply is its status.
        assertEquals(CardReaderStandIn.STATUS_UNKNOWN_COMMAND, unknown[2]);
    }

    @Test
    public void noPairedReaderWithTheConfiguredName() {
        Application context = RuntimeEnvironment.getApplication();
        ReaderSetup.configure(context, "PP1 Reader");
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice other = adapter.getRemoteDevice("00:11:22:33:44:01");
        // The name differs only in case, which does not count as a match.
        shadowOf(other).setName("pp1 reader");
        shadowOf(adapter).setBondedDevices(Collections.singleton(other));

        assertNull(BluetoothReader.getInstance().findPairedReader());
    }
}
