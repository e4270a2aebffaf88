/*
 * Drives the transaction services of a BackendServer through one ServiceEngine; all requests go to
 * the single /stl endpoint and are told apart by service name. start exchanges keys, logs in, and
 * runs LOGIN_LEVEL_2 to get the tokenL2 that voids, refunds, settlements and QR cancels need. call
 * threads the session key: each request carries the key of the previous answer, so calls must run
 * in sequence after start. Amounts go out in cents and totals come back as decimal strings, so
 * sales of 1000 and 250 total 12.50. Business failures come back as an error code inside an
 * otherwise normal answer.
 */
package app.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import app.config.ServiceSettings;
import app.logging.NoOpLogger;
import client.ClientConfig;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import error.ReaderException;
import handler.ServiceHandlerType;
import http.HttpHandler;
import http.HttpHandlerType;
import my.com.elnefen.SSMobileServiceEngine.dao.BaseServiceDAO;

import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import stubs.backend.BackendServer;

/** The backend stand-in's transaction services through the engine: each job and the state rules it rests on. */
public class TransactionServicesTest {
    /** The fields of the service DAOs these calls use, nested ones kept as JSON. */
    public static class TxnDAO extends BaseServiceDAO {
        public String pkXML, userID, userPIN, tokenL2, amount, magstripeData, transactionID, refundSourceTxId, batchNo;
        public String transactionRequestID, salesReversalTrxID, signatureImage, trxOnlineHostData, encryptedAuthResponse;
        public String type, qrId, barcodeData, email, mobileNo, custReceiptQR, totalAmount, totalRefundedAmount, otp, readerStatus;
        public Integer totalTransactionCount;
        /**
         * Boxed types stay null when an answer leaves a field out, so assertTrue on canRefund or
         * isDiagnosticNeeded unboxes only values the server has set.
         */
        public Boolean isQr, isDiagnosticNeeded, canRefund, isTrxOnlineApproved, isRefund;
        public JsonObject approval, transactionDetail, couponValidateDAO, couponUpdateDAO, cashCouponDAO;
        public JsonArray transactionList, settlementList, notificationList, errors;
    }

    /**
     * A card whose sales the server approves with status 100.
     */
    private static final String CARD = ";4111111111111111=3012101000000000?";
    /** The same card as a kernel's online data: PAN (5A), expiry (5F24), holder name (5F20). */
    private static final String TAP = "5A0841111111111111115F24033012315F200A54414E2F414C49202020";

    private BackendServer server;
    private String url;
    private ServiceEngine engine;
    private String sessionKey;
    private String tokenL2;

    @Before
    public void start() throws Exception {
        server = new BackendServer(0, Paths.get("stubs/backend/merchants.json"));
        server.start();
        url = "http://127.0.0.1:" + server.getPort() + "/stl";
        HttpHandler http = HttpHandler.create(new ClientConfig(HttpHandlerType.HttpHandlerTypeDefault, 10000, false, new NoOpLogger()));
        ServiceSettings settings = new ServiceSettings(new NoOpLogger(), new NoOpLogger(), http, () -> null,
                false, true, null, null, new HashMap<>());
        settings.setServerIdentifier(server.getDefaultPublicKey());
        engine = new ServiceEngine(settings, ServiceHandlerType.ServiceHandlerTypeOnlineSessionBased, new SecureRandom());
        engine.setPersistent(true);
        TxnDAO init = new TxnDAO();
        init.pkXML = engine.fetchToken();
        // The key exchange must come before LOGIN, which is sealed; sessionKey is still null at
        // this point, so LOGIN goes out without a session key.
        engine.forward(((TxnDAO) engine.invoke(url, init)).pkXML);
        TxnDAO login = new TxnDAO();
        login.userPIN = "246810";
        call("LOGIN", login);
        TxnDAO levelTwo = new TxnDAO();
        levelTwo.userPIN = "246810";
        tokenL2 = call("LOGIN_LEVEL_2", levelTwo).tokenL2;
    }

    @After
    public void stop() {
        server.stop();
    }

    /**
     * Overwrites the service name, userID and session key on the given request, so a request
     * object reused across calls always carries the latest key. The answer's key replaces the
     * stored one even when the answer holds an error.
     */
    private TxnDAO call(String serviceName, TxnDAO request) throws ReaderException {
        request.setServiceName(serviceName);
        request.userID = "seri01";
        request.setSessionKey(sessionKey);
        TxnDAO answer = (TxnDAO) engine.invokeFlagged(url, request, true);
        sessionKey = answer.getSessionKey();
        return answer;
    }

