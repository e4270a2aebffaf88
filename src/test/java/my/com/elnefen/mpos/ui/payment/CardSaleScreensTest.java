package my.com.elnefen.mpos.ui.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import app.reader.nfc.TapToPayEngineTest;
import common.emv.util.HexUtil;
import nfc.NfcConnectorProvider;
import app.auth2.SessionState;
import app.config2.UserSession;
import app.list.RowAdapter;
import app.navigation.ViewControlManager;
import app.payment.PaymentConfirmationFragment;
import app.payment.PaymentEntryFragment;
import app.payment.RecurringEntryFragment;
import app.payment.TermsAndConditionsFragment;
import app.auth2.TransactionService;
import app.setup.PaymentSelection;
import my.com.elnefen.SSMobileMPOSCore.common.SSMobileCoreEnumType;
import my.com.elnefen.SSMobileUIComponent.widget.editText.CustomClearableEditText;
import app.pelrefen.PelreFenFragment;
import com.baiduri.tap2pay.R;
import my.com.elnefen.mpos.common.Enums.AppFeature;
import my.com.elnefen.mpos.common.internal.BackgroundHandlerService;
import my.com.elnefen.mpos.model.vo.SalesHistoryDetailVO;
import my.com.elnefen.mpos.ui.AfterSale;
import my.com.elnefen.mpos.ui.acknowledgement.PaymentAcknowledgementActivity;
import my.com.elnefen.mpos.ui.landing.TabBaseManagerActivity;
import my.com.elnefen.mpos.ui.login.SignInScreensTest;
import my.com.elnefen.mpos.ui.sendReceipt.SendReceiptActivity;
import my.com.elnefen.mpos.ui.signature.PaymentSignatureActivity;
import stubs.backend.BackendServer;
import testing.Backend;

/**
 * A card sale from the payment tab, as the merchant makes it: the amount typed on the keypad, its
 * confirmation (with a tip, or a description typed on its own screen), then the card. Against the
 * backend stand-in, after a PIN log-in, on a phone that takes no mock locations; with the shipped
 * settings no card reader is connected, with DEBUG_MODE on the merchant's phone takes cards by tap
 * (its login's tap-to-pay flag).
 */
@RunWith(RobolectricTestRunner.class)
public class CardSaleScreensTest {
    private BackendServer server;
    private final Application context = RuntimeEnvironment.getApplication();

