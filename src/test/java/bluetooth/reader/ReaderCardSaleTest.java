package bluetooth.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Looper;

import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothSocket;

import app.attestation.CoreUtil;
import app.auth2.PaymentController;
import app.auth2.ServiceCallbacks;
import app.config2.UserSession;
import app.payment2.OnBoardPaymentController;
import app.reader.CardReaderController;
import app.reader.callback.DeviceCallback;
import app.service.ServiceCallback;
import app.service.ServiceInvoker;
import cardreader.BaseDeviceManager;
import cardreader.ReaderConfig;
import cardreader.ReaderRegistry;
import error.ReaderException;
import my.com.elnefen.SSMobileMPOSCore.common.SSMobileCoreEnumType.ServiceType;
import my.com.elnefen.SSMobileMPOSCore.service.dao.modelDAO.LoginModelDAO;
import my.com.elnefen.mpos.model.vo.PaymentVO;
import payment.ReaderHandlerType;
import standin.CardReaderStandIn;
import stubs.backend.BackendServer;
import testing.Backend;

/**
 * A card sale through the Bluetooth reader as the payment screen starts it (PaymentController.startPayment):
 * the backend hands the card to the reader's on-board kernel, the reader (stand-in) reports the card's online
 * data, the host call goes to the backend stand-in and its answer back to the reader, whose approval ends the sale.
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderCardSaleTest {
    private static final int START_TRANSACTION = 0x2D, HOST_ANSWER = 0x2C, ONLINE_HOST = 0x48, APPROVED = 0x46, FAILED = 0x47;

    BackendServer server;
    CardReaderStandIn reader;
    final Object[] answer = new Object[1];
    final ScheduledExecutorService events = Executors.newSingleThreadScheduledExecutor();
    /** What the card says once the reader has given it the host's answer: approved (TSI), or failed (error code). */
    int cardAnswer = APPROVED;
    byte[] cardAnswerData = CardReaderStandIn.tlv("009B", new byte[]{(byte) 0xE8, 0x00});

    @After
    public void tearDown() {
        if (reader != null) {
            reader.stop();
        }
        server.stop();
        events.shutdownNow();
        CoreUtil.getInstance().removeAllPendingTransactions(); // the sale is not confirmed here: nothing left to reverse
        BluetoothReader.getInstance().disconnect2();
        BluetoothReader.instance = null;
        CardReaderController.instance = null;
    }

    private Object answer() throws InterruptedException {
        for (int i = 0; i < 300 && answer[0] == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        Object result = answer[0];
        answer[0] = null;
        if (result instanceof ReaderException) {
            ReaderException error = (ReaderException) result;
            throw new AssertionError(error.getPrimaryInfo() + " " + error.getMessage() + " " + error.getDescription());
        }
        return result;
    }

    /** The reader sends an event frame a moment after its reply, as it does once the card has done its part. */
    private CardReaderStandIn.Reply thenEvent(int type, byte[] payload) {
        // from a thread that lives on: the app's end of the in-memory socket breaks when its writer ends
        events.schedule(() -> {
            reader.sendEvent(type, 0, payload);
            return null;
        }, 200, TimeUnit.MILLISECONDS);
        return new CardReaderStandIn.Reply(0, null);
    }

    private void connectReader(Application context) throws Exception {
        shadowOf(context).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        CardReaderController.instance = null;
        ReaderSetup.configure(context, "PP0 Reader");
        ReaderRegistry.register(new ReaderConfig(context, "sspinpadapp_e", "1.3.0.2", null, ReaderHandlerType.ReaderHandlerTypeLanvario, false));
        // the payment flow takes the reader's card events (as it does on the engine the app starts with)
        BaseDeviceManager.getInstance().setCallback(OnBoardPaymentController.getInstance());
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice pinpad = adapter.getRemoteDevice("00:11:22:33:44:02");
        shadowOf(pinpad).setName("PP0 Reader");
        shadowOf(adapter).setBondedDevices(Collections.singleton(pinpad));
        // the card: PAN, expiry and holder name in its online data; the host's answer approves it
        String card = "5A084111111111111111" + "5F2403301231" + "5F200B" + hex("CARD HOLDER".getBytes(StandardCharsets.US_ASCII));
        BaseDeviceManager.getInstance().setHandler((DeviceCallback) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{DeviceCallback.class}, (proxy, method, args) -> {
                    if (method.getName().equals("onSuspend") && BluetoothReader.getInstance().socket != null && reader == null) {
                        ShadowBluetoothSocket socket = shadowOf(BluetoothReader.getInstance().socket);
                        reader = new CardReaderStandIn(socket.getOutputStreamSink(), socket.getInputStreamFeeder(), false)
                                .deviceInfo("00112233445566778899AABBCCDDEEFF", "LOADER", "FW BLUPAD", "SS_PINPAD_APP", "2.1.0.7", "1.3.0.2", 4242L)
                                .answer(0x36, -1, 0, null)
                                .answer(0x35, -1, 0, null)
                                .answer(0x35, START_TRANSACTION, c -> thenEvent(ONLINE_HOST, CardReaderStandIn.tlv(
                                        "00E0", bytes(card), "D01A", new byte[]{0x02})))
                                .answer(0x35, HOST_ANSWER, c -> thenEvent(cardAnswer, cardAnswerData));
                        reader.start();
                    }
                    return null;
                }));
        BaseDeviceManager.getInstance().connect();
        for (int i = 0; i < 500 && BaseDeviceManager.getFactory().lastDeviceName == null; i++) {
            Thread.sleep(20);
        }
        assertEquals("PP0 Reader", BaseDeviceManager.getFactory().lastDeviceName);
    }

    /** Logs in, connects the reader and runs a sale of 12.50 as the payment screen starts it; its result. */
    private PaymentVO sale() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        server = Backend.start();
        LoginModelDAO login = new LoginModelDAO();
        login.setUserID("seri01");
        login.setUserPIN("246810");
        ServiceInvoker.invoke(app, ServiceType.ServiceTypeLogin, login, new ServiceCallback() {
            @Override
            public void onSuccess(ServiceType type, Object response) {
                answer[0] = response;
            }

            @Override
            public void onError(ServiceType type, ReaderException error) {
                answer[0] = error;
            }
        });
        assertTrue(answer() instanceof LoginModelDAO);
        UserSession.getInstance().setUserId("seri01"); // as the login screen keeps it
        connectReader(app);

        Activity paymentScreen = Robolectric.buildActivity(Activity.class).setup().get();
        PaymentVO sale = new PaymentVO();
        sale.setAmount("1250"); // as the amount entry gives it: digits of the minor unit
        PaymentController.Companion.getInstance().startPayment(paymentScreen, sale, (ServiceCallbacks) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{ServiceCallbacks.class}, (proxy, method, args) -> {
                    if (method.getName().equals("onServiceResult") || method.getName().equals("onServiceError")) {
                        answer[0] = args[1];
                    }
                    return null;
                }));

        return (PaymentVO) answer();
    }

    @Test
    public void cardInTheReaderIsPaidOnlineThroughTheBackend() throws Exception {
        PaymentVO paid = sale();
        assertNotNull(paid.getApplicationResultVO());
        assertEquals(100, paid.getApplicationResultVO().getStatus().getCode());
        assertEquals("CARD HOLDER", paid.getApplicationResultVO().getCardHolderName());
        // the reader was given the host's answer (8A "00", approved)
        boolean answered = false;
        for (CardReaderStandIn.Command command : reader.received) {
            answered |= command.command == 0x35 && command.subcommand() == HOST_ANSWER
                    && hex(command.data).contains("8A023030");
        }
        assertTrue(answered);
    }

    @Test
    public void cardDecliningAfterTheHostApprovedIsADeclinedSale() throws Exception {
        cardAnswer = FAILED;
        cardAnswerData = new byte[]{0x1B, 0x5C}; // 7004: declined by the card

        PaymentVO declined = sale();
        assertEquals(130, declined.getApplicationResultVO().getStatus().getCode());
    }

    private static String hex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02X", b & 0xFF));
        }
        return hex.toString();
    }

    private static byte[] bytes(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}
