/*
 * Starts the payment jobs the way the payment screens do: QrPaymentManager's QR sale, inquiry and
 * scan, and AfterSale's card sales. Each test runs against a BackendServer, after a PIN log-in
 * made through ServiceInvoker in start. Two response objects, callback for ServiceInvoker calls
 * and listener for the managers, write into the same one-slot answer array. answer() waits for the
 * slot, empties it and turns a ReaderException into an AssertionError. Each call's answer must
 * therefore be read before the next call is made.
 */
package app.auth2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;


import app.service.ServiceCallback;
import app.service.ServiceInvoker;
import error.ReaderException;
import my.com.elnefen.SSMobileMPOSCore.common.SSMobileCoreEnumType.ServiceType;
import my.com.elnefen.SSMobileMPOSCore.service.dao.modelDAO.LoginModelDAO;
import my.com.elnefen.SSMobileMPOSCore.service.dao.payment.ConfirmPaymentDAO;
import my.com.elnefen.mpos.model.vo.PaymentVO;
import my.com.elnefen.mpos.model.vo.QRInquiryVO;
import my.com.elnefen.mpos.model.vo.QRScanVO;
import my.com.elnefen.mpos.model.vo.QRStartVO;
import mpos.model.SessionManager;
import my.com.elnefen.mpos.ui.AfterSale;
import stubs.backend.BackendServer;
import testing.Backend;

/** The payment jobs as the payment screens start them, against the backend stand-in, after a PIN log-in. */
@RunWith(RobolectricTestRunner.class)
public class PaymentJobsTest {
    private BackendServer server;
    /**
     * A one-element array, so both anonymous classes can write it.
     */
    private final Object[] answer = new Object[1];
    private final Application app = RuntimeEnvironment.getApplication();
    private final ServiceCallback callback = new ServiceCallback() {
        @Override
        public void onSuccess(ServiceType type, Object response) {
            answer[0] = response;
        }

        @Override
        public void onError(ServiceType type, ReaderException error) {
            answer[0] = error;
        }
    };

    @Before
    public void start() throws Exception {
        server = Backend.start();
        LoginModelDAO login = new LoginModelDAO();
        login.setUserID("seri01");
        login.setUserPIN("246810");
        ServiceInvoker.invoke(app, ServiceType.ServiceTypeLogin, login, callback);
        // Beyond checking the log-in, this read empties the slot before the test's own calls.
        assertTrue(answer() instanceof LoginModelDAO);
    }

    @After
    public void stop() {
        server.stop();
    }

    private Object answer() throws InterruptedException {
        // Up to 200 rounds of idling the main looper and sleeping 50 ms. Unlike the Kotlin helper,
        // it returns null rather than failing when nothing arrives.
        for (int i = 0; i < 200 && answer[0] == null; i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        Object result = answer[0];
        // Cleared on every read, so a later call cannot be answered with an earlier call's result.
        answer[0] = null;
        if (result instanceof ReaderException) {
            ReaderException error = (ReaderException) result;
            // The message carries the primary info, message and description, so a test can search
            // it for the host's reason, as the last test does.
            throw new AssertionError(error.getPrimaryInfo() + " " + error.getMessage() + " " + error.getDescription());
        }
        return result;
    }

    /**
     * The QR managers report through ServiceErrorHandler.ServiceListener rather than
     * ServiceCallback, so they need this second adapter over the same slot.
     */
    private final ServiceErrorHandler.ServiceListener listener = new ServiceErrorHandler.ServiceListener() {
        @Override
        public void onServiceResult(ServiceType serviceType, Object result) {
            answer[0] = result;
        }

        @Override
        public void onServiceError(ServiceType serviceType, ReaderException error) {
            answer[0] = error;
        }
    };

    @Test
    public void qrSaleIsShownThenPaidByTheWallet() throws Exception {
        QRStartVO sale = new QRStartVO();
        sale.setAmount("12.50");
        sale.setPaymentModeId("1");
        QrPaymentManager.Companion.getInstance().sendQRStart(app, sale, listener);
        QRStartVO shown = (QRStartVO) answer();
        // The barcode data must hold the amount text exactly as it was sent.
        assertTrue(shown.getBarcodeData(), shown.getBarcodeData().contains("12.50"));

        // The server marks the shown QR as paid, as a wallet would. The inquiry that follows finds
        // it by QR ID and transaction request ID.
        assertTrue(server.payQr(shown.getBarcodeData()));
        QRInquiryVO inquiry = new QRInquiryVO();
        inquiry.setQrId(shown.getQrId());
        // The start's request ID is turned into a string, because the inquiry's setter takes one.
        inquiry.setTransactionRequestID(String.valueOf(shown.getTransactionRequestID()));
        QrPaymentManager.Companion.getInstance().sendQRInquiry(app, inquiry, listener);
        QRInquiryVO paid = (QRInquiryVO) answer();
        assertEquals(100, paid.getApproval().getStatus().getCode());
    }

    @Test
    public void customerWalletCodeIsScannedOnce() throws Exception {
        QRScanVO scan = new QRScanVO();
        scan.setAmount("8.00");
        scan.setBarcodeData("WALLET-0001");
        QrPaymentManager.Companion.getInstance().sendQRScan(app, scan, listener);
        // A scanned customer code is paid in this single call, with no inquiry step.
        QRScanVO paid = (QRScanVO) answer();
        assertNotNull(paid.getTransactionID());
        assertEquals(100, paid.getApproval().getStatus().getCode());
    }

    /**
     * The confirmation rule: a sale approved but never confirmed awaits reversal; before the next sale the client
     * uploads it as failed, the host reverses it (it can no longer be confirmed) and the next sale goes on.
     */
    @Test
    public void anUnconfirmedSaleIsReversedBeforeTheNextSale() throws Exception {
        AfterSale.INSTANCE.login(false); // the app's log-in, which keeps the user the pending sale is reported for
        // An unconfirmed sale leaves its transaction request ID in SessionManager as the one
        // awaiting reversal.
        PaymentVO first = AfterSale.INSTANCE.sale("1000", false);
        String firstRequestID = first.getApplicationResultVO().getTransactionRequestID();
        assertEquals(firstRequestID, SessionManager.getInstance().getSalesReversalTrxId());

        // Confirmed this time. Making this sale is what clears the earlier pending one.
        PaymentVO next = AfterSale.INSTANCE.sale("500", true);
        assertEquals("500", next.getApplicationResultVO().getAmountAuthorized()); // in cents, as sent
        String pending = SessionManager.getInstance().getSalesReversalTrxId();
        assertTrue(pending, pending == null || pending.isEmpty()); // the next sale was confirmed

        ConfirmPaymentDAO confirm = new ConfirmPaymentDAO();
        confirm.setTransactionRequestID(firstRequestID);
        // A late confirmation of the reversed sale must be refused. If it is accepted, the
        // IllegalStateException escapes the AssertionError catch and fails the test.
        ServiceInvoker.invoke(app, ServiceType.ServiceTypeConfirmPayment, confirm, callback);
        try {
            answer();
            throw new IllegalStateException("a reversed sale was confirmed");
        } catch (AssertionError refused) {
            assertTrue(refused.getMessage(), refused.getMessage().contains("reversed"));
        }
    }
}
