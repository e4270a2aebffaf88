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
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import app.auth2.AuthService;
import app.payment2.OnBoardPaymentController;
import app.setup.AppInitializer;
import app.reader.nfc.TapToPayEngineTest;
import nfc.NfcConnectorProvider;
import app.auth2.ServiceErrorHandler;
import app.auth2.SessionState;
import app.config2.UserSession;
import app.navigation.ViewControlManager;
import app.payment.PaymentConfirmationFragment;
import app.payment.PaymentEntryFragment;
import app.payment.RecurringEntryFragment;
import app.payment.TermsAndConditionsFragment;
import app.setup.PaymentSelection;
import my.com.elnefen.SSMobileMPOSCore.common.SSMobileCoreEnumType;
import my.com.elnefen.SSMobileUIComponent.widget.editText.CustomClearableEditText;
import app.pelrefen.PelreFenFragment;
import com.baiduri.tap2pay.R;
import error.ReaderException;
import my.com.elnefen.SSMobileMPOSCore.common.SSMobileCoreEnumType.ServiceType;
import my.com.elnefen.mpos.common.Enums.AppFeature;
import cardreader.BaseDeviceManager;
import my.com.elnefen.mpos.SSMPOSApp;
import my.com.elnefen.mpos.common.internal.BackgroundHandlerService;
import my.com.elnefen.mpos.model.vo.LoginVO;
import my.com.elnefen.mpos.ui.landing.TabBaseManagerActivity;
import stubs.backend.BackendServer;
import testing.Backend;

/**
 * A card sale from the payment tab, as the merchant makes it: the amount typed on the keypad, its
 * confirmation (with a tip, or a description typed on its own screen), then the card. Against the
 * backend stand-in, after a PIN log-in, for a merchant whose phone takes cards by tap (its login's
 * tap-to-pay flag) and takes no mock locations.
 */
@RunWith(RobolectricTestRunner.class)
public class CardSaleScreensTest {
    private BackendServer server;
    private final Application context = RuntimeEnvironment.getApplication();
    private final Object[] answer = new Object[1];

