package my.com.elnefen.mpos.ui.payment.qr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.Process;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import app.auth2.SessionState;
import app.config2.UserSession;
import app.ui.payment.PaymentFragment;
import com.baiduri.tap2pay.R;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.journeyapps.barcodescanner.BarcodeResult;
import my.com.elnefen.SSMobileMPOSCore.common.SSMobileCoreEnumType.PaymentMethodType;
import my.com.elnefen.SSMobileMPOSCore.common.SSMobileCoreEnumType.PaymentModeType;
import my.com.elnefen.SSMobileUIComponent.barcodescanner.SSBarcodeScannerView;
import my.com.elnefen.SSMobileUIComponent.barcodescanner.SSBarcodeScannerViewZXing;
import my.com.elnefen.mpos.common.Enums;
import my.com.elnefen.mpos.ui.branelia.BraneliaCouponActivity;
import my.com.elnefen.mpos.ui.landing.TabBaseManagerActivity;
import my.com.elnefen.mpos.ui.AfterSale;
import my.com.elnefen.mpos.ui.acknowledgement.PaymentAcknowledgementActivity;
import my.com.elnefen.mpos.ui.login.LoginActivity;
import my.com.elnefen.mpos.ui.login.Screens;
import my.com.elnefen.mpos.ui.login.SignInScreensTest;
import my.com.elnefen.mpos.ui.payment.PaymentCardLevel2Activity;
import my.com.elnefen.mpos.ui.payment.TransactionStatusActivity;
import my.com.elnefen.mpos.ui.qr.QRMainActivity;
import my.com.elnefen.mpos.ui.sendReceipt.QRReceiptActivity;
import my.com.elnefen.mpos.ui.sendReceipt.SendReceiptActivity;
import my.com.elnefen.mpos.ui.transactionHistory.TransactionHistoryDetailActivity;
import stubs.backend.BackendServer;
import testing.Backend;