    private TxnDAO levelTwo(TxnDAO request) {
        // Changes and returns the same request, so it can wrap byId or new TxnDAO inline.
        request.tokenL2 = tokenL2;
        return request;
    }

    private TxnDAO sale(String amount, String card) throws ReaderException {
        TxnDAO sale = new TxnDAO();
        sale.amount = amount;
        sale.magstripeData = card;
        return call("PAYMENT_MAGSTRIPE", sale);
    }

    private TxnDAO byId(String transactionID) {
        TxnDAO request = new TxnDAO();
        request.transactionID = transactionID;
        return request;
    }

    /** A business failure comes back in the answer's error, with a renewed session key. */
    private void fails(String code, String serviceName, TxnDAO request) throws ReaderException {
        assertEquals(code, call(serviceName, request).getError().getCode());
    }

    @Test
    public void aSaleIsStoredShownAndVoidedOnce() throws Exception {
        TxnDAO sale = sale("1250", CARD);
        assertEquals("APP_RESULT", sale.type);
        assertEquals("100", sale.approval.getAsJsonObject("status").get("code").getAsString());
        assertEquals("411111******1111", sale.approval.get("pan").getAsString());
        String approvalCode = sale.approval.get("authCode").getAsString();
        // A second card's data gets status 130 instead of 100; that sale is still listed, as the
        // history below counts two transactions but totals only 12.50.
        assertEquals("130", sale("500", ";4111111111111111=2001101?").approval.getAsJsonObject("status").get("code").getAsString());

        TxnDAO history = call("SALES_HISTORY", new TxnDAO());
        assertEquals(2, history.transactionList.size());
        assertEquals("12.50", history.totalAmount);
        TxnDAO detail = call("SALES_HISTORY_DETAIL", byId(sale.transactionID));
        assertEquals(approvalCode, detail.transactionDetail.get("approvalCode").getAsString());
        assertEquals("12.50", call("TODAY_TOTAL_SALES", new TxnDAO()).totalAmount);

        // Without tokenL2 the void fails with 5021. With it the sale moves to status 102, a second
        // void fails with 14017, and today's total drops from 12.50 to 0.00.
        fails("5021", "CONFIRM_VOID_PAYMENT", byId(sale.transactionID));
        TxnDAO voided = call("CONFIRM_VOID_PAYMENT", levelTwo(byId(sale.transactionID)));
        assertEquals(102, voided.transactionDetail.get("transactionStatus").getAsInt());
        fails("14017", "CONFIRM_VOID_PAYMENT", levelTwo(byId(sale.transactionID)));
        assertEquals("0.00", call("TODAY_TOTAL_SALES", new TxnDAO()).totalAmount);
    }

    @Test
    public void anUnconfirmedOrCardDeclinedSaleIsUndoneAndAConfirmedOneKept() throws Exception {
        TxnDAO confirm = new TxnDAO();
        confirm.transactionRequestID = sale("400", CARD).transactionRequestID;
        confirm.signatureImage = "89504e47";
        // Only the first sale is confirmed, with a signature; the second stays unconfirmed.
        call("CONFIRM_PAYMENT", confirm);
        TxnDAO unconfirmed = sale("600", CARD);
        TxnDAO total = new TxnDAO();
        // Passing a sale as salesReversalTrxID undoes it only while it is unconfirmed: naming the
        // confirmed 400 leaves 4.00 + 6.00 = 10.00, while naming the unconfirmed 600 removes it
        // and leaves 4.00.
        total.salesReversalTrxID = confirm.transactionRequestID;
        assertEquals("10.00", call("TODAY_TOTAL_SALES", total).totalAmount);
        total.salesReversalTrxID = unconfirmed.transactionRequestID;
        assertEquals("4.00", call("TODAY_TOTAL_SALES", total).totalAmount);
        // The undone sale can no longer be voided and fails with 14017.
        fails("14017", "CONFIRM_VOID_PAYMENT", levelTwo(byId(unconfirmed.transactionID)));

        TxnDAO tap = new TxnDAO();
        tap.amount = "300";
        tap.trxOnlineHostData = TAP;
        // A tap is a host call followed by a result report; reporting it as not approved gives
        // status 130 and leaves today's total at 4.00.
        TxnDAO host = call("PAYMENT_READER_KERNEL_HOST_CALL", tap);
        assertTrue(host.encryptedAuthResponse.startsWith("8A023030"));
        TxnDAO result = new TxnDAO();
        result.transactionRequestID = host.transactionRequestID;
        result.isTrxOnlineApproved = false;
        assertEquals("130", call("PAYMENT_READER_KERNEL_RESULT", result).approval.getAsJsonObject("status").get("code").getAsString());
        assertEquals("4.00", call("TODAY_TOTAL_SALES", new TxnDAO()).totalAmount);
    }