    @Before
    public void start() throws Exception {
        server = Backend.start();
        shadowOf(context).setComponentNameAndServiceForBindService(
                new ComponentName(context, BackgroundHandlerService.class), new Binder());
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf((AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_MOCK_LOCATION, Process.myUid(), context.getPackageName(), AppOpsManager.MODE_ERRORED);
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
        UserSession.getInstance().setFastTapSupported(true);
        SSMPOSApp.Companion.updateTapToPayEnabled(false); // no card reader nor tap yet: the card's screen asks for it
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

    /** The payment tab's card page, its pay button tapped: the payment screen it starts. */
    private PaymentMainActivity openPaymentScreen() throws InterruptedException {
        Intent tab = new Intent(context, TabBaseManagerActivity.class)
                .putExtra("MPOS_App_Tab_Type", ViewControlManager.TabType.SSMPOSTabTypePayment);
        TabBaseManagerActivity landing = Robolectric.buildActivity(TabBaseManagerActivity.class, tab).setup().get();
        click(landing.findViewById(R.id.payButton));
        Intent next;
        do {
            next = shadowOf(landing).getNextStartedActivity(); // the tutorial comes first on a first start
        } while (next != null && !PaymentMainActivity.class.getName().equals(next.getComponent().getClassName()));
        assertNotNull(next);
        PaymentMainActivity payment = Robolectric.buildActivity(PaymentMainActivity.class, next).setup().get();
        idleUntil(() -> false);
        return payment;
    }

    private static void type(PaymentMainActivity payment, int... keys) {
        for (int key : keys) {
            payment.findViewById(key).performClick();
        }
    }

    private static String text(PaymentMainActivity payment, int id) {
        return ((TextView) payment.findViewById(id)).getText().toString();
    }

    private static String dialogMessage() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    private static boolean inFront(PaymentMainActivity payment, Class<?> screen) {
        return payment.getSupportFragmentManager().getFragments().stream()
                .anyMatch(f -> screen.isInstance(f) && f.isVisible());
    }

    @Test
    public void cardSaleGoesFromTheTypedAmountToTheCard() throws Exception {
        PaymentMainActivity payment = openPaymentScreen();
        type(payment, R.id.keypadButton1Id, R.id.keypadButton2Id, R.id.keypadButton5Id, R.id.keypadButton10Id);
        assertEquals("12.50", text(payment, R.id.lbl_entry_amount));

        click(payment.findViewById(R.id.confirmButtonId));
        assertTrue(inFront(payment, PaymentConfirmationFragment.class));
        assertEquals("12.50", text(payment, R.id.txtAmount));

        click(payment.findViewById(R.id.btnConfirmPayment));
        // the location is taken, then the card's screen asks for the card (no reader is connected)
        idleUntil(() -> inFront(payment, PelreFenFragment.class)); // the location is taken in the background
        assertTrue(inFront(payment, PelreFenFragment.class));
        assertEquals("1250", SessionState.Companion.getInstance().getMobileNumber());
    }

    /**
     * With tap to pay, the phone's NFC reader asks for the card once the location is taken; the card
     * tapped is read by the SDK, its data sent to the host, whose answer finishes the tap, and the
     * sale's result is shown.
     */
    @Test
    public void cardTappedOnThePhoneIsApprovedAndItsResultShown() throws Exception {
        // Backend.start() gives each test a new device manager: the payment controller listens to this one.
        BaseDeviceManager.getInstance().setCallback(OnBoardPaymentController.getInstance());
        AppInitializer.INSTANCE.setupServices(context); // as the launcher does: the SDK's NFC reader is registered
        PaymentMainActivity payment = openPaymentScreen();
        type(payment, R.id.keypadButton1Id, R.id.keypadButton2Id, R.id.keypadButton5Id, R.id.keypadButton10Id);
        click(payment.findViewById(R.id.confirmButtonId));
        click(payment.findViewById(R.id.btnConfirmPayment));
        NfcConnectorProvider.attach(TapToPayEngineTest::card);

        Intent[] result = new Intent[1];
        for (int i = 0; i < 4 && result[0] == null; i++) { // the card's read and the host's two answers take a while
            idleUntil(() -> (result[0] = shadowOf(payment).getNextStartedActivity()) != null && result[0].getComponent() != null
                    && result[0].getComponent().getClassName().equals(TransactionStatusActivity.class.getName()));
        }
        assertNotNull(result[0]);
        assertEquals(TransactionStatusActivity.ActivityType.TransactionStatusActivityTypeSuccess,
                result[0].getSerializableExtra("Transaction_Status_Activity_Type"));
        assertEquals("541333******0434", result[0].getStringExtra("Transaction_Status_Card_No"));
        assertEquals("1250", result[0].getStringExtra("Transaction_Status_Amount"));
    }

    @Test
    public void anEmptyOrZeroAmountIsRefused() throws Exception {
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
    }

    @Test
    public void tipIsTypedAndAddedToTheTotal() throws Exception {
        AppFeature.setSupportedFeatures(Collections.singleton(AppFeature.TipAmount));
        UserSession.getInstance().setDebugPrint(true); // the merchant's setting that offers a typed tip
        PaymentMainActivity payment = openPaymentScreen();
        type(payment, R.id.keypadButton1Id, R.id.keypadButton10Id, R.id.keypadButton10Id, R.id.keypadButton10Id);
        click(payment.findViewById(R.id.confirmButtonId));

        click(payment.findViewById(R.id.btn_enter_tip_amt));
        RecyclerView manual = payment.findViewById(R.id.manualTipRecyclerView);
        click(manual.findViewHolderForAdapterPosition(0).itemView);
        assertEquals(context.getString(R.string.PAYMENT_ENTRY_TIP_AMOUNT), text(payment, R.id.subtitleId));
        type(payment, R.id.keypadButton1Id, R.id.keypadButton5Id, R.id.keypadButton10Id);
        click(payment.findViewById(R.id.confirmButtonId));

        assertTrue(inFront(payment, PaymentConfirmationFragment.class));
        assertEquals("10.00", text(payment, R.id.txtAmount));
        assertTrue(text(payment, R.id.btn_enter_tip_amt).endsWith("1.50"));
        assertEquals("11.50", text(payment, R.id.txtTotalAmount));
    }

    @Test
    public void descriptionIsTypedOnItsOwnScreenAndKeptWithTheSale() throws Exception {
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
        click(payment.findViewById(R.id.descriptionButtonId));
        Intent asked = shadowOf(payment).getNextStartedActivityForResult().intent;
        shadowOf(payment).receiveResult(asked, 5024, new Intent().putExtra("Payment_Sales_Description", description));
    }

    @Test
    public void offlineTheDescriptionIsCheckedByTheScriptCore() throws Exception {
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
