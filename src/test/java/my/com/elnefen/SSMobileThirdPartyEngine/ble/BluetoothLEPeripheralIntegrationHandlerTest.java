/*
 * Drives the Bluetooth LE peripheral handler in Robolectric from the side of a central. Each test
 * starts the handler service, reaches its GATT server by reflection, and writes a framed request
 * to the TX characteristic. It then checks what the handler broadcasts to the app and what it
 * answers. Answers are taken by a read request on the RX characteristic or, once indications are
 * enabled through its 2902 descriptor, from what the shadow server records. Requests are built
 * with the UDP test's frame and field helpers, so both transports are checked against the same
 * message layout.
 */
package my.com.elnefen.SSMobileThirdPartyEngine.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothGattServer;
import org.robolectric.util.ReflectionHelpers;

import app.auth2.SessionState;
import app.util.hex.HexUtils;
import lanvario.emv.config.Tlv;
import my.com.elnefen.SSMobileThirdPartyEngine.ThirdPartyIntegrationAPI;
import my.com.elnefen.SSMobileThirdPartyEngine.ThirdPartyIntegrationHandlerTest;
import my.com.elnefen.mpos.model.vo.PaymentVO;
import my.com.elnefen.mpos.ui.login.Screens;
import stubs.backend.BackendServer;
import testing.Backend;
import my.com.elnefen.SSMobileThirdPartyEngine.udp.UDPThirdPartyIntegrationHandlerTest;
import my.com.elnefen.SSMobileThirdPartyEngine.udp.model.UDPThirdPartyVO;

