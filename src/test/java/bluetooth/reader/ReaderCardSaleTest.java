package bluetooth.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Looper;
import android.os.Process;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Collections;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothSocket;

import app.attestation.CoreUtil;
import app.auth2.AuthService;
import app.auth2.ServiceErrorHandler;
import app.config2.UserSession;
import app.payment2.OnBoardPaymentController;
import app.pelrefen.PelreFenFragment;
import app.reader.CardReaderController;
import app.reader.MobileReaderEngine;
import app.setup.AppInitializer;
import cardreader.BaseDeviceManager;
import com.baiduri.tap2pay.R;
import error.ReaderException;
import my.com.elnefen.SSMobileMPOSCore.common.SSMobileCoreEnumType.ServiceType;
import my.com.elnefen.mpos.SSMPOSApp;
import my.com.elnefen.mpos.common.internal.BackgroundHandlerService;
import my.com.elnefen.mpos.model.vo.LoginVO;
import my.com.elnefen.mpos.ui.bluetooth.ConnectBluetoothActivity;
import my.com.elnefen.mpos.ui.payment.CardSaleScreensTest;
import my.com.elnefen.mpos.ui.payment.PaymentMainActivity;
import my.com.elnefen.mpos.ui.payment.TransactionStatusActivity;
import my.com.elnefen.mpos.ui.acknowledgement.PaymentAcknowledgementActivity;
import my.com.elnefen.mpos.ui.sendReceipt.SendReceiptActivity;
import standin.CardReaderStandIn;
import stubs.backend.BackendServer;
import testing.Backend;