    @Test
    public void settlementTotalsAndClosesTheBatchThenSettledSalesRefund() throws Exception {
        String first = sale("1000", CARD).transactionID;
        String second = sale("250", CARD).transactionID;
        // Refunding a sale before its batch is settled fails with 8110.
        fails("8110", "REFUND_MAGSTRIPE", levelTwo(byId(first)));
        TxnDAO info = call("GET_CREDIT_SETTLEMENT_INFO", levelTwo(new TxnDAO()));
        assertEquals("12.50", info.totalAmount);
        assertEquals(Integer.valueOf(2), info.totalTransactionCount);
        TxnDAO settle = levelTwo(new TxnDAO());
        // Settlement takes the batchNo from the info call, and settling the same batch again fails
        // with 8120.
        settle.batchNo = info.batchNo;
        call("CREDIT_SETTLEMENT", settle);
        fails("8120", "CREDIT_SETTLEMENT", settle);
        TxnDAO receipt = call("FULL_SETTLEMENT_INFO", new TxnDAO());
        assertEquals("12.50", receipt.totalAmount);
        assertEquals(2, receipt.transactionList.size());
        assertEquals("12.50", call("SETTLEMENT_HISTORY", new TxnDAO()).settlementList.get(0).getAsJsonObject().get("totalAmount").getAsString());
        // After settlement the sale can be refunded but no longer voided; a void fails with 8108.
        assertTrue(call("SALES_HISTORY_DETAIL", byId(first)).canRefund);
        fails("8108", "CONFIRM_VOID_PAYMENT", levelTwo(byId(first)));

        // A refund of the full 1000 is approved and moves the sale to status 106; refunding it
        // again fails with 8110.
        TxnDAO refund = levelTwo(byId(first));
        refund.amount = "1000";
        refund.magstripeData = CARD;
        assertEquals("100", call("REFUND_MAGSTRIPE", refund).approval.getAsJsonObject("status").get("code").getAsString());
        assertEquals(106, call("SALES_HISTORY_DETAIL", byId(first)).transactionDetail.get("transactionStatus").getAsInt());
        fails("8110", "REFUND_MAGSTRIPE", refund);
        TxnDAO tapRefund = levelTwo(byId(second));
        // isRefund turns the tap host call into a refund of the second sale, which then also shows
        // status 106.
        tapRefund.isRefund = true;
        tapRefund.amount = "250";
        tapRefund.trxOnlineHostData = TAP;
        assertTrue(call("PAYMENT_READER_KERNEL_HOST_CALL", tapRefund).encryptedAuthResponse.startsWith("8A023030"));
        assertEquals(106, call("SALES_HISTORY_DETAIL", byId(second)).transactionDetail.get("transactionStatus").getAsInt());
    }

    @Test
    public void aQrSaleWaitsUntilPaidAndOnlyAWaitingOneIsCancelled() throws Exception {
        TxnDAO start = new TxnDAO();
        start.amount = "800";
        TxnDAO shown = call("PAYMENT_QR_START", start);
        TxnDAO inquiry = new TxnDAO();
        inquiry.qrId = shown.qrId;
        // Until the QR is paid the inquiry answers 103; after payQr it answers 100.
        assertEquals("103", call("PAYMENT_QR_INQUIRY", inquiry).approval.getAsJsonObject("status").get("code").getAsString());
        assertTrue(server.payQr(shown.barcodeData));
        assertEquals("100", call("PAYMENT_QR_INQUIRY", inquiry).approval.getAsJsonObject("status").get("code").getAsString());

        TxnDAO other = call("PAYMENT_QR_START", start);
        TxnDAO cancel = levelTwo(new TxnDAO());
        cancel.qrId = other.qrId;
        // Cancelling the unpaid QR needs tokenL2, and payQr refuses it afterwards; the QR history
        // then totals only the paid 800, shown as 8.00.
        call("PAYMENT_QR_REFUND", cancel);
        assertFalse(server.payQr(other.barcodeData));
        TxnDAO qrHistory = new TxnDAO();
        qrHistory.isQr = true;
        assertEquals("8.00", call("SALES_HISTORY", qrHistory).totalAmount);
    }