/**
 * The Config installs IndicatingGattServer as the shadow, so every BluetoothGattServer in these
 * tests records what it indicates.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BluetoothLEPeripheralIntegrationHandlerTest.IndicatingGattServer.class)
public class BluetoothLEPeripheralIntegrationHandlerTest {

    /** The GATT server as the phone's Bluetooth stack runs it, keeping what it indicates to a central. */
    @Implements(BluetoothGattServer.class)
    public static class IndicatingGattServer extends ShadowBluetoothGattServer {
        /**
         * Static, so it is shared across tests and server instances. The subscription test clears
         * it before use; the other tests never read it.
         */
        static final List<byte[]> indicated = new ArrayList<>();

        @Implementation
        protected int notifyCharacteristicChanged(BluetoothDevice device, BluetoothGattCharacteristic characteristic,
                                                  boolean confirm, byte[] value) {
            // Only confirmed sends, which are indications, are kept; plain notifications are
            // dropped. Returning 0 reports success, since 0 is BluetoothStatusCodes.SUCCESS.
            if (confirm) indicated.add(value);
            return 0;
        }
    }

    /**
     * The handler's broadcasts arrive on this action, and the test sends the app's reply back on
     * the same action through LocalBroadcastManager.
     */
    private static final String ACTION = "my.com.elnefen.SSMobileThirdPartyEngine.udp.BLEStatusNotifierService";

    /**
     * Filled by the receiver only when the main looper runs. Each test therefore idles the looper
     * before it polls the queue.
     */
    private final LinkedBlockingQueue<UDPThirdPartyVO> received = new LinkedBlockingQueue<>();
    private Application app;
    private BluetoothGattServer server;
    private BluetoothGattCharacteristic writeCharacteristic;
    private BluetoothGattCharacteristic readCharacteristic;
    private BluetoothDevice central;

    @Before
    public void startPeripheral() {
        app = RuntimeEnvironment.getApplication();
        ThirdPartyIntegrationAPI.init(app);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only broadcasts with the "UDPPacketReceived" status carry a parsed request. Any
                // other status is ignored.
                if ("UDPPacketReceived".equals(intent.getStringExtra("status"))) {
                    received.add((UDPThirdPartyVO) intent.getSerializableExtra("data"));
                }
            }
        }, new IntentFilter(ACTION), Context.RECEIVER_EXPORTED);
        BluetoothLEPeripheralIntegrationHandler handler =
                Robolectric.buildService(BluetoothLEPeripheralIntegrationHandler.class).create().startCommand(0, 1).get();
        // Reaches the server through the private fields mBluetoothPeripheralManager and
        // bluetoothGattServer. Renaming either field in the handler breaks every test here.
        server = ReflectionHelpers.getField(ReflectionHelpers.getField(handler, "mBluetoothPeripheralManager"), "bluetoothGattServer");
        writeCharacteristic = server.getService(BluetoothLEPeripheralIntegrationHandler.UUID_SVC_CHAR)
                .getCharacteristic(BluetoothLEPeripheralIntegrationHandler.UUID_TX_CHAR);
        readCharacteristic = server.getService(BluetoothLEPeripheralIntegrationHandler.UUID_SVC_CHAR)
                .getCharacteristic(BluetoothLEPeripheralIntegrationHandler.UUID_RX_CHAR);
        central = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        // Reports the fake central as connected to the shadow server before any request from it
        // arrives.
        shadowOf(server).notifyConnection(central);
    }

    /**
     * Clears earlier responses, so get(0) is the answer to this read. It drives a read request
     * (request id 2, offset 0) through the handler's own callback. It requires the last byte to
     * equal the checksum of all bytes before it. It then parses one TLV starting at byte 1 and
     * splits its value into fields.
     */
    private List<Tlv> readAnswer() {
        ShadowBluetoothGattServer shadow = shadowOf(server);
        shadow.clearResponses();
        shadow.getGattServerCallback().onCharacteristicReadRequest(central, 2, 0, readCharacteristic);
        byte[] answer = shadow.getResponses().get(0);
        assertEquals(HexUtils.checksum(Arrays.copyOf(answer, answer.length - 1)), answer[answer.length - 1]);
        return Tlv.parseAll(Tlv.parse(ByteBuffer.wrap(answer, 1, answer.length - 1)).getValue());
    }

    @Test
    public void centralWritesASaleRequestAndReadsTheAnswer() {
        byte[] request = UDPThirdPartyIntegrationHandlerTest.frame(UDPThirdPartyIntegrationHandlerTest.field("21", "20")
                + UDPThirdPartyIntegrationHandlerTest.field("01", "REF0002")
                + UDPThirdPartyIntegrationHandlerTest.field("03", "000000000990"));
        // Request id 1, not a prepared write, response needed, offset 0. The assertion fails if
        // the shadow did not deliver the write to a server callback.
        assertTrue(shadowOf(server).notifyOnCharacteristicWriteRequest(central, 1, writeCharacteristic, false, true, 0, request));
        // Lets the handler's broadcast reach the receiver.
        shadowOf(Looper.getMainLooper()).idle();

        UDPThirdPartyVO vo = received.poll();
        assertTrue(vo.isBLEIntegration());
        assertEquals("20", vo.getActionCode());
        assertEquals("REF0002", vo.getReferenceNo());
        assertEquals("000000000990", vo.getAmount());

        // Plays the app's side: it fills in an approval result and hands the VO back on the same
        // action, as the app would after a sale.
        vo.setResponseCode("00");
        vo.setTraceNo("000123");
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(ACTION).putExtra("data", vo));
        shadowOf(Looper.getMainLooper()).idle();

        List<Tlv> answer = readAnswer();
        // The answer must echo the reference in tag 01, with the response code in tag 22 and the
        // trace number in tag 0B.
        assertEquals("00", UDPThirdPartyIntegrationHandlerTest.text(answer, "22"));
        assertEquals("REF0002", UDPThirdPartyIntegrationHandlerTest.text(answer, "01"));
        assertEquals("000123", UDPThirdPartyIntegrationHandlerTest.text(answer, "0B"));
    }

    @Test
    public void requestWithAWrongChecksumIsAnsweredAsInvalid() {
        byte[] request = UDPThirdPartyIntegrationHandlerTest.frame(UDPThirdPartyIntegrationHandlerTest.field("21", "20"));
        // XOR with 0x5A changes the checksum byte, so it no longer matches the bytes before it.
        request[request.length - 1] ^= 0x5A;
        shadowOf(server).notifyOnCharacteristicWriteRequest(central, 1, writeCharacteristic, false, true, 0, request);
        shadowOf(Looper.getMainLooper()).idle();

        // A frame with a bad checksum must not be broadcast to the app. It must still be answered,
        // with code 002 and KL_001 in tag 01.
        assertTrue(received.isEmpty());
        List<Tlv> answer = readAnswer();
        assertEquals("002", UDPThirdPartyIntegrationHandlerTest.text(answer, "22"));
        assertEquals("KL_001", UDPThirdPartyIntegrationHandlerTest.text(answer, "01"));
    }

    /**
     * A central subscribes to the answers (the RX characteristic's indications) and writes a sale of 9.90 to the
     * signed-in app, which makes it on the intent's third-party sale path; the approval is indicated to the central.
     */
    @Test
    public void aCentralsSaleIsMadeByTheSignedInAppAndItsApprovalIndicated() throws Exception {
        BackendServer backend = Backend.start();
        try {
            ThirdPartyIntegrationHandlerTest.signIn();
            IndicatingGattServer.indicated.clear();
            // 00002902 is the standard Client Characteristic Configuration descriptor. Writing
            // ENABLE_INDICATION_VALUE to it subscribes the central to the RX characteristic's
            // indications.
            BluetoothGattDescriptor subscription = readCharacteristic.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
            assertNotNull(subscription);
            shadowOf(server).getGattServerCallback().onDescriptorWriteRequest(central, 3, subscription, false, false, 0,
                    BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);

            byte[] request = UDPThirdPartyIntegrationHandlerTest.frame(UDPThirdPartyIntegrationHandlerTest.field("21", "20")
                    + UDPThirdPartyIntegrationHandlerTest.field("01", "REF0004")
                    + UDPThirdPartyIntegrationHandlerTest.field("03", "000000000990"));
            shadowOf(server).notifyOnCharacteristicWriteRequest(central, 1, writeCharacteristic, false, true, 0, request);
            // The lambda gives the session's pending third-party request, which must be the one
            // written above, REF0004.
            assertEquals("REF0004", Screens.await(
                    () -> SessionState.Companion.getInstance().getThirdPartyRequest()).getReferenceNo());
            PaymentVO sale = ThirdPartyIntegrationHandlerTest.approvedSale("9.90");

            // The lambda gives null while nothing has been indicated, so the result is the first
            // indication.
            byte[] answer = Screens.await(
                    () -> IndicatingGattServer.indicated.isEmpty() ? null : IndicatingGattServer.indicated.get(0));
            // Unlike readAnswer, the checksum is not checked here; only the reference and the
            // transaction ID (tag 3C) are compared with the sale.
            List<Tlv> fields = Tlv.parseAll(Tlv.parse(ByteBuffer.wrap(answer, 1, answer.length - 1)).getValue());
            assertEquals("REF0004", UDPThirdPartyIntegrationHandlerTest.text(fields, "01"));
            assertEquals(sale.getApplicationResultVO().getTransactionID(), UDPThirdPartyIntegrationHandlerTest.text(fields, "3C"));
        } finally {
            backend.stop();
            ThirdPartyIntegrationHandlerTest.forgetSession();
        }
    }
}