    @Before
    public void start() throws Exception {
        server = Backend.start();
        shadowOf(context).setComponentNameAndServiceForBindService(
                new ComponentName(context, BackgroundHandlerService.class), new Binder());
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf((AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_MOCK_LOCATION, Process.myUid(), context.getPackageName(), AppOpsManager.MODE_ERRORED);
    }

    /** The app's start and the merchant's log-in on its screens, to the landing. */
    private static void logIn() throws Exception {
        SignInScreensTest.home("seri01", "246810"); // a fresh install asks for the language first
    }

    /** The same with DEBUG_MODE on, which tap on the phone needs (README): the launcher sets up the tap-to-pay SDK's reader. */
    private static void logInOnAPhoneThatTakesTaps() throws Exception {
        Backend.setting("DEBUG_MODE", "true");
        logIn();
        assertTrue(UserSession.getInstance().isFastTapSupported());
    }

    @After
    public void stop() {
        NfcConnectorProvider.detach();
        AppFeature.setSupportedFeatures(Collections.emptySet());
        server.stop();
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

    /** The landing on its payment tab, as the app opens it. */
    private static ActivityController<TabBaseManagerActivity> paymentTab() {
        Intent tab = new Intent(RuntimeEnvironment.getApplication(), TabBaseManagerActivity.class)
                .putExtra("MPOS_App_Tab_Type", ViewControlManager.TabType.SSMPOSTabTypePayment);
        return Robolectric.buildActivity(TabBaseManagerActivity.class, tab).setup();
    }

    /** The landing's card page, its pay button tapped: the payment screen's intent that it starts. */
    private static Intent pay(TabBaseManagerActivity landing) throws InterruptedException {
        click(landing.findViewById(R.id.payButton));
        Intent next;
        do {
            next = shadowOf(landing).getNextStartedActivity(); // the tutorial comes first on a first start
        } while (next != null && !PaymentMainActivity.class.getName().equals(next.getComponent().getClassName()));
        assertNotNull(next);
        return next;
    }

    /** The payment tab's card page, its pay button tapped: the payment screen it starts. */
    public static PaymentMainActivity openPaymentScreen() throws InterruptedException {
        PaymentMainActivity payment = Robolectric.buildActivity(PaymentMainActivity.class, pay(paymentTab().get())).setup().get();
        idleUntil(() -> false);
        return payment;
    }

    /** The payment tab that the system recreates (a turn of the phone): its card page's pay button still opens the payment screen. */
    @Test
    public void theRecreatedPaymentTabStillOpensThePaymentScreen() throws Exception {
        logInOnAPhoneThatTakesTaps();
        pay(paymentTab().recreate().get());
    }

    private static void type(PaymentMainActivity payment, int... keys) {
        for (int key : keys) {
            payment.findViewById(key).performClick();
        }
    }

    private static String text(PaymentMainActivity payment, int id) {
        return ((TextView) payment.findViewById(id)).getText().toString();
    }

    /** The amounts that the amount entry shows: one at a time, its zero or the typed amount. */
    private static java.util.List<String> amountsShown(PaymentMainActivity payment) {
        return java.util.stream.IntStream.of(R.id.lbl_default_amount, R.id.lbl_entry_amount).filter(id -> payment.findViewById(id).isShown())
                .mapToObj(id -> text(payment, id)).collect(java.util.stream.Collectors.toList());
    }

    /** The note button of the amount entry, shown: its label. */
    private static String noteButton(PaymentMainActivity payment) {
        assertTrue(payment.findViewById(R.id.descriptionButtonId).isShown());
        return text(payment, R.id.descriptionButtonId);
    }

    /** The sale's description as the host keeps it: in the detail that the history asks it for. */
    private String keptDescription(String transactionID) {
        SalesHistoryDetailVO detail = new SalesHistoryDetailVO();
        detail.setTransactionID(transactionID);
        return ((SalesHistoryDetailVO) AfterSale.INSTANCE.call(() -> {
            TransactionService.Companion.getInstance().fetchSalesHistoryDetail(context, detail, AfterSale.INSTANCE.getListener());
            return kotlin.Unit.INSTANCE;
        })).getTransactionDetail().getItemDescription();
    }

    private static String dialogMessage() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    private static boolean inFront(PaymentMainActivity payment, Class<?> screen) {
        return payment.getSupportFragmentManager().getFragments().stream()
                .anyMatch(f -> screen.isInstance(f) && f.isVisible());
    }

    /** The card's answers to the reader: those of TapToPayEngineTest's Mastercard, its expiry date (5F24) and CVM rule (8E) these. */
    private static NfcConnectorProvider.Transceiver mastercard(String yymmdd, String cvmRule) {
        return command -> HexUtil.encode(command).startsWith("00B2010C") ? HexUtil.decode("70" + "2E" + "5A085413330089010434"
                + "5F2403" + yymmdd + "5F340100" + "8C0C9F02069F1A025F2A029F3704" + "8E0A0000000000000000" + cvmRule + "9000")
                : TapToPayEngineTest.card(command);
    }

    /** TapToPayEngineTest's Mastercard answering GENERATE AC with an AAC (9F27 00): the card declines on its own. */
    private static byte[] decliningCard(byte[] command) {
        return HexUtil.encode(command).startsWith("80AE") ? HexUtil.decode("77199F2701009F360200019F2608A1B2C3D4E5F607189F10020102" + "9000")
                : TapToPayEngineTest.card(command);
    }

    /** A card whose only AID (A0000009999999) no kernel takes. */
    private static byte[] unknownAidCard(byte[] command) {
        return HexUtil.encode(command).startsWith("00A404000E")
                ? HexUtil.decode("6F23840E325041592E5359532E4444463031A511BF0C0E610C4F07A00000099999998701019000")
                : TapToPayEngineTest.card(command);
    }

    /** The status screen that the payment screen started, its Try again tapped and its answer handed back. */
    private static void tryAgain(PaymentMainActivity payment, Intent status) throws InterruptedException {
        TransactionStatusActivity screen = Robolectric.buildActivity(TransactionStatusActivity.class, status).setup().get();
        click(screen.findViewById(R.id.actionButton));
        shadowOf(payment).receiveResult(status, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        idleUntil(() -> false);
    }

    /** The amount typed, confirmed and paid, the card tapped on the phone: the screen the payment screen then starts. */
    public static Intent payByTap(NfcConnectorProvider.Transceiver card, int... keys) throws Exception {
        return payByTap(openPaymentScreen(), card, keys);
    }

    private static Intent payByTap(PaymentMainActivity payment, NfcConnectorProvider.Transceiver card, int... keys) throws Exception {
        type(payment, keys);
        click(payment.findViewById(R.id.confirmButtonId));
        return tap(payment, card);
    }

    /** Pay on the confirmation, the card tapped on the phone: the screen the payment screen then starts. */
    private static Intent tap(PaymentMainActivity payment, NfcConnectorProvider.Transceiver card) throws Exception {
        click(payment.findViewById(R.id.btnConfirmPayment));
        NfcConnectorProvider.attach(card);
        Intent[] next = new Intent[1];
        BooleanSupplier started = () -> { // the tutorial, which a first start shows, and the last sale's way home aside
            Intent screen = shadowOf(payment).getNextStartedActivity();
            if (screen != null && !screen.getComponent().getClassName().endsWith("TutorialActivity")
                    && !screen.getComponent().getClassName().endsWith("TabBaseManagerActivity")) next[0] = screen;
            return next[0] != null;
        };
        for (int i = 0; i < 4 && next[0] == null; i++) { // the card's read and the host's answers take a while
            idleUntil(started);
        }
        NfcConnectorProvider.detach();
        assertNotNull(next[0]);
        return next[0];
    }

    /** The receipt screen after the Mastercard branding: no receipt sent, the acknowledgement with the sale's amount, then home. */
    private static void noReceiptThenHome(Intent receipt, String amount) throws InterruptedException {
        SendReceiptActivity send = Robolectric.buildActivity(SendReceiptActivity.class, receipt).setup().get();
        VideoView branding = send.findViewById(R.id.send_receipt_video_branding);
        shadowOf(branding).getOnCompletionListener().onCompletion(null); // the Mastercard branding played
        click(send.findViewById(R.id.send_receipt_btn_cancel)); // no receipt sent
        Intent acknowledgement = shadowOf(send).getNextStartedActivity();
        assertEquals(PaymentAcknowledgementActivity.class.getName(), acknowledgement.getComponent().getClassName());
        assertEquals(amount, acknowledgement.getStringExtra("Acknowledgement_Amount"));
        Robolectric.buildActivity(PaymentAcknowledgementActivity.class, acknowledgement).setup().get().returnToHome();
    }

    /**
     * Two sales in a row by tap on the phone, from the app's start and log-in: each card is read by the SDK, its data
     * sent to the host, the approved sale confirmed (the card asked for no signature) and its receipt screen shown
     * after the card's branding; no receipt sent, the acknowledgement follows, each with its own amount. No question is
     * left behind a finished sale: with 19 more sales, the history's list loads its second page (the first tap sale),
     * under one tutorial at a time, each taken away by one tap.
     */
    @Test
    public void twoSalesTappedOnThePhoneEachEndAtTheirAcknowledgement() throws Exception {
        logInOnAPhoneThatTakesTaps();
        String[][] sales = {{"34.75"}, {"8.20"}};
        int[][] keys = {{R.id.keypadButton3Id, R.id.keypadButton4Id, R.id.keypadButton7Id, R.id.keypadButton5Id},
                {R.id.keypadButton8Id, R.id.keypadButton2Id, R.id.keypadButton10Id}};
        for (int i = 0; i < 2; i++) {
            PaymentMainActivity payment = openPaymentScreen();
            if (i == 0) { // Confirm with no amount first, and OK: the start's rooted-device alert (an unsigned build's) no longer the one shown
                click(payment.findViewById(R.id.confirmButtonId));
                click(ShadowDialog.getLatestDialog().findViewById(android.R.id.button1));
            }
            Intent receipt = payByTap(payment, TapToPayEngineTest::card, keys[i]);
            assertEquals(SendReceiptActivity.class.getName(), receipt.getComponent().getClassName());
            assertEquals(sales[i][0], receipt.getStringExtra("Acknowledgement_Amount"));
            assertEquals(1, SessionState.Companion.getInstance().getApplicationResult().getCardType()); // MasterCard
            assertEquals("A0000000041010", SessionState.Companion.getInstance().getApplicationResult().getAidICC());

            noReceiptThenHome(receipt, sales[i][0]);
        }
        for (int i = 0; i < 19; i++) {
            AfterSale.INSTANCE.sale("100", true);
        }
        TabBaseManagerActivity history = AfterSale.INSTANCE.history();
        RecyclerView list = AfterSale.INSTANCE.recyclers(history.getWindow().getDecorView()).stream()
                .filter(r -> r.getAdapter() instanceof RowAdapter).findFirst().get();
        assertEquals(20, AfterSale.INSTANCE.listed(history).size());
        for (int i = 0; i < 20 && AfterSale.INSTANCE.listed(history).size() == 20; i++) {
            list.scrollBy(0, 100000); // to its end: the next page is asked for
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
        assertEquals(21, AfterSale.INSTANCE.listed(history).size());
        // the settlement button's tutorial, shown on each load of the list, lies over it once; one tap takes it away, and
        // the next one (the rows' option button) follows it, taken away by one tap too
        for (int tutorials = 1; tutorials >= 0; tutorials--) {
            assertEquals(1, AfterSale.INSTANCE.overlays(history));
            AfterSale.INSTANCE.touch(AfterSale.INSTANCE.rows(history).get(0));
        }
        assertEquals(0, AfterSale.INSTANCE.overlays(history));
    }

    /**
     * An expired card tapped on the phone for a sale with a note and a tip (seri03) is declined by the host: the status
     * screen shows the decline's code. Its Try again goes back to the amount with its note button and no note, showing
     * 0.00 alone (also once the typed digits are erased), where a new amount is typed and shown alone (the confirmation
     * shows it in each row); a card that declines on its own (AAC) and then one whose only AID no kernel takes each end
     * on the status screen too, with the SDK's decline (7004), nothing sent to the host.
     */
    @Test
    public void aDeclinedTapEndsOnTheStatusScreenWithItsCode() throws Exception {
        Backend.setting("DEBUG_MODE", "true");
        SignInScreensTest.home("seri03", "357913"); // the terminal that offers the tip
        PaymentMainActivity payment = openPaymentScreen();
        describe(payment, "Table 9");
        type(payment, R.id.keypadButton5Id, R.id.keypadButton10Id, R.id.keypadButton10Id);
        click(payment.findViewById(R.id.confirmButtonId));
        tip(payment, R.id.keypadButton5Id);
        Intent status = tap(payment, mastercard("200131", "4203"));
        assertEquals(TransactionStatusActivity.class.getName(), status.getComponent().getClassName());
        assertEquals(TransactionStatusActivity.ActivityType.TransactionStatusActivityTypeError,
                status.getSerializableExtra("Transaction_Status_Activity_Type"));
        assertEquals("130", status.getStringExtra("Transaction_Status_Error_Code"));

        NfcConnectorProvider.Transceiver[] cards = {CardSaleScreensTest::decliningCard, CardSaleScreensTest::unknownAidCard};
        int[][] amounts = {{R.id.keypadButton6Id, R.id.keypadButton5Id, R.id.keypadButton10Id}, {R.id.keypadButton7Id, R.id.keypadButton10Id, R.id.keypadButton10Id}};
        String[] shown = {"6.50", "7.00"};
        for (int i = 0; i < cards.length; i++) {
            tryAgain(payment, status);
            assertTrue(inFront(payment, PaymentEntryFragment.class));
            assertEquals(context.getString(R.string.PAYMENT_SALES_DESCRIPTION_ADD_NOTE), noteButton(payment)); // the last try's note gone
            if (i == 0) { // its screen asked with none
                click(payment.findViewById(R.id.descriptionButtonId));
                assertEquals(context.getString(R.string.PAYMENT_SALES_DESCRIPTION_HINT),
                        shadowOf(payment).getNextStartedActivity().getStringExtra("Payment_Sales_Description"));
            }
            assertEquals(java.util.List.of("0.00"), amountsShown(payment));
            type(payment, R.id.keypadButton5Id, R.id.btnPaymentCustomRight); // 0.05, erased
            assertEquals(java.util.List.of("0.00"), amountsShown(payment));
            type(payment, amounts[i]);
            assertEquals(java.util.List.of(shown[i]), amountsShown(payment));
            click(payment.findViewById(R.id.confirmButtonId));
            assertEquals(shown[i], text(payment, R.id.txtAmount)); // the new amount in each row
            assertEquals(shown[i], text(payment, R.id.txtTotalAmount));
            status = tap(payment, cards[i]);
            assertEquals(TransactionStatusActivity.class.getName(), status.getComponent().getClassName());
            assertEquals("7004", status.getStringExtra("Transaction_Status_Error_Code"));
        }
    }

    /**
     * An empty or zero amount is refused; a sale confirmed with no card reader connected waits at the reader's
     * instruction, whose Cancel in the app bar (and the system back) asks first: No stays, Yes ends it cancelled on
     * the status screen (code 0).
     */
    @Test
    public void anEmptyOrZeroAmountIsRefused() throws Exception {
        logIn();
        PaymentMainActivity payment = openPaymentScreen();
        click(payment.findViewById(R.id.confirmButtonId));
        assertEquals(context.getString(R.string.ALERT_PAYMENT_MISSING_AMOUNT_MSG),
                dialogMessage());

        ShadowDialog.getLatestDialog().dismiss();
        type(payment, R.id.keypadButton10Id, R.id.keypadButton10Id);
        assertEquals("0.00", text(payment, R.id.lbl_default_amount));
        click(payment.findViewById(R.id.confirmButtonId));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(!inFront(payment, PaymentConfirmationFragment.class));

        ShadowDialog.getLatestDialog().dismiss();
        type(payment, R.id.keypadButton5Id);
        click(payment.findViewById(R.id.confirmButtonId));
        click(payment.findViewById(R.id.btnConfirmPayment));
        idleUntil(() -> inFront(payment, PelreFenFragment.class));
        click(payment.findViewById(R.id.cancelButton));
        assertEquals(context.getString(R.string.ALERT_PAYMENT_CANCEL_TRANSACTION_MSG), dialogMessage());
        click(ShadowDialog.getLatestDialog().findViewById(android.R.id.button1)); // No
        assertTrue(inFront(payment, PelreFenFragment.class));
        for (Intent started; (started = shadowOf(payment).getNextStartedActivity()) != null; ) { // the landing's tutorial aside, none
            assertTrue(started.getComponent().getClassName().endsWith("TutorialActivity"));
        }
        payment.onBackPressed(); // the system back asks the same
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(context.getString(R.string.ALERT_PAYMENT_CANCEL_TRANSACTION_MSG), dialogMessage());
        click(ShadowDialog.getLatestDialog().findViewById(android.R.id.button2)); // Yes
        idleUntil(() -> shadowOf(payment).peekNextStartedActivity() != null);
        Intent status = shadowOf(payment).getNextStartedActivity();
        assertEquals(TransactionStatusActivity.class.getName(), status.getComponent().getClassName());
        assertEquals(context.getString(R.string.PAYMENT_TRANSACTION_IS_CANCELLED_TITLE), status.getStringExtra("Transaction_Status_Title"));
        assertEquals("0", status.getStringExtra("Transaction_Status_Error_Code"));
    }

    /** On the terminal that offers the tip (seri03), the confirmation's tip typed on the amount entry (its manual choice), and confirmed. */
    private void tip(PaymentMainActivity payment, int... keys) throws InterruptedException {
        click(payment.findViewById(R.id.btn_enter_tip_amt));
        RecyclerView manual = payment.findViewById(R.id.manualTipRecyclerView);
        click(manual.findViewHolderForAdapterPosition(0).itemView);
        assertEquals(context.getString(R.string.PAYMENT_ENTRY_TIP_AMOUNT), text(payment, R.id.subtitleId));
        type(payment, keys);
        click(payment.findViewById(R.id.confirmButtonId));
    }

    /**
     * On the terminal whose login offers the tip (seri03, parameter 196; shipped TipAmount), a typed tip is added to the
     * total; back from the confirmation, the amount entry has its note button, and the note typed there is kept by the
     * host with the sale; the card tapped for it, above the CVM limit with a CVM list asking a signature, is signed for on the
     * signature screen (titled for a card sale): the sale is stored signed for the amount with its tip, its receipt says
     * signature and follows. The next sale starts with no tip nor note, is charged its own amount and sends no note.
     */
    @Test
    public void tipIsTypedAndAddedToTheTotal() throws Exception {
        Backend.setting("DEBUG_MODE", "true");
        SignInScreensTest.home("seri03", "357913");
        PaymentMainActivity payment = openPaymentScreen();
        type(payment, R.id.keypadButton3Id, R.id.keypadButton10Id, R.id.keypadButton10Id, R.id.keypadButton10Id, R.id.keypadButton10Id);
        click(payment.findViewById(R.id.confirmButtonId));
        tip(payment, R.id.keypadButton1Id, R.id.keypadButton2Id, R.id.keypadButton4Id, R.id.keypadButton10Id);

        click(payment.findViewById(R.id.backButton)); // back from the confirmation: the amount entry with its note button
        assertEquals(context.getString(R.string.PAYMENT_SALES_DESCRIPTION_ADD_NOTE), noteButton(payment));
        assertEquals(java.util.List.of("300.00"), amountsShown(payment));
        describe(payment, "2x kopi O, 1x roti kahwin");
        click(payment.findViewById(R.id.confirmButtonId));
        assertTrue(inFront(payment, PaymentConfirmationFragment.class));
        assertEquals("300.00", text(payment, R.id.txtAmount));
        assertTrue(text(payment, R.id.btn_enter_tip_amt).endsWith("12.40"));
        assertEquals("312.40", text(payment, R.id.txtTotalAmount));

        Intent signature = tap(payment, mastercard("281231", "1E03")); // its CVM rule asking a signature
        assertEquals(PaymentSignatureActivity.class.getName(), signature.getComponent().getClassName());
        assertEquals("312.40", signature.getStringExtra("Signature_Amount")); // the host's amount: the sale's with its tip
        String sale = SessionState.Companion.getInstance().getApplicationResult().getTransactionID();
        assertEquals("01", SessionState.Companion.getInstance().getApplicationResult().getContactlessCVMType()); // the receipt's "CVM signature"
        PaymentSignatureActivity sign = Robolectric.buildActivity(PaymentSignatureActivity.class, signature).setup().get();
        idleUntil(() -> sign.findViewById(R.id.signatureContainer) != null);
        assertEquals("Tap2Pay", ((TextView) sign.findViewById(R.id.titleText)).getText().toString()); // the shipped TITLE_TEXT
        View pad = ((ViewGroup) sign.findViewById(R.id.signatureContainer)).getChildAt(0);
        long time = SystemClock.uptimeMillis();
        pad.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 20f, 40f, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(time, time + 20, MotionEvent.ACTION_MOVE, 80f, 60f, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(time, time + 40, MotionEvent.ACTION_UP, 120f, 30f, 0));
        click(sign.findViewById(R.id.submitButton));
        idleUntil(() -> sign.findViewById(R.id.fabConfirm) != null);
        click(sign.findViewById(R.id.fabConfirm));
        idleUntil(sign::isFinishing);
        assertTrue(server.isSigned(sale));
        assertEquals("2x kopi O, 1x roti kahwin", keptDescription(sale));
        assertEquals(5014, shadowOf(sign).getResultCode()); // confirmed: the receipt screen follows
        shadowOf(payment).receiveResult(signature, shadowOf(sign).getResultCode(), shadowOf(sign).getResultIntent());
        Intent receipt;
        do {
            receipt = shadowOf(payment).getNextStartedActivity(); // the landing that the first start left aside
        } while (receipt != null && receipt.getComponent().getClassName().endsWith("TabBaseManagerActivity"));
        assertEquals(SendReceiptActivity.class.getName(), receipt.getComponent().getClassName());
        assertEquals("312.40", receipt.getStringExtra("Acknowledgement_Amount"));
        noReceiptThenHome(receipt, "312.40");

        PaymentMainActivity next = openPaymentScreen(); // the next sale starts with no tip nor note and is charged its own amount
        assertEquals(context.getString(R.string.PAYMENT_SALES_DESCRIPTION_ADD_NOTE), noteButton(next));
        type(next, R.id.keypadButton4Id, R.id.keypadButton2Id, R.id.keypadButton10Id);
        click(next.findViewById(R.id.confirmButtonId));
        assertEquals(context.getString(R.string.CONFIRMATION_PAYMENT_ENTER_TIP_AMOUNT), text(next, R.id.btn_enter_tip_amt));
        assertEquals("4.20", text(next, R.id.txtTotalAmount));
        receipt = tap(next, TapToPayEngineTest::card);
        assertEquals("4.20", receipt.getStringExtra("Acknowledgement_Amount"));
        assertNull(keptDescription(receipt.getStringExtra("Send_Receipt_Transaction_Id")));
    }

    @Test
    public void descriptionIsTypedOnItsOwnScreenAndKeptWithTheSale() throws Exception {
        logInOnAPhoneThatTakesTaps();
        PaymentMainActivity payment = openPaymentScreen();
        click(payment.findViewById(R.id.descriptionButtonId));
        ShadowActivity.IntentForResult asked = shadowOf(payment).getNextStartedActivityForResult();
        assertEquals(context.getString(R.string.PAYMENT_SALES_DESCRIPTION_HINT),
                asked.intent.getStringExtra("Payment_Sales_Description"));

        SalesDescriptionActivity describe = Robolectric.buildActivity(SalesDescriptionActivity.class, asked.intent).setup().get();
        ((EditText) describe.findViewById(R.id.salesDescriptionEditText)).setText("Table 4, two coffees");
        describe.findViewById(R.id.confirmButton).performClick();
        assertTrue(describe.isFinishing());
        shadowOf(payment).receiveResult(asked.intent, shadowOf(describe).getResultCode(), shadowOf(describe).getResultIntent());

        type(payment, R.id.keypadButton5Id, R.id.keypadButton10Id, R.id.keypadButton10Id);
        click(payment.findViewById(R.id.confirmButtonId));
        assertTrue(inFront(payment, PaymentConfirmationFragment.class));
        assertEquals("Table 4, two coffees", SessionState.Companion.getInstance().getAddress());
    }

    /**
     * The payment screen as the more-options screen opens it for a chosen card mode: the mode kept in
     * the session's payment selection (PaymentCardLevel2Activity.onPaymentModeChosen), then started.
     */
    private PaymentMainActivity openPaymentScreen(SSMobileCoreEnumType.PaymentModeType mode) throws InterruptedException {
        PaymentSelection selection = new PaymentSelection();
        selection.setPaymentMethodType(SSMobileCoreEnumType.PaymentMethodType.PaymentMethodTypeCardPayment);
        selection.setPaymentModeType(mode);
        selection.setReference(mode.getModeId());
        SessionState.Companion.getInstance().setPaymentSession(selection);
        PaymentMainActivity payment = Robolectric.buildActivity(PaymentMainActivity.class,
                new Intent(context, PaymentMainActivity.class)).setup().get();
        idleUntil(() -> false);
        return payment;
    }

    @Test
    public void recurringSaleTakesItsTermsBeforeTheAmountAndShowsThemForConfirmation() throws Exception {
        logIn();
        UserSession.getInstance().setUserTags(new java.util.ArrayList<>(Collections.singletonList("RC-000123")));
        PaymentMainActivity payment = openPaymentScreen(SSMobileCoreEnumType.PaymentModeType.PaymentModeTypeCardRecurringPayment);
        assertTrue(inFront(payment, RecurringEntryFragment.class));
        RecyclerView rows = payment.findViewById(R.id.recurringEntryRows);
        View refId = rows.findViewHolderForAdapterPosition(
                RecurringEntryFragment.RowType.PaymentRecurringEntryFragmentRowTypeRefID.ordinal()).itemView;
        ((CustomClearableEditText) refId.findViewById(R.id.recurringEntryTextField)).setTextAndMoveCursor("INV-2024-07");
        click(payment.findViewById(R.id.recurringEntrySubmit));

        assertTrue(inFront(payment, PaymentEntryFragment.class));
        type(payment, R.id.keypadButton3Id, R.id.keypadButton10Id, R.id.keypadButton10Id, R.id.keypadButton10Id);
        click(payment.findViewById(R.id.confirmButtonId));
        assertEquals("INV-2024-07", text(payment, R.id.txtRecurringReferenceId));
        assertEquals("RC-000123", text(payment, R.id.txtRecurringMid));

        click(payment.findViewById(R.id.btnConfirmPayment));
        assertTrue(inFront(payment, TermsAndConditionsFragment.class)); // the terms are signed before the card
    }

    @Test
    public void instalmentSaleNeedsATermOfAtLeastOneMonth() throws Exception {
        logIn();
        AppFeature.setSupportedFeatures(Collections.singleton(AppFeature.ManualEppTerm));
        PaymentMainActivity payment = openPaymentScreen(SSMobileCoreEnumType.PaymentModeType.PaymentModeTypeCardInstallmentPayment);
        type(payment, R.id.keypadButton1Id, R.id.keypadButton2Id, R.id.keypadButton10Id, R.id.keypadButton10Id, R.id.keypadButton10Id);
        click(payment.findViewById(R.id.confirmButtonId));

        click(payment.findViewById(R.id.btnConfirmPayment));
        assertEquals(context.getString(R.string.ALERT_PAYMENT_EPP_MISSING_TERM_MSG), dialogMessage());
        ((EditText) payment.findViewById(R.id.txtEppTerm)).setText("0");
        click(payment.findViewById(R.id.btnConfirmPayment));
        assertEquals(context.getString(R.string.ALERT_PAYMENT_EPP_MISSING_TERM_ZERO_MSG), dialogMessage());

        ((EditText) payment.findViewById(R.id.txtEppTerm)).setText("12");
        click(payment.findViewById(R.id.btnConfirmPayment));
        assertEquals(12, SessionState.Companion.getInstance().getEppPackage().getEppTierList().get(0).getTerm());
        idleUntil(() -> inFront(payment, PelreFenFragment.class)); // the location is taken in the background
        assertTrue(inFront(payment, PelreFenFragment.class));
    }

    private static void describe(PaymentMainActivity payment, String description) throws InterruptedException {
        noteButton(payment); // a shown one, as a person taps it
        click(payment.findViewById(R.id.descriptionButtonId));
        Intent asked = shadowOf(payment).getNextStartedActivityForResult().intent;
        shadowOf(payment).receiveResult(asked, 5024, new Intent().putExtra("Payment_Sales_Description", description));
        shadowOf(payment).clearNextStartedActivities(); // that screen done with: the next one started follows the card
    }

    @Test
    public void offlineTheDescriptionIsCheckedByTheScriptCore() throws Exception {
        logInOnAPhoneThatTakesTaps();
        UserSession.getInstance().setOfflineMode(true);
        try {
            PaymentMainActivity payment = openPaymentScreen();
            describe(payment, "<b>Table 4</b>");
            type(payment, R.id.keypadButton5Id, R.id.keypadButton10Id, R.id.keypadButton10Id);
            click(payment.findViewById(R.id.confirmButtonId));
            assertTrue(dialogMessage(), dialogMessage().startsWith("The description may not contain"));
            assertTrue(!inFront(payment, PaymentConfirmationFragment.class));

            ShadowDialog.getLatestDialog().dismiss();
            describe(payment, "Table 4");
            click(payment.findViewById(R.id.confirmButtonId));
            assertTrue(inFront(payment, PaymentConfirmationFragment.class));
        } finally {
            UserSession.getInstance().setOfflineMode(false);
        }
    }
}
