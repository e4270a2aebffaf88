package my.com.elnefen.SSMobileThirdPartyEngine.udp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import app.util.hex.HexUtils;
import lanvario.emv.config.NotificationFragment;
import lanvario.emv.config.Tlv;
import app.auth2.SessionState;
import my.com.elnefen.SSMobileThirdPartyEngine.ThirdPartyIntegrationAPI;
import my.com.elnefen.SSMobileThirdPartyEngine.ThirdPartyIntegrationHandlerTest;
import my.com.elnefen.mpos.model.vo.PaymentVO;
import my.com.elnefen.mpos.ui.login.Screens;
import stubs.backend.BackendServer;
import testing.Backend;
import my.com.elnefen.SSMobileThirdPartyEngine.udp.model.UDPThirdPartyVO;

@RunWith(RobolectricTestRunner.class)
public class UDPThirdPartyIntegrationHandlerTest {

    /**
     * Filled on the main thread by the receiver. Even though the handler reads packets on its own
     * thread, nothing shows up here until the main looper is idled.
     */
    private final LinkedBlockingQueue<UDPThirdPartyVO> received = new LinkedBlockingQueue<>();
    private ServiceController<UDPThirdPartyIntegrationHandler> service;
    private DatagramSocket client;

    @Before
    public void startHandler() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ThirdPartyIntegrationAPI.init(app);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if ("UDPPacketReceived".equals(intent.getStringExtra("status"))) {
                    received.add((UDPThirdPartyVO) intent.getSerializableExtra("data"));
                }
            }
        }, new IntentFilter("my.com.elnefen.SSMobileThirdPartyEngine.udp.UDPStatusNotifierService"), Context.RECEIVER_EXPORTED);
        // Starting the command is what sets the handler listening. Every test gets a fresh
        // service, and stopHandler destroys it afterwards.
        service = Robolectric.buildService(UDPThirdPartyIntegrationHandler.class).create().startCommand(0, 1);
        // Port 0 binds the client to a free loopback port, and the handler's answers come back to
        // it. The 5 s timeout makes receive throw instead of waiting forever when no answer comes.
        client = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        client.setSoTimeout(5000);
    }

    @After
    public void stopHandler() {
        service.destroy();
        client.close();
    }

    /** The request as a third-party app sends it: 3E55, the length, the fields, then the XOR of all before. */
    public static byte[] frame(String fieldsHex) {
        byte[] message = Tlv.create(new NotificationFragment(0x3E55), HexUtils.hexToBytes(fieldsHex)).getEncoded();
        byte[] framed = Arrays.copyOf(message, message.length + 1);
        // Appends the checksum of the whole encoded TLV, tag and length included, as one final
        // byte.
        framed[message.length] = HexUtils.checksum(message);
        return framed;
    }

    public static String field(String tagHex, String text) {
        // Builds one field as tag, length and ASCII bytes, all in hex. For example, field("01",
        // "REF0001") gives "01" + "07" + "52454630303031". The length is written with %02x, so it
        // stays two digits only for texts up to 255 characters.
        return tagHex + String.format("%02x", text.length()) + HexUtils.bytesToHex(text.getBytes(StandardCharsets.US_ASCII));
    }

    /** Sends until the handler (listening on its own thread) has taken one packet in, or five seconds pass. */
    private UDPThirdPartyVO sendUntilReceived(byte[] request) throws Exception {
        // 5555 is the port the handler listens on.
        DatagramPacket packet = new DatagramPacket(request, request.length, InetAddress.getLoopbackAddress(), 5555);
        // A datagram sent before the handler is listening is lost, so the request is sent again
        // each round. There are up to 25 rounds of 200 ms, about 5 s, and each round idles the
        // looper to deliver any broadcast. The method returns null if nothing arrived.
        for (int i = 0; i < 25 && received.isEmpty(); i++) {
            client.send(packet);
            Thread.sleep(200);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return received.poll();
    }

    @Test
    public void saleRequestOverLoopbackIsParsedAndAnsweredToTheSender() throws Exception {
        UDPThirdPartyVO request = sendUntilReceived(frame(field("21", "20") + field("01", "REF0001")
                + field("02", "DEV01") + field("03", "000000001250") + field("04", "Coffee")));

        assertEquals("20", request.getActionCode());
        assertEquals("REF0001", request.getReferenceNo());
        assertEquals("DEV01", request.getDeveloperID());
        assertEquals("000000001250", request.getAmount());
        assertEquals("Coffee", request.getDescription());

        request.setResponseCode("00");
        request.setApprovalCode("A1B2C3");
        // Answers through the handler's static method, which must send the reply to the address
        // and port the request came from.
        UDPThirdPartyIntegrationHandler.responseUDPThirdPartyIntegration(request);

        // Answers longer than 2048 bytes would be cut to that size.
        DatagramPacket answer = new DatagramPacket(new byte[2048], 2048);
        client.receive(answer);
        byte[] bytes = Arrays.copyOf(answer.getData(), answer.getLength());
        assertEquals(HexUtils.checksum(Arrays.copyOf(bytes, bytes.length - 1)), bytes[bytes.length - 1]);
        // The reply carries the same 3E55 tag as the request, followed by the fields.
        assertEquals("3e55", HexUtils.bytesToHex(Arrays.copyOf(bytes, 2)));
        List<Tlv> fields = Tlv.parseAll(Tlv.parse(ByteBuffer.wrap(bytes, 1, bytes.length - 1)).getValue());
        assertEquals("20", text(fields, "21"));
        assertEquals("00", text(fields, "22"));
        assertEquals("REF0001", text(fields, "01"));
        assertEquals("A1B2C3", text(fields, "06"));
    }

    @Test
    public void requestWithAWrongChecksumIsDropped() throws Exception {
        byte[] corrupted = frame(field("21", "99"));
        corrupted[corrupted.length - 1] ^= 0x5A;
        byte[] good = frame(field("21", "20"));
        // Each round sends the corrupted frame first and the good one 100 ms later. The loop ends
        // once any request has been broadcast.
        for (int i = 0; i < 25 && received.isEmpty(); i++) {
            client.send(new DatagramPacket(corrupted, corrupted.length, InetAddress.getLoopbackAddress(), 5555));
            Thread.sleep(100);
            client.send(new DatagramPacket(good, good.length, InetAddress.getLoopbackAddress(), 5555));
            Thread.sleep(200);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The corrupted frame carries action 99, so any request with another action shows that a
        // bad frame was accepted. The check after the loop then requires that at least one good
        // frame got through.
        for (UDPThirdPartyVO request : received) {
            assertEquals("20", request.getActionCode());
        }
        assertFalse(received.isEmpty());
    }

    public static String text(List<Tlv> fields, String tagHex) {
        // Returns the field's value as ASCII text, or null when no field has that tag.
        Tlv tlv = Tlv.find(fields, new NotificationFragment(HexUtils.hexToBytes(tagHex)));
        return tlv == null ? null : new String(tlv.getValue(), StandardCharsets.US_ASCII);
    }

    /**
     * The signed-in app starts the handler (the system runs it: the setup's service) and takes an ECR's sale of 48.20
     * on the intent's third-party sale path; the approval goes back to the ECR.
     */
    @Test
    public void anEcrSaleIsMadeByTheSignedInAppAndAnsweredWithTheApproval() throws Exception {
        BackendServer server = Backend.start();
        try {
            ThirdPartyIntegrationHandlerTest.signIn();
            Intent started;
            // Walks the services started so far until it finds the UDP handler. The assertion
            // turns an exhausted list into a clear failure rather than a NullPointerException.
            do {
                started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
                assertNotNull("the UDP handler was not started", started);
            } while (!UDPThirdPartyIntegrationHandler.class.getName().equals(started.getComponent().getClassName()));

            // The returned VO is not used; the call only waits until the handler has passed
            // REF0003 to the app.
            sendUntilReceived(frame(field("21", "20") + field("01", "REF0003") + field("03", "000000004820")
                    + field("04", "Coffee")));
            assertEquals("REF0003", Screens.await(
                    () -> SessionState.Companion.getInstance().getThirdPartyRequest()).getReferenceNo());
            PaymentVO sale = ThirdPartyIntegrationHandlerTest.approvedSale("48.20");

            DatagramPacket answer = new DatagramPacket(new byte[2048], 2048);
            // Blocks until the app's answer arrives, or up to the 5 s timeout.
            client.receive(answer);
            byte[] bytes = Arrays.copyOf(answer.getData(), answer.getLength());
            List<Tlv> fields = Tlv.parseAll(Tlv.parse(ByteBuffer.wrap(bytes, 1, bytes.length - 1)).getValue());
            assertEquals("REF0003", text(fields, "01"));
            assertEquals(sale.getApplicationResultVO().getAuthCode(), text(fields, "06"));
            assertEquals(sale.getApplicationResultVO().getTransactionID(), text(fields, "3C"));
        } finally {
            server.stop();
            ThirdPartyIntegrationHandlerTest.forgetSession();
        }
    }
}