    @Test
    public void receiptsCouponsNotificationsAndOtp() throws Exception {
        String id = sale("3000", CARD).transactionID;
        TxnDAO receipt = byId(id);
        receipt.email = "buyer@mail.test";
        assertNotNull(call("SEND_RECEIPT", receipt).custReceiptQR);
        // The server's outbox for the address holds the receipt, which names the transaction; a
        // malformed address fails with 8150.
        assertTrue(server.getOutbox("buyer@mail.test").get(0).contains(id));
        receipt.email = "not-an-address";
        fails("8150", "SEND_RECEIPT", receipt);

        TxnDAO validate = new TxnDAO();
        validate.couponValidateDAO = new JsonObject();
        validate.couponValidateDAO.addProperty("couponCode", "HEMAT5");
        validate.couponValidateDAO.addProperty("amount", "3000"); // in cents, as the client sends it
        TxnDAO held = call("COUPON_VALIDATE", validate);
        // The coupon takes 3000 down to a netAmount of 2500; once COUPON_UPDATE has used it,
        // validating the same code again fails with 8140.
        assertEquals("2500", held.couponValidateDAO.get("netAmount").getAsString());
        TxnDAO update = new TxnDAO();
        update.couponUpdateDAO = held.couponValidateDAO;
        call("COUPON_UPDATE", update);
        fails("8140", "COUPON_VALIDATE", validate);
        TxnDAO cash = new TxnDAO();
        cash.cashCouponDAO = new JsonObject();
        cash.cashCouponDAO.addProperty("amount", "700");
        cash.cashCouponDAO.addProperty("phone", "6738811111");
        call("CASH_COUPON", cash);
        // CASH_COUPON sends a new code to the phone as the text after coupon=; validated against
        // 3000, it gives 3000 - 700 = 2300.
        validate.couponValidateDAO.addProperty("couponCode", server.getOutbox("6738811111").get(0).substring("coupon=".length()));
        assertEquals("2300", call("COUPON_VALIDATE", validate).couponValidateDAO.get("netAmount").getAsString());

        assertEquals(2, call("GET_NOTIFICATION_LIST", new TxnDAO()).notificationList.size());

        TxnDAO otp = new TxnDAO();
        otp.otp = "wrong";
        // The OTP goes to the outbox read below as the text after otp=, and its last entry is the
        // newest; a wrong code and a reused right code both fail with 5035.
        call("REQUEST_OTP", new TxnDAO());
        fails("5035", "VALIDATE_OTP", otp);
        List<String> sent = server.getOutbox("6738800001");
        otp.otp = sent.get(sent.size() - 1).substring("otp=".length());
        call("VALIDATE_OTP", otp);
        fails("5035", "VALIDATE_OTP", otp);
    }

    @Test
    public void uploadsAreRecordedAndHeartbeatsAnsweredFromTheTerminalData() throws Exception {
        TxnDAO errorLog = new TxnDAO();
        errorLog.errors = new JsonArray();
        JsonObject error = new JsonObject();
        error.addProperty("code", "9012");
        errorLog.errors.add(error);
        call("ERROR_LOG", errorLog);
        // The uploaded error log is stored under its service name and holds the code 9012 that was
        // sent.
        assertTrue(server.getUploads("ERROR_LOG").get(0).contains("9012"));

        TxnDAO heartbeat = call("KEEP_ALIVE", new TxnDAO());
        assertEquals("ACTIVE", heartbeat.readerStatus);
        // The first heartbeat answers ACTIVE and asks for a diagnostic. After DIAGNOSTIC it stops
        // asking, and both heartbeats are stored as uploads.
        assertTrue(heartbeat.isDiagnosticNeeded);
        call("DIAGNOSTIC", new TxnDAO());
        assertFalse(call("KEEP_ALIVE", new TxnDAO()).isDiagnosticNeeded);
        assertEquals(2, server.getUploads("KEEP_ALIVE").size());
    }
}
