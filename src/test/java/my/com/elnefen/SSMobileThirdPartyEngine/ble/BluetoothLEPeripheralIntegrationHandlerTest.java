package my.com.elnefen.SSMobileThirdPartyEngine.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattServer;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGattServer;
import org.robolectric.util.ReflectionHelpers;

import app.util.hex.HexUtils;
import lanvario.emv.config.Tlv;
import my.com.elnefen.SSMobileThirdPartyEngine.ThirdPartyIntegrationAPI;
import my.com.elnefen.SSMobileThirdPartyEngine.udp.UDPThirdPartyIntegrationHandlerTest;
import my.com.elnefen.SSMobileThirdPartyEngine.udp.model.UDPThirdPartyVO;

@RunWith(RobolectricTestRunner.class)
public class BluetoothLEPeripheralIntegrationHandlerTest {

    private static final String ACTION = "my.com.elnefen.SSMobileThirdPartyEngine.udp.BLEStatusNotifierService";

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
                if ("UDPPacketReceived".equals(intent.getStringExtra("status"))) {
                    received.add((UDPThirdPartyVO) intent.getSerializableExtra("data"));
                }
            }
        }, new IntentFilter(ACTION), Context.RECEIVER_EXPORTED);
        BluetoothLEPeripheralIntegrationHandler handler =
                Robolectric.buildService(BluetoothLEPeripheralIntegrationHandler.class).create().startCommand(0, 1).get();
        server = ReflectionHelpers.getField(ReflectionHelpers.getField(handler, "mBluetoothPeripheralManager"), "bluetoothGattServer");
        writeCharacteristic = server.getService(BluetoothLEPeripheralIntegrationHandler.UUID_SVC_CHAR)
                .getCharacteristic(BluetoothLEPeripheralIntegrationHandler.UUID_TX_CHAR);
        readCharacteristic = server.getService(BluetoothLEPeripheralIntegrationHandler.UUID_SVC_CHAR)
                .getCharacteristic(BluetoothLEPeripheralIntegrationHandler.UUID_RX_CHAR);
        central = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        shadowOf(server).notifyConnection(central);
    }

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
        assertTrue(shadowOf(server).notifyOnCharacteristicWriteRequest(central, 1, writeCharacteristic, false, true, 0, request));
        shadowOf(Looper.getMainLooper()).idle();

        UDPThirdPartyVO vo = received.poll();
        assertTrue(vo.isBLEIntegration());
        assertEquals("20", vo.getActionCode());
        assertEquals("REF0002", vo.getReferenceNo());
        assertEquals("000000000990", vo.getAmount());

        vo.setResponseCode("00");
        vo.setTraceNo("000123");
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(ACTION).putExtra("data", vo));
        shadowOf(Looper.getMainLooper()).idle();

        List<Tlv> answer = readAnswer();
        assertEquals("00", UDPThirdPartyIntegrationHandlerTest.text(answer, "22"));
        assertEquals("REF0002", UDPThirdPartyIntegrationHandlerTest.text(answer, "01"));
        assertEquals("000123", UDPThirdPartyIntegrationHandlerTest.text(answer, "0B"));
    }

    @Test
    public void requestWithAWrongChecksumIsAnsweredAsInvalid() {
        byte[] request = UDPThirdPartyIntegrationHandlerTest.frame(UDPThirdPartyIntegrationHandlerTest.field("21", "20"));
        request[request.length - 1] ^= 0x5A;
        shadowOf(server).notifyOnCharacteristicWriteRequest(central, 1, writeCharacteristic, false, true, 0, request);
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(received.isEmpty());
        List<Tlv> answer = readAnswer();
        assertEquals("002", UDPThirdPartyIntegrationHandlerTest.text(answer, "22"));
        assertEquals("KL_001", UDPThirdPartyIntegrationHandlerTest.text(answer, "01"));
    }
}