/**
 * The QR sale screens as the payment tab opens them (QR sale, scan, check status, QR receipt) and the coupon and
 * survey steps, after a PIN log-in, against the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class QrSaleTest {
    private BackendServer server;
    private TabBaseManagerActivity landing;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void start() throws Exception {
        server = Backend.start();
        // a device with mock locations off (the app refuses to take payments otherwise)
        Shadows.shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_MOCK_LOCATION, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA);
    }

    @After
    public void stop() {
        Enums.AppFeature.setSupportedFeatures(Collections.emptyList());
        SessionState.Companion.clearSession();
        UserSession.getInstance().setLoggedIn(false); // the session object outlives the test's application
        server.stop();
    }

    /** The payment tab, which the landing after the log-in shows, with its card page and its QR page (the login's payment methods). */
    private TabBaseManagerActivity paymentTab() throws Exception {
        if (landing == null) landing = (TabBaseManagerActivity) SignInScreensTest.home("seri01", "246810"); // the app's start and log-in
        ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS); // a tap a second
        Screens.forgetStartedScreens(); // the home tab's tutorial, or the last sale's screens
        return landing;
    }

    /** The button with this id on the payment tab's page of this payment method (one page each, from the login). */
    private static View onPage(TabBaseManagerActivity landing, PaymentMethodType method, int id) {
        for (int scrolled = 0; scrolled < 2; scrolled++) {
            List<View> found = new ArrayList<>();
            collect(landing.getWindow().getDecorView(), id, found);
            for (View view : found) {
                Fragment page = FragmentManager.findFragment(view);
                if (page instanceof PaymentFragment && ((PaymentFragment) page).getPaymentMethod().getPaymentMethodType() == method) {
                    return view;
                }
            }
            View pages = found.get(0);
            while (!(pages instanceof ViewPager)) pages = (View) pages.getParent();
            ((ViewPager) pages).setCurrentItem(((ViewPager) pages).getAdapter().getCount() - 1); // swiped to the last page
            ShadowLooper.idleMainLooper();
        }
        throw new AssertionError(method + " has no page");
    }

    private static void collect(View view, int id, List<View> found) {
        if (view.getId() == id) found.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), id, found);
        }
    }

    private View onQrPage(int id) throws Exception {
        return onPage(paymentTab(), PaymentMethodType.PaymentMethodTypeQRPayment, id);
    }

    /** Taps the row of this list that shows this text. */
    private static void tapRow(Activity screen, int list, String text) {
        ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS);
        RecyclerView rows = screen.findViewById(list);
        rows.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 1080, 1920);
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            if (((TextView) row.findViewById(R.id.lbl_row_name)).getText().toString().contains(text)) {
                row.performClick();
                return;
            }
        }
        throw new AssertionError(text + " not offered");
    }

    /** Waits until the app starts this screen (passing the others it starts), and opens it. */
    private static <T extends Activity> T follow(Class<T> screen) {
        for (int i = 0; i < 10; i++) {
            Intent next;
            try {
                next = Screens.nextScreen();
            } catch (AssertionError notYet) {
                continue;
            }
            if (screen.getName().equals(next.getComponent().getClassName())) {
                return Robolectric.buildActivity(screen, next).setup().get();
            }
        }
        throw new AssertionError(screen.getSimpleName() + " not started; last dialog: " + dialogText());
    }

    /** The QR page's pay button: the QR sale screen (MMPQR, a shipped feature). */
    private MMPQRPaymentActivity qrSaleScreen() throws Exception {
        onQrPage(R.id.payButton).performClick();
        return follow(MMPQRPaymentActivity.class);
    }

    /** The QR page's other QR types, this one picked: its sale screen. */
    private MMPQRPaymentActivity qrSaleScreen(String qrType) throws Exception {
        onQrPage(R.id.moreOptionButton).performClick();
        tapRow(follow(PaymentCardLevel3Activity.class), R.id.qr_payment_recyclerview, qrType);
        return follow(MMPQRPaymentActivity.class);
    }

    interface Condition {
        boolean holds();
    }

    /** Runs the main looper until the condition holds (the service calls answer on background threads). */
    static void waitFor(Condition condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.holds(); i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue("not reached; last dialog: " + dialogText(), condition.holds());
    }

    /** The message of the dialog shown last, if any. */
    static CharSequence dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        View message = dialog == null ? null : dialog.findViewById(android.R.id.message);
        return message instanceof TextView ? ((TextView) message).getText() : null;
    }

    /** Types the amount on the entry keypad (digits in cents) and confirms it. */
    public static void enter(Activity screen, String cents) {
        for (char digit : cents.toCharArray()) {
            int id = digit == '0' ? R.id.keypadButton10Id
                    : screen.getResources().getIdentifier("keypadButton" + digit + "Id", "id", screen.getPackageName());
            screen.findViewById(id).performClick();
        }
        screen.findViewById(R.id.confirmButtonId).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Confirms the payment on the confirmation screen. */
    static void confirm(Activity screen) {
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); // a second on screen: its button takes one tap a second
        screen.findViewById(R.id.btnConfirmPayment).performClick();
        ShadowLooper.idleMainLooper();
    }

    static void enterAndConfirm(Activity screen, String cents) {
        enter(screen, cents);
        confirm(screen);
    }

    /** Lets the screen's status polls run (every few seconds) until it starts the next screen. */
    static void waitForPolls(Activity screen) throws InterruptedException {
        for (int i = 0; i < 10 && Shadows.shadowOf(screen).peekNextStartedActivity() == null; i++) {
            ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
            Thread.sleep(300); // the poll's answer comes on the main looper
            ShadowLooper.idleMainLooper();
        }
        assertNotNull(Shadows.shadowOf(screen).peekNextStartedActivity());
    }

    /**
     * The text of the QR code an image view shows. The view holds the code alone, so it is read as a pure code: ZXing's
     * finder search misses about one random code in 250 of these, which made the tests fail by chance.
     */
    static String scan(View view) throws Exception {
        Bitmap bitmap = ((BitmapDrawable) ((ImageView) view).getDrawable()).getBitmap();
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels))),
                Collections.singletonMap(DecodeHintType.PURE_BARCODE, Boolean.TRUE)).getText();
    }

    @Test
    public void mmpQrIsPolledUntilTheWalletPaysThenItsReceiptLinkIsShownAsQr() throws Exception {
        MMPQRPaymentActivity screen = qrSaleScreen();
        enterAndConfirm(screen, "800");
        String shown = shownCode(screen);

        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS); // a poll while the customer has not paid: still waiting
        Thread.sleep(500);
        ShadowLooper.idleMainLooper();
        assertNull(Shadows.shadowOf(screen).peekNextStartedActivity());

        assertTrue(server.payQr(shown));
        waitForPolls(screen);
        Intent next = Shadows.shadowOf(screen).getNextStartedActivity();
        assertEquals(SendReceiptActivity.class.getName(), next.getComponent().getClassName());
        assertNotNull(next.getStringExtra("Acknowledgement_QR_Id"));

        SendReceiptActivity send = Robolectric.buildActivity(SendReceiptActivity.class, next).setup().get();
        assertTrue(send.findViewById(R.id.send_receipt_btn_qr).isShown()); // the receipt's link came with the sale
        send.findViewById(R.id.send_receipt_btn_qr).performClick();
        QRReceiptActivity receipt = follow(QRReceiptActivity.class);
        String link = scan(receipt.findViewById(R.id.img_view_qr_receipt)); // read by the customer's phone
        assertTrue(link, link.startsWith("http://127.0.0.1/receipt/"));
        receipt.findViewById(R.id.btn_qr_confirmation).performClick();
        assertEquals(5045, Shadows.shadowOf(receipt).getResultCode());
        assertTrue(Shadows.shadowOf(receipt).getResultIntent().getBooleanExtra("QR_Receipt_Is_Success", false));

        mailReceipt(send, "qr@shop.test"); // and by e-mail (seri01 is restricted: the coupon server is told first)
    }

    /** Sends the receipt screen's receipt by e-mail: what the server mailed, once the app has handled its answer. */
    private String mailReceipt(SendReceiptActivity send, String email) throws InterruptedException {
        Screens.type(send, R.id.send_receipt_til_email, email);
        AfterSale.INSTANCE.click(send.findViewById(R.id.send_receipt_btn_send));
        waitFor(() -> !server.getOutbox(email).isEmpty() && Shadows.shadowOf(send).peekNextStartedActivity() != null);
        return server.getOutbox(email).get(0);
    }

    @Test
    public void onceTheCodeRunsOutCheckStatusAsksForThePayment() throws Exception {
        MMPQRPaymentActivity screen = qrSaleScreen();
        enterAndConfirm(screen, "800");
        String shown = shownCode(screen);
        ShadowLooper.idleMainLooper(61, TimeUnit.SECONDS); // the code's minute on screen runs out, a poll on the way
        Thread.sleep(500);
        ShadowLooper.idleMainLooper();
        View checkStatus = screen.findViewById(R.id.btn_done);
        assertTrue(checkStatus.isShown());

        assertTrue(server.payQr(shown)); // the customer paid as it ran out: no poll asks any more
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        Thread.sleep(500);
        ShadowLooper.idleMainLooper();
        assertNull(Shadows.shadowOf(screen).peekNextStartedActivity());
        checkStatus.performClick();
        waitFor(() -> Shadows.shadowOf(screen).peekNextStartedActivity() != null);
        assertEquals(SendReceiptActivity.class.getName(),
                Shadows.shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void cancelledQrIsNoLongerPolledAndTheNextSaleShowsItsOwnCode() throws Exception {
        MMPQRPaymentActivity screen = qrSaleScreen();
        enterAndConfirm(screen, "800");
        String shown = shownCode(screen);

        screen.onBackPressed();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); // "Yes", cancel the transaction
        ShadowLooper.idleMainLooper();
        assertNotNull(screen.findViewById(R.id.confirmButtonId)); // back on the amount entry

        assertTrue(server.payQr(shown)); // the app tells the server nothing of the cancel: the code stays payable
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        Thread.sleep(500);
        ShadowLooper.idleMainLooper();
        assertNull(Shadows.shadowOf(screen).getNextStartedActivity());

        enterAndConfirm(screen, "950"); // the next sale: its own code
        waitFor(() -> !scanQuietly(screen).isEmpty() && !scanQuietly(screen).equals(shown));
        assertTrue(server.payQr(scanQuietly(screen)));
        waitForPolls(screen);
        assertEquals(SendReceiptActivity.class.getName(),
                Shadows.shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    /** The code the screen shows, once it is drawn (not only its view). */
    private static String shownCode(Activity screen) throws InterruptedException {
        waitFor(() -> !scanQuietly(screen).isEmpty());
        return scanQuietly(screen);
    }

    private static String scanQuietly(Activity screen) {
        try {
            return scan(screen.findViewById(R.id.qr_imageview));
        } catch (Exception e) {
            return "";
        }
    }

    @Test
    public void customerWalletCodeIsScannedOnceItsReceiptMailedThenRefused() throws Exception {
        MMPQRPaymentActivity screen = qrSaleScreen("GrabPay"); // taken by scanning the customer's code
        enterAndConfirm(screen, "800");
        waitFor(() -> screen.findViewById(R.id.barcodeZXing) != null);
        cameraSees(screen, "WALLET-7731");
        waitFor(() -> Shadows.shadowOf(screen).peekNextStartedActivity() != null);
        Intent receipt = Shadows.shadowOf(screen).getNextStartedActivity();
        assertEquals(SendReceiptActivity.class.getName(), receipt.getComponent().getClassName());
        String mailed = mailReceipt(Robolectric.buildActivity(SendReceiptActivity.class, receipt).setup().get(), "scan@shop.test");
        assertTrue(mailed, mailed.contains(" 8.00 "));

        MMPQRPaymentActivity again = qrSaleScreen("GrabPay");
        enterAndConfirm(again, "800");
        waitFor(() -> again.findViewById(R.id.barcodeZXing) != null);
        cameraSees(again, "WALLET-7731");
        waitFor(() -> Shadows.shadowOf(again).peekNextStartedActivity() != null);
        Intent refused = Shadows.shadowOf(again).getNextStartedActivity();
        assertEquals(TransactionStatusActivity.class.getName(), refused.getComponent().getClassName());
        assertEquals("This QR code has been used.", refused.getStringExtra("Transaction_Status_Error_Message"));
    }

    @Test
    public void couponScannedOnTheQrSaleIsValidatedAndItsDiscountShown() throws Exception {
        MMPQRPaymentActivity screen = qrSaleScreen();
        enter(screen, "2500");
        screen.findViewById(R.id.btnScanCoupon).performClick();
        ShadowLooper.idleMainLooper();
        couponCameraSees(screen, "hemat5");
        waitFor(() -> screen.findViewById(R.id.txtCouponDiscountAmount) != null
                && screen.findViewById(R.id.txtCouponDiscountAmount).isShown());
        assertTrue(((TextView) screen.findViewById(R.id.txtCouponDiscountAmount)).getText().toString().contains("5.00"));

        confirm(screen); // the QR of the amount less the discount, then the survey before the receipt
        waitFor(() -> scanQuietly(screen).contains("|2000|"));
        assertTrue(server.payQr(scanQuietly(screen)));
        for (int i = 0; i < 10 && (screen.findViewById(R.id.surveyQuestionText) == null || !screen.findViewById(R.id.surveyQuestionText).isShown()); i++) {
            ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
            Thread.sleep(300);
            ShadowLooper.idleMainLooper();
        }
        assertEquals("How was your visit today?", ((TextView) screen.findViewById(R.id.surveyQuestionText)).getText().toString());
        assertNull(Shadows.shadowOf(screen).peekNextStartedActivity());
        screen.findViewById(R.id.ratingFiveButton).performClick();
        assertEquals("5", SessionState.Companion.getInstance().getBraneliaCoupon().getAnswer());
        Intent next = Shadows.shadowOf(screen).getNextStartedActivity();
        assertEquals(SendReceiptActivity.class.getName(), next.getComponent().getClassName());

        SendReceiptActivity send = Robolectric.buildActivity(SendReceiptActivity.class, next).setup().get();
        AfterSale.INSTANCE.click(send.findViewById(R.id.send_receipt_btn_cancel)); // Skip receipt: the coupon is used, with the survey's answer
        waitFor(() -> Shadows.shadowOf(send).peekNextStartedActivity() != null);
        assertTrue(server.getUploads("COUPON_UPDATE").get(0).contains("\"answer\":\"5\""));
        PaymentAcknowledgementActivity done = Robolectric.buildActivity(PaymentAcknowledgementActivity.class,
                Shadows.shadowOf(send).getNextStartedActivity()).setup().get();
        List<String> shown = AfterSale.INSTANCE.texts(done.getWindow().getDecorView());
        assertTrue(shown.toString(), Collections.indexOfSubList(shown, List.of("Discount", "BND", "5.00")) >= 0
                && Collections.indexOfSubList(shown, List.of("Final amount", "BND", "20.00")) >= 0);
        assertEquals(shown.toString(), 1, Collections.frequency(shown, "Back to home"));

        MMPQRPaymentActivity again = qrSaleScreen(); // the same coupon on the next sale
        enter(again, "2500");
        again.findViewById(R.id.btnScanCoupon).performClick();
        ShadowLooper.idleMainLooper();
        couponCameraSees(again, "hemat5");
        waitFor(() -> dialogText() != null && dialogText().toString().contains("has been used"));
    }

    @Test
    public void couponRefusedByTheServerFallsBackToThePlainQrSale() throws Exception {
        MMPQRPaymentActivity screen = qrSaleScreen();
        enter(screen, "1800"); // 18.00 (in cents), below the coupon's minimum of 20.00
        screen.findViewById(R.id.btnScanCoupon).performClick();
        ShadowLooper.idleMainLooper();
        couponCameraSees(screen, "HEMAT5");
        waitFor(() -> dialogText() != null && dialogText().toString().contains("minimum"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(PaymentModeType.PaymentModeTypeQROneTimePayment,
                SessionState.Companion.getInstance().getPaymentSession().getPaymentModeType());
        assertTrue(screen.findViewById(R.id.btnConfirmPayment).isShown());

        screen.findViewById(R.id.btnScanCoupon).performClick(); // scanned again: validated again, not dropped
        ShadowLooper.idleMainLooper();
        couponCameraSees(screen, "HEMAT5");
        waitFor(() -> ShadowDialog.getLatestDialog().isShowing() && dialogText().toString().contains("minimum"));
    }

    @Test
    public void cashCouponOfTheAmountTypedIsSentToThePhoneTyped() throws Exception {
        onPage(paymentTab(), PaymentMethodType.PaymentMethodTypeBraneliaPayment, R.id.moreOptionButton).performClick();
        tapRow(follow(PaymentCardLevel2Activity.class), R.id.payment_recyclerview, "Cash Coupon");
        BraneliaCouponActivity coupon = follow(BraneliaCouponActivity.class);
        ((EditText) coupon.findViewById(R.id.amountEditText)).setText("1500");
        Screens.type(coupon, R.id.tilCashCoupon, "712345678");
        assertTrue(coupon.findViewById(R.id.btnCashCoupon).isEnabled());

        coupon.findViewById(R.id.btnCashCoupon).performClick();
        waitFor(() -> coupon.getSupportFragmentManager().findFragmentByTag("BraneliaDialogFragment") != null);
        assertTrue(server.getOutbox("0712345678").get(0).startsWith("coupon=CASH"));
    }

    /** The QR page's more options, Refund, then the admin PIN: the QR refund screen (gadong02's). */
    private QRMainActivity qrRefundScreen() throws Exception {
        onQrPage(R.id.moreOptionButton).performClick();
        PaymentCardLevel2Activity options = follow(PaymentCardLevel2Activity.class);
        tapRow(options, R.id.payment_recyclerviewQR, "Refund");
        Intent adminPin = Screens.nextScreen();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, adminPin).setup().get();
        Screens.type(login, R.id.txtLoginUserId, "gadong02");
        Screens.type(login, R.id.txtLoginUserPin, "975310");
        Screens.tap(login, R.id.btnLogin);
        waitFor(login::isFinishing);
        Shadows.shadowOf(options).receiveResult(adminPin, Shadows.shadowOf(login).getResultCode(), null);
        return follow(QRMainActivity.class);
    }

    /** The sale of this QR ID found on the refund screen (typed as the sale's screen showed it), its detail's Refund, and this amount typed in place of the one shown (none: that one). */
    private static void refundAmount(QRMainActivity refund, String qrId, String cents) throws Exception {
        Screens.tap(refund, R.id.btnEnterQr);
        Screens.idle();
        Screens.type(refund, R.id.txt_trace_number, qrId);
        Screens.tap(refund, R.id.submitButton);
        TransactionHistoryDetailActivity detail = follow(TransactionHistoryDetailActivity.class);
        assertTrue(detail.findViewById(R.id.refundButton).isShown());
        AfterSale.INSTANCE.click(detail.findViewById(R.id.refundButton));
        assertEquals(5019, Shadows.shadowOf(detail).getResultCode()); // back to the QR refund screen for the amount
        Shadows.shadowOf(refund).receiveResult(detail.getIntent(), 5019, null);
        Screens.idle();
        for (int i = 0; i < 4 && !cents.isEmpty(); i++) Screens.tap(refund, R.id.btnPaymentCustomRight); // the amount shown erased first
        enter(refund, cents);
    }

    /** The refund confirmed: the receipt screen of the refund (106), not pending. */
    private static Intent confirmRefund(QRMainActivity refund) throws Exception {
        waitFor(() -> refund.getSupportFragmentManager().findFragmentByTag("ConfirmationFragment") != null);
        refund.getSupportFragmentManager().findFragmentByTag("ConfirmationFragment").requireView().findViewById(R.id.btnSecondary).performClick();
        Intent done = Screens.nextScreen();
        assertEquals(SendReceiptActivity.class.getName(), done.getComponent().getClassName());
        return done;
    }

    /** Without MMPQR (a build that leaves it off): the plain QR screen's sale, refunded in part from the QR page's Refund (login parameter 179) after the admin PIN, unsettled, its refund's receipt mailed (from its receipt screen, then its acknowledgement's Send receipt), then the rest; an amount past the rest is refused. */
    @Test
    public void plainQrSaleIsRefundedInPartThenTheRestFromTheQrPageAfterTheAdminPin() throws Exception {
        String shipped = Backend.setting("SUPPORTED_FEATURES");
        Backend.setting("SUPPORTED_FEATURES", shipped.replace(",MMPQR", ""));
        try {
            landing = (TabBaseManagerActivity) SignInScreensTest.home("gadong02", "975310");
            onQrPage(R.id.payButton).performClick();
            QRPaymentActivity sale = follow(QRPaymentActivity.class);
            enterAndConfirm(sale, "2000");
            String code = shownCode(sale);
            String qrId = ((TextView) sale.findViewById(R.id.qr_id_text)).getText().toString();
            assertTrue(server.payQr(code));
            waitForPolls(sale);
            assertEquals(SendReceiptActivity.class.getName(), Shadows.shadowOf(sale).getNextStartedActivity().getComponent().getClassName());

            QRMainActivity part = qrRefundScreen();
            refundAmount(part, qrId, "750");
            Intent done = confirmRefund(part);
            assertEquals("7.50", done.getStringExtra("Acknowledgement_Amount"));
            String mailed = mailReceipt(Robolectric.buildActivity(SendReceiptActivity.class, done).setup().get(), "refund@shop.test");
            assertTrue(mailed, mailed.contains(" 7.50 "));
            View sendAgain = follow(PaymentAcknowledgementActivity.class).getSendReceiptButton();
            assertTrue(sendAgain.isShown());
            AfterSale.INSTANCE.click(sendAgain);
            assertEquals(mailed, mailReceipt(follow(SendReceiptActivity.class), "again@shop.test")); // and again from its acknowledgement

            QRMainActivity rest = qrRefundScreen();
            refundAmount(rest, qrId, ""); // the rest, as the entry shows it
            assertEquals("12.50", confirmRefund(rest).getStringExtra("Acknowledgement_Amount"));

            refundAmount(qrRefundScreen(), qrId, "500"); // nothing is left to refund
            waitFor(() -> "The refund amount cannot be more than BND 0.00.".equals(String.valueOf(dialogText())));
        } finally {
            Backend.setting("SUPPORTED_FEATURES", shipped);
        }
    }

    /** The coupon scanner's camera reads a coupon's QR code. */
    private static void couponCameraSees(Activity screen, String code) {
        ((SSBarcodeScannerView) screen.findViewById(R.id.scannerView)).onBarcodeScanned(
                new Barcode(code, Barcode.FORMAT_QR_CODE, null));
        ShadowLooper.idleMainLooper();
    }

    /** The scanner's camera decodes a customer's wallet QR code. */
    private static void cameraSees(Activity screen, String code) {
        ((SSBarcodeScannerViewZXing) screen.findViewById(R.id.barcodeZXing)).barcodeResult(new BarcodeResult(
                new Result(code, null, new ResultPoint[0], BarcodeFormat.QR_CODE), null));
        ShadowLooper.idleMainLooper();
    }
}