/**
 * A card sale through the Bluetooth reader, as the merchant makes it on the payment screen with the reader
 * engine the app's start builds from its settings: the amount, its confirmation, "Connect reader" on the reader's
 * instruction screen, the paired reader (stand-in) picked on the connect screen, then the card. The backend hands
 * the card to the reader's on-board kernel, the reader reports the card's online data, the host call goes to the
 * backend stand-in and its answer back to the reader, whose approval (or refusal) ends the sale.
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderCardSaleTest {
    private static final int START_TRANSACTION = 0x2D, HOST_ANSWER = 0x2C, ONLINE_HOST = 0x48, APPROVED = 0x46, FAILED = 0x47;

    private final Application context = RuntimeEnvironment.getApplication();
    private final Object[] answer = new Object[1];
    private final ScheduledExecutorService events = Executors.newSingleThreadScheduledExecutor();
    private BackendServer server;
    private CardReaderStandIn reader;
    /** What the card says once the reader has given it the host's answer: approved (TSI), or failed (error code). */
    private int cardAnswer = APPROVED;
    private byte[] cardAnswerData = CardReaderStandIn.tlv("009B", new byte[]{(byte) 0xE8, 0x00});

    @Before
    public void start() throws Exception {
        server = Backend.start();
        // the reader side as a fresh start builds it (AppInitializer.initialize, from the settings)
        BaseDeviceManager.instance = null;
        MobileReaderEngine.readersByKey.clear();
        CardReaderController.instance = null;
        AppInitializer.INSTANCE.initialize(context);
        if (OnBoardPaymentController.instance != null) { // the payment controller (and the core it reports to) outlive it here:
            BaseDeviceManager.getInstance().setCallback(OnBoardPaymentController.instance); // it listens to the new one
        }
        shadowOf(context).declareActionUnbindable("com.pos.sdk.device"); // a phone: no terminal device service for the printer
        AppInitializer.INSTANCE.setupServices(context); // as the launcher does (the attestation service among them)

        shadowOf(context).setComponentNameAndServiceForBindService(
                new ComponentName(context, BackgroundHandlerService.class), new Binder());
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.CAMERA, Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        shadowOf((AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_MOCK_LOCATION, Process.myUid(), context.getPackageName(), AppOpsManager.MODE_ERRORED);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice pinpad = adapter.getRemoteDevice("00:11:22:33:44:02");
        shadowOf(pinpad).setName("PP0 Reader");
        shadowOf(adapter).setBondedDevices(Collections.singleton(pinpad));

        LoginVO login = new LoginVO();
        login.setUserID("seri01");
        login.setUserPIN("246810");
        AuthService.Companion.getInstance().login(context, login, new ServiceErrorHandler.ServiceListener() {
            @Override
            public void onServiceResult(ServiceType serviceType, Object result) {
                answer[0] = result;
            }

            @Override
            public void onServiceError(ServiceType serviceType, ReaderException error) {
                answer[0] = error;
            }
        });
        idleUntil(() -> answer[0] != null);
        assertTrue(String.valueOf(answer[0]), !(answer[0] instanceof ReaderException));
        UserSession.getInstance().setUserId("seri01"); // as the login screen keeps it
        SSMPOSApp.Companion.updateTapToPayEnabled(false); // the card goes into the reader
    }

    @After
    public void stop() {
        if (reader != null) {
            reader.stop();
        }
        server.stop();
        events.shutdownNow();
        CoreUtil.getInstance().removeAllPendingTransactions();
        BluetoothReader.getInstance().disconnect2();
        BluetoothReader.instance = null;
    }

    private static void idleUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    /** A tap, a second after the last: the screens drop taps that follow each other within a second. */
    private static void click(View view) throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        view.performClick();
        idleUntil(() -> false);
    }

    private static boolean inFront(PaymentMainActivity payment, Class<?> screen) {
        return payment.getSupportFragmentManager().getFragments().stream()
                .anyMatch(f -> screen.isInstance(f) && f.isVisible());
    }

    /** The payment tab's pay button (the phone's NFC reader counts as connected), the amount typed and confirmed. */
    private PaymentMainActivity payFromTheTab(int... keys) throws Exception {
        return confirm(CardSaleScreensTest.openPaymentScreen(), keys);
    }

    private static PaymentMainActivity confirm(PaymentMainActivity payment, int... keys) throws InterruptedException {
        idleUntil(() -> false);
        for (int key : keys) {
            payment.findViewById(key).performClick();
        }
        click(payment.findViewById(R.id.confirmButtonId));
        click(payment.findViewById(R.id.btnConfirmPayment));
        return payment;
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

    /** "Connect reader" on the card step, the paired reader picked on the connect screen, its answer given back. */
    private void connectReader(PaymentMainActivity payment) throws Exception {
        idleUntil(() -> inFront(payment, PelreFenFragment.class)); // the location is taken in the background
        click(payment.findViewById(R.id.primaryButton));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600)); // the button opens the connect screen after half a second
        ShadowActivity.IntentForResult asked = shadowOf(payment).getNextStartedActivityForResult();
        assertEquals(ConnectBluetoothActivity.class.getName(), asked.intent.getComponent().getClassName());
        ConnectBluetoothActivity connect = Robolectric.buildActivity(ConnectBluetoothActivity.class, asked.intent).setup().get();
        click(connect.findViewById(R.id.retryModeButton)); // from the barcode scan to the list of readers
        RecyclerView paired = connect.findViewById(R.id.device_list_paired_devices_recycler_view);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        paired.findViewHolderForAdapterPosition(0).itemView.performClick();

        // the reader stand-in takes the other end of the socket the engine opens, before its first command times out
        idleUntil(() -> BluetoothReader.getInstance().socket != null);
        ShadowBluetoothSocket socket = shadowOf(BluetoothReader.getInstance().socket);
        String card = "5A084111111111111111" + "5F2403301231" + "5F200B" + hex("CARD HOLDER".getBytes(StandardCharsets.US_ASCII));
        reader = new CardReaderStandIn(socket.getOutputStreamSink(), socket.getInputStreamFeeder(), false)
                .deviceInfo("00112233445566778899AABBCCDDEEFF", "LOADER", "FW BLUPAD", "SS_PINPAD_APP", "2.1.0.7", "1.3.0.2", 4242L)
                .answer(0x36, -1, 0, null)
                .answer(0x35, -1, 0, null)
                .answer(0x35, START_TRANSACTION, c -> thenEvent(ONLINE_HOST, CardReaderStandIn.tlv(
                        "00E0", bytes(card), "D01A", new byte[]{0x02})))
                .answer(0x35, HOST_ANSWER, c -> thenEvent(cardAnswer, cardAnswerData));
        reader.start();
        for (int i = 0; i < 3 && !connect.isFinishing(); i++) { // the reader's connection takes a while
            idleUntil(connect::isFinishing);
        }
        assertTrue(connect.isFinishing());
        shadowOf(payment).receiveResult(asked.intent, shadowOf(connect).getResultCode(), shadowOf(connect).getResultIntent());
    }

    /** The screen the payment screen starts once the sale has its answer: the status screen, or the sale's receipt. */
    private static Intent result(PaymentMainActivity payment) throws InterruptedException {
        Intent[] result = new Intent[1];
        for (int i = 0; i < 100 && result[0] == null; i++) { // the reader and the host's answers take a while
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300)); // screens that wait a moment before going on
            Thread.sleep(50);
            Intent next;
            while (result[0] == null && (next = shadowOf(payment).getNextStartedActivity()) != null) {
                String screen = next.getComponent() == null ? "" : next.getComponent().getClassName();
                if (screen.equals(TransactionStatusActivity.class.getName()) || screen.equals(SendReceiptActivity.class.getName())) {
                    result[0] = next;
                }
            }
        }
        assertNotNull(result[0]);
        return result[0];
    }

    /**
     * Two sales in a row through the reader connected from the card step: the host's approval (8A "00") goes back to
     * the reader, whose approval ends the sale at its receipt screen; no receipt sent, the acknowledgement follows, with
     * the sale's amount. The second sale finds the reader still connected.
     */
    @Test
    public void twoCardsInTheReaderEachEndAtTheirAcknowledgement() throws Exception {
        PaymentMainActivity payment = payFromTheTab(R.id.keypadButton4Id, R.id.keypadButton5Id, R.id.keypadButton6Id, R.id.keypadButton10Id);
        connectReader(payment);
        String[] amounts = {"45.60", "8.20"};
        for (int i = 0; i < 2; i++) {
            Intent receipt = result(payment);
            assertEquals(SendReceiptActivity.class.getName(), receipt.getComponent().getClassName());
            assertEquals(amounts[i], receipt.getStringExtra("Acknowledgement_Amount"));
            assertTrue(reader.received.stream().anyMatch(command -> command.command == 0x35
                    && command.subcommand() == HOST_ANSWER && hex(command.data).contains("8A023030")));
            SendReceiptActivity send = Robolectric.buildActivity(SendReceiptActivity.class, receipt).setup().get();
            click(send.findViewById(R.id.send_receipt_btn_cancel)); // no receipt sent
            Intent acknowledgement = shadowOf(send).getNextStartedActivity();
            assertEquals(PaymentAcknowledgementActivity.class.getName(), acknowledgement.getComponent().getClassName());
            assertEquals(amounts[i], acknowledgement.getStringExtra("Acknowledgement_Amount"));
            Robolectric.buildActivity(PaymentAcknowledgementActivity.class, acknowledgement).setup().get().returnToHome();
            if (i == 0) {
                reader.received.clear();
                payment = payFromTheTab(R.id.keypadButton8Id, R.id.keypadButton2Id, R.id.keypadButton10Id);
            }
        }
    }

    @Test
    public void cardDecliningAfterTheHostApprovedIsADeclinedSale() throws Exception {
        cardAnswer = FAILED;
        cardAnswerData = new byte[]{0x1B, 0x5C}; // 7004: declined by the card
        PaymentMainActivity payment = payFromTheTab(R.id.keypadButton4Id, R.id.keypadButton5Id, R.id.keypadButton6Id, R.id.keypadButton10Id);
        connectReader(payment);

        Intent declined = result(payment);
        assertEquals(TransactionStatusActivity.class.getName(), declined.getComponent().getClassName());
        assertEquals(TransactionStatusActivity.ActivityType.TransactionStatusActivityTypeError,
                declined.getSerializableExtra("Transaction_Status_Activity_Type"));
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
