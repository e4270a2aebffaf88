package bluetooth.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothSocket;

import app.reader.CardReaderController;
import app.reader.callback.DeviceCallback;
import cardreader.BaseDeviceManager;
import cardreader.ReaderConfig;
import cardreader.ReaderRegistry;
import payment.ReaderHandlerType;
import standin.CardReaderStandIn;

/**
 * The Bluetooth card reader through the reader engine: BaseDeviceManager.connect finds the paired
 * reader, the engine picks the controller that takes the device (CardReaderController, "PP0"),
 * which reads the device info and checks the reader app's firmware version: a supported version
 * connects at once, any other must answer the handshake challenge.
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderEngineConnectTest {

    CardReaderStandIn reader;
    final CountDownLatch done = new CountDownLatch(1);

    @After
    public void tearDown() {
        if (reader != null) {
            reader.stop();
        }
        BluetoothReader.getInstance().disconnect2();
        BluetoothReader.instance = null;
        CardReaderController.instance = null;
    }

    /** Connects with the reader stand-in answering as a reader app of this version. */
    void connect(String appVersion, byte[] handshakeSalt) throws Exception {
        Application context = RuntimeEnvironment.getApplication();
        shadowOf(context).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        CardReaderController.instance = null;
        ReaderSetup.configure(context, "PP0 Reader");
        ReaderRegistry.register(new ReaderConfig(context, "sspinpadapp_e", appVersion, null, ReaderHandlerType.ReaderHandlerTypeLanvario, false));
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice pinpad = adapter.getRemoteDevice("00:11:22:33:44:02");
        shadowOf(pinpad).setName("PP0 Reader");
        shadowOf(adapter).setBondedDevices(Collections.singleton(pinpad));

        // the reader stand-in takes the other end of the socket once the engine is told the link is up
        BaseDeviceManager.getInstance().setHandler((DeviceCallback) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{DeviceCallback.class}, (proxy, method, args) -> {
                    if (method.getName().equals("onSuspend") && BluetoothReader.getInstance().socket != null && reader == null) {
                        ShadowBluetoothSocket socket = shadowOf(BluetoothReader.getInstance().socket);
                        reader = new CardReaderStandIn(socket.getOutputStreamSink(), socket.getInputStreamFeeder(), false)
                                .deviceInfo("00112233445566778899AABBCCDDEEFF", "LOADER", "FW BLUPAD", "SS_PINPAD_APP", "2.1.0.7", appVersion, 4242L);
                        if (handshakeSalt != null) {
                            reader.handshake(handshakeSalt);
                        }
                        reader.start();
                    } else if (method.getName().equals("onStatusMessage")) {
                        done.countDown();
                    }
                    return null;
                }));
        BaseDeviceManager.getInstance().connect();
        // the engine connects on the reader's connection thread: until it names the reader or drops the link
        long end = System.currentTimeMillis() + 10000;
        while (BaseDeviceManager.getFactory().lastDeviceName == null && !dropped() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
    }

    boolean dropped() {
        ReaderConnection connection = BluetoothReader.getInstance().connection;
        return reader != null && connection instanceof BluetoothConnection
                && ((BluetoothConnection) connection).state == ReaderConnection.ConnectionState.STATE_NONE;
    }

    @Test
    public void supportedReaderAppConnectsWithoutHandshake() throws Exception {
        connect("1.3.0.2", null);

        assertEquals("PP0 Reader", BaseDeviceManager.getFactory().lastDeviceName);
        assertEquals("4242", CardReaderController.getInstance().getSerial());
        for (CardReaderStandIn.Command command : reader.received) {
            assertTrue(command.subcommand() != CardReaderStandIn.HANDSHAKE);
        }
    }

    @Test
    public void otherReaderAppMustAnswerTheHandshake() throws Exception {
        connect("2.0.0.0", new byte[32]);

        assertEquals("PP0 Reader", BaseDeviceManager.getFactory().lastDeviceName);
    }

    @Test
    public void wrongHandshakeAnswerDropsTheReader() throws Exception {
        byte[] otherSalt = new byte[32];
        otherSalt[0] = 1;
        connect("2.0.0.0", otherSalt);

        assertTrue(done.await(1, TimeUnit.SECONDS));
        assertNull(BaseDeviceManager.getFactory().lastDeviceName);
        // nothing is sent to a reader after a wrong handshake answer: no terminal parameters
        for (CardReaderStandIn.Command command : reader.received) {
            assertTrue(command.command != 0x35);
        }
    }
}
