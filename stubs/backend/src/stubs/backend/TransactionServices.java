/*
 * Stand-in for the mPOS backend server (not shipped with the app): its transaction services (card
 * and QR payments, voids, refunds, history, settlement), written from the client's DAOs (service/dao,
 * payment, salesHistory, qr), app/auth2 (PaymentController, TransactionService, QrPaymentManager,
 * TodaySalesManager) and app/payment2 (CoreServiceTask, CoreServiceHandler, MagStripePaymentHandler,
 * OnBoardPaymentController); the services around them are in MerchantServices. Every answer comes
 * from the SalesLedger and what the call sends.
 *
 * - Card sales are authorised from the card's magnetic-stripe data (track 1 or 2) or, for a tap on
 *   the reader's or phone's kernel, from its online data (EMV TLV hex: 57 or 5A/5F24, 5F20): a PAN that fails
 *   the Luhn check, an expired card or a scheme the terminal does not take is declined (status 130).
 * - A card sale started as an EMV payment (EMV_START_PAYMENT, EMV_CONTINUE_PAYMENT) goes to the reader's
 *   on-board kernel (GO_ONBOARD_PROCESSING): the stand-in has no host-side kernel to send card commands from.
 * - Voids take an open sale (100) to 102 and an open refund (100) to 107; refunds take a settled sale
 *   (104) to 106; (credit) settlement takes the open batch's card 100s to 104 and opens the next batch.
 * - A QR sale waits (103) until the customer's wallet pays it (BackendServer.payQr) or it lapses.
 * - Voids, refunds, QR refunds, transaction status and settlement need the session's level-2 token.
 * - An approved sale or refund stays open to reversal until the client confirms it (CONFIRM_PAYMENT or
 *   TC_UPLOAD): a later call that names its request ID in salesReversalTrxID/refundReversalTrxID
 *   (UPLOAD_FAILED_TRANSACTION, which the client sends before its next payment, or any other)
 *   reverses it (to 102/107, so a void of it afterwards is refused as already voided).
 */
package stubs.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

final class TransactionServices {

    static final String PAYMENT_MAG_STRIPE = "PAYMENT_MAGSTRIPE";
    static final String EMV_START_PAYMENT = "EMV_START_PAYMENT";
    static final String EMV_CONTINUE_PAYMENT = "EMV_CONTINUE_PAYMENT";
    static final String PAYMENT_READER_KERNEL_PRE = "PAYMENT_READER_KERNEL_PRE";
    static final String PAYMENT_READER_KERNEL_HOST_CALL = "PAYMENT_READER_KERNEL_HOST_CALL";
    static final String PAYMENT_READER_KERNEL_HOST_CALL_V2 = "PAYMENT_READER_KERNEL_HOST_CALL_V2";
    static final String PAYMENT_READER_KERNEL_RESULT = "PAYMENT_READER_KERNEL_RESULT";
    static final String REFUND_MAG_STRIPE = "REFUND_MAGSTRIPE";
    static final String CONFIRM_VOID_PAYMENT = "CONFIRM_VOID_PAYMENT";
    static final String GET_TRANSACTION_STATUS = "GET_TRANSACTION_STATUS";
    static final String GET_TRANSACTION_STATUS_BY_ID = "GET_TRANSACTION_STATUS_BY_ID";
    static final String SALES_HISTORY = "SALES_HISTORY";
    static final String OTHER_QR_SALES_HISTORY = "OTHER_QR_SALES_HISTORY";
    static final String SALES_HISTORY_DETAIL = "SALES_HISTORY_DETAIL";
    static final String TODAY_TOTAL_SALES = "TODAY_TOTAL_SALES";
    static final String GET_CREDIT_SETTLEMENT_INFO = "GET_CREDIT_SETTLEMENT_INFO";
    static final String CREDIT_SETTLEMENT = "CREDIT_SETTLEMENT";
    static final String SETTLEMENT_HISTORY = "SETTLEMENT_HISTORY";
    static final String FULL_SETTLEMENT_INFO = "FULL_SETTLEMENT_INFO";
    static final String REPRINT_SETTLEMENT_RECEIPT = "REPRINT_SETTLEMENT_RECEIPT";
    static final String PRINT_QR_SETTLEMENT_INFO_RECEIPT = "PRINT_QR_SETTLEMENT_INFO_RECEIPT";
    static final String SETTLEMENT_HISTORY_DETAIL = "SETTLEMENT_HISTORY_DETAIL";
    static final String PAYMENT_QR_START = "PAYMENT_QR_START";
    static final String PAYMENT_QR_INQUIRY = "PAYMENT_QR_INQUIRY";
    static final String PAYMENT_QR_PRE_INQUIRY = "PAYMENT_QR_PRE_INQUIRY";
    static final String PAYMENT_QR_SCAN = "PAYMENT_QR_SCAN";
    static final String PAYMENT_QR_REFUND = "PAYMENT_QR_REFUND";
    static final String CONFIRM_PAYMENT = "CONFIRM_PAYMENT";
    static final String TC_UPLOAD = "TC_UPLOAD";
    static final String UPLOAD_SIGNATURE = "UPLOAD_SIGNATURE";
    static final String UPLOAD_FAILED_TRANSACTION = "UPLOAD_FAILED_TRANSACTION";

    /** The payment mode of a card void (the client's PaymentModeTypeCardVoidPayment). */
    static final String VOID_MODE = "CP022";

    /** Error codes of the transaction services (the client's void clears its pending void on 14017 and 8108). */
    static final String ERROR_LEVEL_2 = "5021";
    static final String ERROR_ALREADY_VOIDED = "14017";
    static final String ERROR_CANNOT_VOID = "8108";
    static final String ERROR_NOT_FOUND = "8100";
    static final String ERROR_AMOUNT = "8101";
    static final String ERROR_CANNOT_REFUND = "8110";
    static final String ERROR_SETTLEMENT = "8120";
    static final String ERROR_QR = "8130";

    /** The services answered within a login session. */
    private static final List<String> SESSION_SERVICES = Arrays.asList(PAYMENT_MAG_STRIPE, REFUND_MAG_STRIPE,
            EMV_START_PAYMENT, EMV_CONTINUE_PAYMENT, PAYMENT_READER_KERNEL_PRE,
            PAYMENT_READER_KERNEL_HOST_CALL, PAYMENT_READER_KERNEL_HOST_CALL_V2, PAYMENT_READER_KERNEL_RESULT,
            CONFIRM_PAYMENT, TC_UPLOAD, UPLOAD_SIGNATURE, UPLOAD_FAILED_TRANSACTION, CONFIRM_VOID_PAYMENT, GET_TRANSACTION_STATUS, GET_TRANSACTION_STATUS_BY_ID, SALES_HISTORY,
            OTHER_QR_SALES_HISTORY, SALES_HISTORY_DETAIL, TODAY_TOTAL_SALES, GET_CREDIT_SETTLEMENT_INFO,
            CREDIT_SETTLEMENT, SETTLEMENT_HISTORY, SETTLEMENT_HISTORY_DETAIL, FULL_SETTLEMENT_INFO,
            REPRINT_SETTLEMENT_RECEIPT, PRINT_QR_SETTLEMENT_INFO_RECEIPT, PAYMENT_QR_START, PAYMENT_QR_INQUIRY,
            PAYMENT_QR_PRE_INQUIRY, PAYMENT_QR_SCAN, PAYMENT_QR_REFUND, MerchantServices.SEND_RECEIPT,
            MerchantServices.GET_NOTIFICATION_LIST, MerchantServices.REQUEST_OTP, MerchantServices.VALIDATE_OTP);

    private final MerchantStore store;
    private final SalesLedger ledger;
    private final MerchantServices merchantServices;

    TransactionServices(MerchantStore store, SalesLedger ledger) {
        this.store = store;
        this.ledger = ledger;
        this.merchantServices = new MerchantServices(store, ledger);
    }

    /** The answer to a transaction service, or null when the name is not one of them. */
    JsonObject serve(String serviceName, JsonObject request, MerchantStore.Session session, long now) {
        if (MerchantServices.SESSIONLESS.contains(serviceName)) {
            MerchantStore.User user = store.find(MerchantStore.text(request, "userID"));
            if (user == null) return BackendServer.error(BackendServer.ERROR_DENIED, "Unknown user ID.");
            return merchantServices.serve(serviceName, request, user, now);
        }
        if (!SESSION_SERVICES.contains(serviceName)) return null;
        boolean refund = request.has("isRefund") && request.get("isRefund").getAsBoolean();
        boolean levelTwo = CONFIRM_VOID_PAYMENT.equals(serviceName) || REFUND_MAG_STRIPE.equals(serviceName)
                || (refund && (PAYMENT_READER_KERNEL_HOST_CALL.equals(serviceName) || PAYMENT_READER_KERNEL_HOST_CALL_V2.equals(serviceName)))
                || PAYMENT_QR_REFUND.equals(serviceName) || GET_TRANSACTION_STATUS.equals(serviceName)
                || GET_CREDIT_SETTLEMENT_INFO.equals(serviceName) || CREDIT_SETTLEMENT.equals(serviceName);
        MerchantStore.User user = session == null ? null : store.find(session.userID);
        if (user == null) return BackendServer.error(BackendServer.ERROR_SESSION, "Your session has expired. Please log in again.");
        if (levelTwo && (session.tokenL2 == null || !session.tokenL2.equals(MerchantStore.text(request, "tokenL2")))) {
            return BackendServer.error(ERROR_LEVEL_2, "Please enter your PIN to go on.");
        }
        reverse(MerchantStore.text(request, "salesReversalTrxID"), false, user);
        reverse(MerchantStore.text(request, "refundReversalTrxID"), true, user);
        if (UPLOAD_FAILED_TRANSACTION.equals(serviceName)) { // its reversal IDs were undone just above
            JsonObject response = new JsonObject();
            response.addProperty("MD5Hash", BackendServer.hash(user.userID));
            return response;
        }
        if (PAYMENT_MAG_STRIPE.equals(serviceName)) {
            return cardSale(request, user, now, readTrack(MerchantStore.text(request, "magstripeData")));
        }
        if (EMV_START_PAYMENT.equals(serviceName) || PAYMENT_READER_KERNEL_PRE.equals(serviceName)) {
            return amount(request, "amount") == null ? BackendServer.error(ERROR_AMOUNT, "The amount must be above zero.") : new JsonObject();
        }
        if (EMV_CONTINUE_PAYMENT.equals(serviceName)) {
            JsonObject response = new JsonObject();
            response.addProperty("type", "GO_ONBOARD_PROCESSING");
            return response;
        }
        if (PAYMENT_READER_KERNEL_HOST_CALL.equals(serviceName) || PAYMENT_READER_KERNEL_HOST_CALL_V2.equals(serviceName)) {
            return kernelHostCall(request, user, now);
        }
        if (PAYMENT_READER_KERNEL_RESULT.equals(serviceName)) return kernelResult(request, user);
        if (CONFIRM_PAYMENT.equals(serviceName) || TC_UPLOAD.equals(serviceName) || UPLOAD_SIGNATURE.equals(serviceName)) {
            return confirm(serviceName, request, user);
        }
        if (REFUND_MAG_STRIPE.equals(serviceName)) {
            return cardRefund(request, user, now, readTrack(MerchantStore.text(request, "magstripeData")));
        }
        if (CONFIRM_VOID_PAYMENT.equals(serviceName)) return voidPayment(request, user);
        if (GET_TRANSACTION_STATUS.equals(serviceName) || GET_TRANSACTION_STATUS_BY_ID.equals(serviceName)
                || SALES_HISTORY_DETAIL.equals(serviceName)) return salesHistoryDetail(request, user);
        if (SALES_HISTORY.equals(serviceName)) return salesHistory(request, user, request.has("isQr") && request.get("isQr").getAsBoolean());
        if (OTHER_QR_SALES_HISTORY.equals(serviceName)) return salesHistory(request, user, true);
        if (TODAY_TOTAL_SALES.equals(serviceName)) return todaySales(user, now);
        if (GET_CREDIT_SETTLEMENT_INFO.equals(serviceName)) return settlementInfo(user);
        if (CREDIT_SETTLEMENT.equals(serviceName)) return settle(request, user, now);
        if (SETTLEMENT_HISTORY.equals(serviceName)) return settlementHistory(request, user);
        if (FULL_SETTLEMENT_INFO.equals(serviceName) || REPRINT_SETTLEMENT_RECEIPT.equals(serviceName)
                || PRINT_QR_SETTLEMENT_INFO_RECEIPT.equals(serviceName)) return settlementReceipt(serviceName, request, user, now);
        if (SETTLEMENT_HISTORY_DETAIL.equals(serviceName)) return settlementDetail(request, user);
        if (PAYMENT_QR_START.equals(serviceName)) return qrStart(request, user, now);
        if (PAYMENT_QR_INQUIRY.equals(serviceName) || PAYMENT_QR_PRE_INQUIRY.equals(serviceName)) return qrInquiry(request, user, now);
        if (PAYMENT_QR_SCAN.equals(serviceName)) return qrScan(request, user, now);
        if (PAYMENT_QR_REFUND.equals(serviceName)) return qrRefund(request, user, now);
        return merchantServices.serve(serviceName, request, user, now);
    }

    /** The customer's wallet paying a QR code the stand-in showed; false if no pending QR sale has it. */
    boolean payQr(String barcodeData, long now) {
        for (SalesLedger.Sale sale : ledger.sales) {
            if (sale.isQr && sale.status == SalesLedger.QR_PENDING && sale.barcodeData.equals(barcodeData)) {
                if (now > sale.qrExpiresAt) return false;
                approve(sale);
                return true;
            }
        }
        return false;
    }

    private JsonObject cardSale(JsonObject request, MerchantStore.User user, long now, String[] card) {
        BigDecimal amount = amount(request, "amount");
        if (amount == null) return BackendServer.error(ERROR_AMOUNT, "The amount must be above zero.");
        if (amount(request, "amountTip") != null) amount = amount.add(amount(request, "amountTip")); // the tip goes with the sale
        SalesLedger.Sale sale = ledger.newSale(user, amount, now);
        sale.paymentModeId = MerchantStore.text(request, "paymentModeId");
        sale.referenceNo = MerchantStore.text(request, "referenceNo");
        sale.cvm = MerchantStore.text(request, "contactlessCVMType"); // a tapped card's CVM as the client reports it
        String declined = declineReason(card, now);
        if (card != null) {
            sale.maskedPAN = mask(card[0]);
            sale.cardHolderName = card[1];
            sale.applicationLabel = scheme(card[0]);
            sale.aid = card.length > 3 ? card[3] : null;
        }
        if (declined != null) {
            sale.status = SalesLedger.DECLINED;
            return paymentAnswer(sale, declined);
        }
        approve(sale);
        return paymentAnswer(sale, "Approved");
    }

    /**
     * A kernel's online request: authorised as a card sale (or refund, with isRefund), answered with the host's response for
     * the card (TLV hex: 8A response code "00" or "05", 89 approval code) in encryptedAuthResponse.
     */
    private JsonObject kernelHostCall(JsonObject request, MerchantStore.User user, long now) {
        String[] card = readTlv(MerchantStore.text(request, "trxOnlineHostData"));
        boolean refund = request.has("isRefund") && request.get("isRefund").getAsBoolean();
        JsonObject response = refund ? cardRefund(request, user, now, card)
                : VOID_MODE.equals(MerchantStore.text(request, "paymentModeId")) ? cardVoid(request, user, now, card) : cardSale(request, user, now, card);
        if (response.has("error")) return response;
        SalesLedger.Sale sale = ledger.find(user, response.get("transactionID").getAsString());
        sale.clientTransactionID = MerchantStore.text(request, "transactionID");
        StringBuilder answer = new StringBuilder("8A02").append(sale.status == SalesLedger.APPROVED ? "3030" : "3035");
        if (sale.approvalCode != null) {
            answer.append("8906");
            for (char digit : sale.approvalCode.toCharArray()) answer.append(Integer.toHexString(digit));
        }
        response.remove("type");
        response.addProperty("encryptedAuthResponse", answer.toString().toUpperCase());
        return response;
    }

    /** The kernel's final word: a host-approved sale or refund that the card then declined (isTrxOnlineApproved false) is declined (130). */
    private JsonObject kernelResult(JsonObject request, MerchantStore.User user) {
        SalesLedger.Sale sale = ledger.find(user, MerchantStore.text(request, "transactionRequestID"));
        if (sale == null) return BackendServer.error(ERROR_NOT_FOUND, "No such transaction.");
        boolean cardApproved = request.has("isTrxOnlineApproved") && request.get("isTrxOnlineApproved").getAsBoolean();
        if (sale.status == SalesLedger.APPROVED && !cardApproved) {
            undo(sale, user);
            sale.status = SalesLedger.DECLINED;
            return paymentAnswer(sale, "Declined by the card.");
        }
        return paymentAnswer(sale, sale.status == SalesLedger.APPROVED ? "Approved" : "Declined");
    }

    /** Refunds a settled sale (refundSourceTxId, or a tap refund's originalTransactionId), paid with the same card, by up to what is left of it (refunded, 106, once nothing is). */
    private JsonObject cardRefund(JsonObject request, MerchantStore.User user, long now, String[] card) {
        String sourceId = MerchantStore.text(request, "refundSourceTxId");
        if (sourceId == null) sourceId = MerchantStore.text(request, "originalTransactionId"); // a tap refund's host call names it so
        SalesLedger.Sale source = ledger.find(user, sourceId != null ? sourceId : MerchantStore.text(request, "transactionID"));
        if (source == null || source.isRefund) return BackendServer.error(ERROR_NOT_FOUND, "No such transaction.");
        if (source.status != SalesLedger.SETTLED) return BackendServer.error(ERROR_CANNOT_REFUND, "Only a settled sale can be refunded.");
        if (card == null || !mask(card[0]).equals(source.maskedPAN)) {
            return BackendServer.error(ERROR_CANNOT_REFUND, "The refund must go to the card of the sale.");
        }
        BigDecimal amount = amount(request, "amount"), left = left(source);
        if (amount == null || amount.compareTo(left) > 0) {
            return BackendServer.error(ERROR_AMOUNT, "The refund amount must be above zero and at most what is left of the sale's.");
        }
        SalesLedger.Sale refund = ledger.newSale(user, amount, now);
        refund.isRefund = true;
        refund.refundSourceTxId = source.transactionID;
        refund.maskedPAN = source.maskedPAN;
        refund.cardHolderName = source.cardHolderName;
        refund.applicationLabel = source.applicationLabel;
        refund.paymentModeId = "CP016"; // the card refund's mode, by which the history tells refunds
        approve(refund);
        if (amount.compareTo(left) == 0) source.status = SalesLedger.REFUNDED;
        return paymentAnswer(refund, "Approved");
    }

    /**
     * A card void (payment mode CP022): the unsettled approved sale that originalTransactionId names, by the same card and for
     * its amount, is voided (102); the void is a transaction of its own, voided too once confirmed, so that it counts nowhere.
     */
    private JsonObject cardVoid(JsonObject request, MerchantStore.User user, long now, String[] card) {
        SalesLedger.Sale source = ledger.find(user, MerchantStore.text(request, "originalTransactionId"));
        if (source == null || source.isRefund) return BackendServer.error(ERROR_CANNOT_VOID, "No such transaction.");
        if (source.status == SalesLedger.VOIDED) return BackendServer.error(ERROR_ALREADY_VOIDED, "This transaction is already voided.");
        if (source.status != SalesLedger.APPROVED) return BackendServer.error(ERROR_CANNOT_VOID, "Only an unsettled approved transaction can be voided.");
        if (card == null || !mask(card[0]).equals(source.maskedPAN)) return BackendServer.error(ERROR_CANNOT_VOID, "The void must be made with the card of the sale.");
        BigDecimal amount = amount(request, "amount");
        if (amount == null || amount.compareTo(source.amount) != 0) return BackendServer.error(ERROR_CANNOT_VOID, "The amount differs from the transaction's.");
        SalesLedger.Sale voided = ledger.newSale(user, amount, now);
        voided.paymentModeId = VOID_MODE;
        voided.maskedPAN = source.maskedPAN;
        voided.cardHolderName = source.cardHolderName;
        voided.applicationLabel = source.applicationLabel;
        approve(voided);
        undo(source, user);
        return paymentAnswer(voided, "Approved");
    }

    /** The client's reversal of a transaction it could not finish: only an approved, unconfirmed one. */
    private void reverse(String transactionRequestID, boolean refund, MerchantStore.User user) {
        SalesLedger.Sale sale = ledger.find(user, transactionRequestID);
        if (sale == null || sale.isRefund != refund || sale.confirmed || sale.status != SalesLedger.APPROVED) return;
        undo(sale, user);
    }

    /** Confirms an approved transaction (with its signature and item), uploads its TC or its signature. */
    private JsonObject confirm(String serviceName, JsonObject request, MerchantStore.User user) {
        String id = MerchantStore.text(request, UPLOAD_SIGNATURE.equals(serviceName) ? "transactionID" : "transactionRequestID");
        SalesLedger.Sale sale = ledger.find(user, id);
        if (sale == null) return BackendServer.error(ERROR_NOT_FOUND, "No such transaction.");
        if (sale.status != SalesLedger.APPROVED && sale.status != SalesLedger.SETTLED) {
            return BackendServer.error(ERROR_NOT_FOUND, "This transaction was not approved or has been reversed.");
        }
        if (!UPLOAD_SIGNATURE.equals(serviceName)) sale.confirmed = true;
        if (CONFIRM_PAYMENT.equals(serviceName) && VOID_MODE.equals(sale.paymentModeId)) sale.status = SalesLedger.VOIDED;
        sale.signed |= MerchantStore.text(request, "signatureImage") != null;
        if (MerchantStore.text(request, "itemDesc") != null) sale.itemDesc = MerchantStore.text(request, "itemDesc");
        JsonObject response = new JsonObject();
        response.addProperty("transactionID", sale.transactionID);
        response.addProperty("transactionRequestID", String.valueOf(sale.transactionRequestID));
        if (CONFIRM_PAYMENT.equals(serviceName)) {
            response.addProperty("isRefund", sale.isRefund);
            response.addProperty("receiptURL", ledger.receiptUrl(sale));
            response.add("transactionDetail", detail(sale, user));
        }
        response.addProperty("MD5Hash", BackendServer.hash(user.userID));
        return response;
    }

    /** A void or reversal: a sale to 102, a refund to 107 with its sale settled again. */
    private void undo(SalesLedger.Sale sale, MerchantStore.User user) {
        if (sale.isRefund) {
            sale.status = SalesLedger.VOIDED_REFUND;
            SalesLedger.Sale source = ledger.find(user, sale.refundSourceTxId);
            if (source != null) source.status = SalesLedger.SETTLED;
        } else {
            sale.status = SalesLedger.VOIDED;
        }
    }

    private JsonObject voidPayment(JsonObject request, MerchantStore.User user) {
        SalesLedger.Sale sale = ledger.find(user, MerchantStore.text(request, "transactionID"));
        if (sale == null) return BackendServer.error(ERROR_CANNOT_VOID, "No such transaction.");
        if (sale.status == SalesLedger.VOIDED || sale.status == SalesLedger.VOIDED_REFUND) {
            return BackendServer.error(ERROR_ALREADY_VOIDED, "This transaction is already voided.");
        }
        if (sale.status != SalesLedger.APPROVED) return BackendServer.error(ERROR_CANNOT_VOID, "Only an unsettled approved transaction can be voided.");
        BigDecimal amount = amount(request, "amount");
        if (amount != null && amount.compareTo(sale.amount) != 0) return BackendServer.error(ERROR_CANNOT_VOID, "The amount differs from the transaction's.");
        undo(sale, user);
        JsonObject response = new JsonObject();
        response.addProperty("transactionID", sale.transactionID);
        response.addProperty("isSendReceipt", true);
        response.addProperty("receiptUrl", ledger.receiptUrl(sale));
        response.add("transactionDetail", detail(sale, user));
        response.addProperty("MD5Hash", BackendServer.hash(user.userID));
        return response;
    }

    private JsonObject salesHistoryDetail(JsonObject request, MerchantStore.User user) {
        String id = MerchantStore.text(request, "transactionID");
        if (id == null) id = MerchantStore.text(request, "transactionRequestID");
        if (id == null) id = MerchantStore.text(request, "referenceNo");
        SalesLedger.Sale sale = ledger.find(user, id);
        if (sale == null && id != null) {
            for (SalesLedger.Sale each : ledger.salesOf(user)) if (id.equals(each.referenceNo)) sale = each;
        }
        if (sale == null) return BackendServer.error(ERROR_NOT_FOUND, "No such transaction.");
        JsonObject response = new JsonObject();
        response.addProperty("transactionID", sale.transactionID);
        response.addProperty("transactionRequestID", String.valueOf(sale.transactionRequestID));
        response.addProperty("isQr", sale.isQr);
        response.addProperty("canVoid", sale.status == SalesLedger.APPROVED);
        response.addProperty("canRefund", refundable(sale));
        response.addProperty("receiptNumber", sale.traceNo);
        response.addProperty("receiptUrl", ledger.receiptUrl(sale));
        response.add("transactionDetail", detail(sale, user));
        return response;
    }

    /** Paged (pagingNo from 1), filtered by date (yyyy-MM-dd) and by a search on ID, approval code, card or reference. */
    private JsonObject salesHistory(JsonObject request, MerchantStore.User user, boolean qr) {
        String date = MerchantStore.text(request, "transactionDate");
        String search = MerchantStore.text(request, "searchString");
        List<SalesLedger.Sale> found = new ArrayList<>();
        BigDecimal total = BigDecimal.ZERO;
        BigDecimal refunded = BigDecimal.ZERO;
        int refundedCount = 0;
        boolean canVoid = false;
        boolean canRefund = false;
        boolean canSettle = false;
        for (SalesLedger.Sale sale : ledger.salesOf(user)) {
            if (sale.isQr != qr) continue;
            if (date != null && !date.isEmpty() && !date.equals(format("yyyy-MM-dd", sale.time))) continue;
            if (search != null && !search.isEmpty() && !matches(sale, search)) continue;
            found.add(sale);
            if (sale.isRefund && counted(sale)) {
                refunded = refunded.add(sale.amount);
                refundedCount++;
            } else if (counted(sale)) {
                total = total.add(sale.amount);
            }
            canVoid |= sale.status == SalesLedger.APPROVED;
            canRefund |= refundable(sale);
            canSettle |= sale.status == SalesLedger.APPROVED && !sale.isQr;
        }
        int perPage = pageSize(request);
        int from = Math.min(found.size(), (page(request) - 1) * perPage);
        int to = Math.min(found.size(), from + perPage);
        JsonArray list = new JsonArray();
        for (SalesLedger.Sale sale : found.subList(from, to)) list.add(item(sale));
        JsonObject response = new JsonObject();
        response.add("transactionList", list);
        response.addProperty("hasMore", to < found.size());
        response.addProperty("totalAmount", dollars(total));
        response.addProperty("totalTransactionCount", found.size() - refundedCount);
        response.addProperty("totalRefundedAmount", dollars(refunded));
        response.addProperty("totalRefundedCount", refundedCount);
        response.addProperty("canVoid", canVoid);
        response.addProperty("canRefund", canRefund);
        response.addProperty("canSettle", canSettle);
        response.addProperty("batchNo", ledger.batchOf(user.terminalId));
        response.addProperty("itemsPerPage", perPage);
        response.addProperty("pagingNo", page(request));
        response.addProperty("isQr", qr);
        return response;
    }

    /** Today's (server date) sales less today's refunds, voided ones left out. */
    private JsonObject todaySales(MerchantStore.User user, long now) {
        String today = format("yyyy-MM-dd", now);
        BigDecimal total = BigDecimal.ZERO;
        for (SalesLedger.Sale sale : ledger.salesOf(user)) {
            if (!counted(sale) || !today.equals(format("yyyy-MM-dd", sale.time))) continue;
            total = sale.isRefund ? total.subtract(sale.amount) : total.add(sale.amount);
        }
        JsonObject response = new JsonObject();
        response.addProperty("totalAmount", dollars(total));
        return response;
    }

    /** The open batch: its sales and refunds by type, with the voids made in it. */
    private JsonObject settlementInfo(MerchantStore.User user) {
        JsonObject response = batchTotals(user, ledger.batchOf(user.terminalId), false);
        response.add("totalRefundedAmount", response.remove("refundAmount"));
        response.add("totalRefundedCount", response.remove("refundCount"));
        response.remove("totalVoidedAmount");
        response.remove("totalVoidedTransactionCount");
        return response;
    }

    /**
     * Totals of one batch's card (or QR) transactions: sales and refunds that stand (100, 104, 106)
     * by type, with the voids made in the batch.
     */
    private JsonObject batchTotals(MerchantStore.User user, String batchNo, boolean qr) {
        JsonArray details = new JsonArray();
        BigDecimal[] totals = {BigDecimal.ZERO, BigDecimal.ZERO};
        int[] counts = {0, 0};
        BigDecimal allVoided = BigDecimal.ZERO;
        int allVoidCount = 0;
        for (int refund = 0; refund < 2; refund++) {
            BigDecimal amount = BigDecimal.ZERO;
            BigDecimal voided = BigDecimal.ZERO;
            int count = 0;
            int voidCount = 0;
            for (SalesLedger.Sale sale : ledger.salesOf(user)) {
                if (!batchNo.equals(sale.batchNo) || sale.isRefund != (refund == 1) || sale.isQr != qr || VOID_MODE.equals(sale.paymentModeId)) continue;
                if (counted(sale)) {
                    amount = amount.add(sale.amount);
                    count++;
                } else if (sale.status == SalesLedger.VOIDED || sale.status == SalesLedger.VOIDED_REFUND) {
                    voided = voided.add(sale.amount);
                    voidCount++;
                }
            }
            JsonObject detail = new JsonObject();
            detail.addProperty("transactionType", refund == 1 ? "REFUND" : "SALE");
            detail.addProperty("mid", user.merchantId);
            detail.addProperty("tid", user.terminalId);
            detail.addProperty("amount", dollars(amount));
            detail.addProperty("transactionCount", count);
            detail.addProperty("voidAmount", dollars(voided));
            detail.addProperty("voidTransactionCount", voidCount);
            detail.addProperty("grandAmount", dollars(amount.add(voided)));
            detail.addProperty("grandTransactionCount", count + voidCount);
            details.add(detail);
            totals[refund] = amount;
            counts[refund] = count;
            allVoided = allVoided.add(voided);
            allVoidCount += voidCount;
        }
        JsonObject response = new JsonObject();
        response.addProperty("batchNo", batchNo);
        response.add("settlementDetailList", details);
        response.addProperty("totalAmount", dollars(totals[0]));
        response.addProperty("totalTransactionCount", counts[0]);
        response.addProperty("refundAmount", dollars(totals[1]));
        response.addProperty("refundCount", counts[1]);
        response.addProperty("totalVoidedAmount", dollars(allVoided));
        response.addProperty("totalVoidedTransactionCount", allVoidCount);
        return response;
    }

    /**
     * A settlement receipt: the last settled batch (FULL_SETTLEMENT_INFO, REPRINT_SETTLEMENT_RECEIPT)
     * or the open batch's QR sales with those still waiting (PRINT_QR_SETTLEMENT_INFO_RECEIPT), with
     * the batch's transactions paged.
     */
    private JsonObject settlementReceipt(String serviceName, JsonObject request, MerchantStore.User user, long now) {
        boolean qr = PRINT_QR_SETTLEMENT_INFO_RECEIPT.equals(serviceName);
        SalesLedger.Settlement last = null;
        for (SalesLedger.Settlement settlement : ledger.settlements) {
            if (settlement.terminalId.equals(user.terminalId)) last = settlement;
        }
        String batchNo = qr ? ledger.batchOf(user.terminalId) : last != null ? last.batchNo : null;
        JsonObject response = batchNo != null ? batchTotals(user, batchNo, qr) : new JsonObject();
        response.remove("refundAmount");
        response.remove("refundCount");
        List<SalesLedger.Sale> found = new ArrayList<>();
        BigDecimal pending = BigDecimal.ZERO;
        for (SalesLedger.Sale sale : ledger.salesOf(user)) {
            if (batchNo == null || !batchNo.equals(sale.batchNo) || sale.isQr != qr) continue;
            if (sale.status == SalesLedger.QR_PENDING) pending = pending.add(sale.amount);
            found.add(sale);
        }
        if (qr) {
            response.add("totalQRSaleAmount", response.remove("totalAmount"));
            response.add("totalQRSaleCount", response.remove("totalTransactionCount"));
            response.add("totalQRVoidAmount", response.remove("totalVoidedAmount"));
            response.add("totalQRVoidCount", response.remove("totalVoidedTransactionCount"));
            response.addProperty("totalQRPendingAmount", dollars(pending));
            response.addProperty("totalQRPendingCount", (int) found.stream().filter(sale -> sale.status == SalesLedger.QR_PENDING).count());
        }
        int perPage = pageSize(request);
        int from = Math.min(found.size(), (page(request) - 1) * perPage);
        int to = Math.min(found.size(), from + perPage);
        JsonArray list = new JsonArray();
        for (SalesLedger.Sale sale : found.subList(from, to)) {
            JsonObject entry = item(sale);
            // the report lists the batch's sales as they stood when settled: approved (the app lists only those)
            if (sale.status == SalesLedger.SETTLED) entry.addProperty("transactionStatus", SalesLedger.APPROVED);
            entry.addProperty("amountAuthorized", dollars(sale.amount)); // the detail report prints it as given
            list.add(entry);
        }
        long time = qr || last == null ? now : last.time;
        response.add("transactionList", list);
        response.addProperty("hasMore", to < found.size());
        response.addProperty("pagingNo", page(request));
        response.addProperty("itemsPerPage", perPage);
        response.addProperty("isQr", qr);
        response.addProperty("isEmptySettlementReceipt", found.isEmpty());
        response.addProperty("isResendReceipt", REPRINT_SETTLEMENT_RECEIPT.equals(serviceName));
        response.addProperty("isSettlementRequired", !qr && ledger.salesOf(user).stream()
                .anyMatch(sale -> sale.status == SalesLedger.APPROVED && !sale.isQr));
        response.addProperty("merchantIdentifier", user.merchantId);
        response.addProperty("tid", user.terminalId);
        response.addProperty("shopName", user.shopName);
        response.addProperty("receiptDate", format("yyyy-MM-dd", time));
        response.addProperty("receiptTime", format("HH:mm:ss", time));
        return response;
    }

    /** Closes the open batch the call names: its open sales and refunds become settled (104); the totals are the card ones. */
    private JsonObject settle(JsonObject request, MerchantStore.User user, long now) {
        String batchNo = ledger.batchOf(user.terminalId);
        String sentBatchNo = MerchantStore.text(request, "batchNo"); // the app's settlement names none: it settles the open batch
        if (sentBatchNo != null && !batchNo.equals(sentBatchNo)) return BackendServer.error(ERROR_SETTLEMENT, "This batch is not the open one.");
        SalesLedger.Settlement settlement = new SalesLedger.Settlement();
        settlement.totalAmount = BigDecimal.ZERO;
        settlement.totalRefundedAmount = BigDecimal.ZERO;
        int qrSettled = 0;
        for (SalesLedger.Sale sale : ledger.salesOf(user)) {
            if (!batchNo.equals(sale.batchNo) || sale.status != SalesLedger.APPROVED) continue;
            sale.status = SalesLedger.SETTLED;
            if (sale.isQr) {
                qrSettled++;
                continue;
            }
            if (sale.isRefund) {
                settlement.totalRefundedAmount = settlement.totalRefundedAmount.add(sale.amount);
                settlement.noOfRefundedTransaction++;
            } else {
                settlement.totalAmount = settlement.totalAmount.add(sale.amount);
                settlement.noOfTransaction++;
                settlement.byPaymentMode.merge(String.valueOf(sale.applicationLabel), sale.amount, BigDecimal::add);
            }
        }
        if (settlement.noOfTransaction + settlement.noOfRefundedTransaction + qrSettled == 0) {
            return BackendServer.error(ERROR_SETTLEMENT, "There is nothing to settle.");
        }
        settlement.settlementID = user.terminalId + batchNo;
        settlement.merchantId = user.merchantId;
        settlement.terminalId = user.terminalId;
        settlement.batchNo = batchNo;
        settlement.time = now;
        ledger.settlements.add(settlement);
        ledger.closeBatch(user.terminalId);
        JsonObject response = new JsonObject();
        response.addProperty("batchNo", batchNo);
        response.addProperty("settleStatus", "SETTLED");
        response.addProperty("MD5Hash", BackendServer.hash(user.userID));
        return response;
    }

    private JsonObject settlementHistory(JsonObject request, MerchantStore.User user) {
        List<SalesLedger.Settlement> found = new ArrayList<>();
        for (SalesLedger.Settlement settlement : ledger.settlements) {
            if (settlement.terminalId.equals(user.terminalId)) found.add(0, settlement);
        }
        int perPage = pageSize(request);
        int from = Math.min(found.size(), (page(request) - 1) * perPage);
        int to = Math.min(found.size(), from + perPage);
        JsonArray list = new JsonArray();
        for (SalesLedger.Settlement settlement : found.subList(from, to)) {
            JsonObject item = new JsonObject();
            item.addProperty("mid", settlement.merchantId);
            item.addProperty("settlementID", settlement.settlementID);
            item.addProperty("settlementDateTimeMilis", String.valueOf(settlement.time));
            item.addProperty("totalAmount", dollars(settlement.totalAmount));
            list.add(item);
        }
        JsonObject response = new JsonObject();
        response.add("settlementList", list);
        response.addProperty("hasMore", to < found.size());
        response.addProperty("itemsPerPage", perPage);
        response.addProperty("pagingNo", page(request));
        return response;
    }

    private JsonObject settlementDetail(JsonObject request, MerchantStore.User user) {
        String id = MerchantStore.text(request, "settlementID");
        for (SalesLedger.Settlement settlement : ledger.settlements) {
            if (!settlement.terminalId.equals(user.terminalId) || !settlement.settlementID.equals(id)) continue;
            JsonObject detail = new JsonObject();
            detail.addProperty("mid", settlement.merchantId);
            detail.addProperty("settlementID", settlement.settlementID);
            detail.addProperty("settlementDateTimeMilis", String.valueOf(settlement.time));
            detail.addProperty("totalAmount", dollars(settlement.totalAmount));
            detail.addProperty("noOfTransaction", settlement.noOfTransaction);
            detail.addProperty("totalRefundedAmount", dollars(settlement.totalRefundedAmount));
            detail.addProperty("noOfRefundedTransaction", settlement.noOfRefundedTransaction);
            JsonArray modes = new JsonArray();
            settlement.byPaymentMode.forEach((mode, total) -> {
                JsonObject entry = new JsonObject();
                entry.addProperty("paymentModeId", mode);
                entry.addProperty("totalAmount", dollars(total));
                modes.add(entry);
            });
            detail.add("paymentTypeList", modes);
            JsonObject response = new JsonObject();
            response.addProperty("settlementID", settlement.settlementID);
            response.add("settlementDetail", detail);
            return response;
        }
        return BackendServer.error(ERROR_NOT_FOUND, "No such settlement.");
    }

    /** A QR code for the customer to pay; it waits (103) until paid or it lapses. */
    private JsonObject qrStart(JsonObject request, MerchantStore.User user, long now) {
        BigDecimal amount = amount(request, "amount");
        if (amount == null) return BackendServer.error(ERROR_AMOUNT, "The amount must be above zero.");
        SalesLedger.Sale sale = ledger.newSale(user, amount, now);
        sale.isQr = true;
        sale.status = SalesLedger.QR_PENDING;
        sale.paymentModeId = MerchantStore.text(request, "paymentModeId");
        sale.referenceNo = MerchantStore.text(request, "referenceNo");
        sale.qrId = store.newKey();
        sale.barcodeData = "QRPAY|" + user.merchantId + "|" + user.terminalId + "|" + amount.toPlainString() + "|" + sale.qrId;
        sale.qrExpiresAt = now + ledger.qrExpireMillis;
        JsonObject response = new JsonObject();
        response.addProperty("barcodeData", sale.barcodeData);
        response.addProperty("qrId", sale.qrId);
        response.addProperty("transactionRequestID", sale.transactionRequestID);
        response.addProperty("traceNo", sale.traceNo);
        response.addProperty("amount", amount.toPlainString());
        response.addProperty("amountNet", amount.toPlainString());
        response.addProperty("referenceNo", sale.referenceNo);
        response.addProperty("paymentModeId", sale.paymentModeId);
        response.addProperty("qrExpireTime", (int) (ledger.qrExpireMillis / 1000));
        response.addProperty("qrInquiryTime", 5); // the first status inquiry, then every interval
        response.addProperty("qrInquiryInterval", 5);
        return response;
    }

    /** Where a QR sale stands: paid (100), waiting (103), lapsed (130), cancelled (102) or refunded (106). */
    private JsonObject qrInquiry(JsonObject request, MerchantStore.User user, long now) {
        SalesLedger.Sale sale = findQr(request, user);
        if (sale == null) return BackendServer.error(ERROR_QR, "No such QR payment.");
        if (sale.status == SalesLedger.QR_PENDING && now > sale.qrExpiresAt) sale.status = SalesLedger.DECLINED;
        JsonObject response = new JsonObject();
        response.addProperty("qrId", sale.qrId);
        response.addProperty("transactionID", sale.transactionID);
        response.addProperty("transactionRequestID", String.valueOf(sale.transactionRequestID));
        response.addProperty("traceNo", sale.traceNo);
        response.addProperty("amount", sale.amount.toPlainString());
        response.add("approval", approval(sale, qrMessage(sale.status)));
        response.add("transactionDetail", detail(sale, user));
        return response;
    }

    /** The merchant scans the customer's wallet code: each code pays once. */
    private JsonObject qrScan(JsonObject request, MerchantStore.User user, long now) {
        BigDecimal amount = amount(request, "amount");
        if (amount == null) return BackendServer.error(ERROR_AMOUNT, "The amount must be above zero.");
        String code = MerchantStore.text(request, "barcodeData");
        if (code == null || code.trim().isEmpty()) return BackendServer.error(ERROR_QR, "No customer QR code was scanned.");
        for (SalesLedger.Sale sale : ledger.sales) {
            if (sale.isQr && code.equals(sale.maskedPAN)) return BackendServer.error(ERROR_QR, "This QR code has been used.");
        }
        SalesLedger.Sale sale = ledger.newSale(user, amount, now);
        sale.isQr = true;
        sale.maskedPAN = code;
        sale.paymentModeId = MerchantStore.text(request, "paymentModeId");
        sale.referenceNo = MerchantStore.text(request, "referenceNo");
        sale.qrId = store.newKey();
        approve(sale);
        JsonObject response = new JsonObject();
        response.addProperty("transactionID", sale.transactionID);
        response.addProperty("transactionRequestID", String.valueOf(sale.transactionRequestID)); // its receipt is sent by this ID
        response.addProperty("qrId", sale.qrId);
        response.add("approval", approval(sale, "Approved"));
        return response;
    }

    /** Cancels a QR sale still waiting, or refunds a paid one (up to what is left of it: refunded, 106, once nothing is). */
    private JsonObject qrRefund(JsonObject request, MerchantStore.User user, long now) {
        SalesLedger.Sale sale = findQr(request, user);
        if (sale == null) return BackendServer.error(ERROR_QR, "No such QR payment.");
        SalesLedger.Sale result = sale;
        if (sale.status == SalesLedger.QR_PENDING && now <= sale.qrExpiresAt) {
            sale.status = SalesLedger.VOIDED;
        } else if (sale.status == SalesLedger.APPROVED || sale.status == SalesLedger.SETTLED) {
            BigDecimal left = left(sale);
            BigDecimal amount = amount(request, "amount");
            if (amount == null) amount = left;
            if (amount.compareTo(left) > 0) return BackendServer.error(ERROR_AMOUNT, "The refund amount is above what is left of the sale's.");
            result = ledger.newSale(user, amount, now);
            result.isQr = true;
            result.isRefund = true;
            result.refundSourceTxId = sale.transactionID;
            result.paymentModeId = sale.paymentModeId;
            result.qrId = sale.qrId + "R";
            approve(result);
            if (amount.compareTo(left) == 0) sale.status = SalesLedger.REFUNDED;
        } else {
            return BackendServer.error(ERROR_QR, "This QR payment can no longer be cancelled or refunded.");
        }
        JsonObject response = new JsonObject();
        response.addProperty("transactionID", result.transactionID);
        response.addProperty("transactionRequestID", String.valueOf(result.transactionRequestID)); // the refund's receipt is sent by this ID
        response.addProperty("qrId", sale.qrId);
        response.addProperty("refundTrxID", MerchantStore.text(request, "refundTrxID"));
        response.add("approval", approval(result, "Approved"));
        if (result != sale) { // a refund made: the client takes 106 as the refund approved
            response.getAsJsonObject("approval").getAsJsonObject("status").addProperty("code", String.valueOf(SalesLedger.REFUNDED));
        }
        response.add("transactionDetail", detail(sale, user));
        return response;
    }

    private SalesLedger.Sale findQr(JsonObject request, MerchantStore.User user) {
        for (String name : new String[] {"qrId", "transactionID", "transactionRequestID"}) {
            SalesLedger.Sale sale = ledger.find(user, MerchantStore.text(request, name));
            if (sale != null && sale.isQr) return sale;
        }
        return null;
    }

    private void approve(SalesLedger.Sale sale) {
        sale.status = SalesLedger.APPROVED;
        sale.approvalCode = store.digits(6);
        sale.rrefNo = store.digits(12);
        sale.batchNo = ledger.batchOf(sale.terminalId);
    }

    private JsonObject paymentAnswer(SalesLedger.Sale sale, String message) {
        JsonObject response = new JsonObject();
        response.addProperty("type", "APP_RESULT");
        response.addProperty("transactionRequestID", String.valueOf(sale.transactionRequestID));
        response.addProperty("transactionID", sale.transactionID);
        response.addProperty("contactlessCVMType", sale.cvm);
        response.add("approval", approval(sale, message));
        return response;
    }

    private JsonObject approval(SalesLedger.Sale sale, String message) {
        JsonObject status = new JsonObject();
        status.addProperty("code", String.valueOf(sale.status));
        status.addProperty("message", message);
        JsonObject approval = new JsonObject();
        approval.add("status", status);
        approval.addProperty("transactionID", sale.transactionID);
        approval.addProperty("transactionRequestNo", String.valueOf(sale.transactionRequestID));
        approval.addProperty("amountAuthorized", sale.amount.toPlainString());
        approval.addProperty("amount", sale.amount.toPlainString()); // the QR refund's receipt shows this one
        approval.addProperty("authCode", sale.approvalCode);
        approval.addProperty("pan", sale.maskedPAN);
        approval.addProperty("cardHolderName", sale.cardHolderName);
        approval.addProperty("applicationLabel", sale.applicationLabel);
        // the client's card type codes (payment.CardType): 0 Visa, 1 MasterCard, -1 none
        approval.addProperty("cardType", "VISA".equals(sale.applicationLabel) ? 0 : "MASTERCARD".equals(sale.applicationLabel) ? 1 : -1);
        approval.addProperty("AIDICC", sale.aid);
        approval.addProperty("RREFNo", sale.rrefNo);
        approval.addProperty("traceNo", sale.traceNo);
        approval.addProperty("stan", sale.traceNo);
        approval.addProperty("batchNumber", sale.batchNo);
        approval.addProperty("receiptNumber", sale.traceNo);
        approval.addProperty("referenceNumber", sale.referenceNo);
        approval.addProperty("merchantIdentifier", sale.merchantId);
        approval.addProperty("terminalIdentifier", sale.terminalId);
        approval.addProperty("receiptDate", format("yyyy-MM-dd", sale.time));
        approval.addProperty("receiptTime", format("HH:mm:ss", sale.time));
        approval.addProperty("receiptUrl", ledger.receiptUrl(sale));
        approval.addProperty("isSignRequired", "01".equals(sale.cvm)); // the card's CVM the client reported: signature
        return approval;
    }

    private static JsonObject item(SalesLedger.Sale sale) {
        JsonObject item = new JsonObject();
        item.addProperty("transactionID", sale.transactionID);
        item.addProperty("transactionRequestID", sale.transactionRequestID);
        item.addProperty("transactionStatus", sale.status);
        item.addProperty("amountAuthorized", sale.amount.toPlainString());
        item.addProperty("approvalCode", sale.approvalCode);
        item.addProperty("maskedPAN", sale.maskedPAN);
        item.addProperty("applicationLabel", sale.applicationLabel);
        item.addProperty("cardType", "VISA".equals(sale.applicationLabel) ? 0 : "MASTERCARD".equals(sale.applicationLabel) ? 1 : -1); // as the approval
        item.addProperty("aidICC", sale.aid);
        item.addProperty("traceNo", sale.traceNo);
        item.addProperty("stan", sale.traceNo);
        item.addProperty("batchNo", sale.batchNo);
        item.addProperty("RREFNo", sale.rrefNo);
        item.addProperty("paymentModeId", sale.paymentModeId);
        item.addProperty("transactionDate", format("dd/MM/yy, HH:mm:ss", sale.time));
        item.addProperty("invoiceNumber", sale.traceNo);
        JsonObject application = new JsonObject();
        application.addProperty("MID", sale.merchantId);
        application.addProperty("TID", sale.terminalId);
        application.addProperty("applicationName", sale.applicationLabel);
        item.add("application", application);
        item.addProperty("transactionDateTimeMilis", String.valueOf(sale.time));
        item.addProperty("isVoidAllowed", sale.status == SalesLedger.APPROVED);
        item.addProperty("isRefundAllowed", refundable(sale));
        item.addProperty("isRefund", sale.isRefund);
        item.addProperty("qrId", sale.qrId);
        return item;
    }

    private JsonObject detail(SalesLedger.Sale sale, MerchantStore.User user) {
        JsonObject detail = item(sale);
        detail.remove("transactionRequestID");
        detail.remove("RREFNo");
        detail.remove("stan");
        detail.addProperty("amount", sale.amount.toPlainString());
        detail.addProperty("rrefNo", sale.rrefNo);
        detail.addProperty("cardHolderName", sale.cardHolderName);
        detail.addProperty("itemDescription", sale.itemDesc);
        detail.addProperty("transactionTime", format("HH:mm:ss", sale.time));
        detail.addProperty("refundSourceTxId", sale.refundSourceTxId);
        detail.addProperty("referenceNo", sale.referenceNo);
        detail.addProperty("receiptUrl", ledger.receiptUrl(sale));
        detail.addProperty("receiptNumber", sale.traceNo);
        // what is left to refund, in dollars: the QR refund takes it times 100 (QRMainActivity), the others read its digits; an approved QR sale is what qrRefund refunds
        detail.addProperty("maxRefundAllowed", refundable(sale) || sale.isQr && sale.status == SalesLedger.APPROVED ? dollars(left(sale)) : "0");
        detail.addProperty("isTransactionSuccessful", sale.status != SalesLedger.DECLINED && sale.status != SalesLedger.QR_PENDING);
        JsonArray refunds = new JsonArray();
        for (SalesLedger.Sale each : ledger.salesOf(user)) {
            if (sale.transactionID.equals(each.refundSourceTxId)) refunds.add(item(each));
        }
        detail.add("refundTransactionList", refunds);
        return detail;
    }

    /** A sale's amount less its refunds that stand (not voided or reversed). */
    private BigDecimal left(SalesLedger.Sale sale) {
        BigDecimal left = sale.amount;
        for (SalesLedger.Sale each : ledger.sales) {
            if (each.isRefund && counted(each) && sale.transactionID.equals(each.refundSourceTxId)) left = left.subtract(each.amount);
        }
        return left;
    }

    private static boolean refundable(SalesLedger.Sale sale) {
        return !sale.isRefund && sale.status == SalesLedger.SETTLED;
    }

    /** A total as the app reads it (TextFormat.formatNumberString: in dollars) of amounts kept as the client sends them (in cents). */
    static String dollars(BigDecimal cents) {
        return cents.movePointLeft(2).toPlainString();
    }

    /** A transaction that stands in the totals: approved and not voided (a refunded sale still counts). */
    private static boolean counted(SalesLedger.Sale sale) {
        return sale.status == SalesLedger.APPROVED || sale.status == SalesLedger.SETTLED || sale.status == SalesLedger.REFUNDED;
    }

    private static boolean matches(SalesLedger.Sale sale, String search) {
        String term = search.trim();
        return term.equals(sale.transactionID) || term.equals(sale.approvalCode) || term.equals(sale.referenceNo)
                || (sale.maskedPAN != null && sale.maskedPAN.endsWith(term));
    }

    private static String qrMessage(int status) {
        switch (status) {
            case SalesLedger.APPROVED: case SalesLedger.SETTLED: return "Approved";
            case SalesLedger.QR_PENDING: return "Waiting for the customer to pay.";
            case SalesLedger.VOIDED: return "Cancelled";
            case SalesLedger.REFUNDED: return "Refunded";
            default: return "The QR code has expired.";
        }
    }

    /** Why the card is declined, or null: a bad PAN, an expired card or a scheme the terminal does not take. */
    private static String declineReason(String[] card, long now) {
        if (card == null) return "Declined: unreadable card data.";
        if (!luhn(card[0])) return "Declined: invalid card number.";
        if (card[2] == null || card[2].compareTo(format("yyMM", now)) < 0) return "Declined: expired card.";
        if (scheme(card[0]) == null) return "Declined: card scheme not supported.";
        return null;
    }

    /** PAN, holder name and expiry (YYMM) of track 1 (%B<PAN>^<NAME>^<YYMM>…) or track 2 (;<PAN>=<YYMM>…). */
    static String[] readTrack(String data) {
        if (data == null) return null;
        String track = data.trim().replaceFirst("^[%;]?B?", "");
        java.util.regex.Matcher one = java.util.regex.Pattern.compile("^(\\d{12,19})\\^([^^]*)\\^(\\d{4})").matcher(track);
        if (one.find()) return new String[] {one.group(1), one.group(2).trim(), one.group(3)};
        java.util.regex.Matcher two = java.util.regex.Pattern.compile("^(\\d{12,19})[=D](\\d{4})").matcher(track);
        if (two.find()) return new String[] {two.group(1), null, two.group(2)};
        return null;
    }

    /**
     * PAN, holder name, expiry (YYMM) and AID from EMV TLV hex: track 2 equivalent (57) or PAN (5A) and expiry (5F24);
     * the AID from 4F, 84 or 9F06.
     */
    static String[] readTlv(String hex) {
        java.util.Map<String, String> tags = new java.util.HashMap<>();
        try {
            readTlv(hex == null ? "" : hex.trim().toUpperCase(), tags);
        } catch (RuntimeException e) {
            return null;
        }
        String name = null;
        if (tags.containsKey("5F20")) {
            StringBuilder text = new StringBuilder();
            String value = tags.get("5F20");
            for (int i = 0; i + 1 < value.length(); i += 2) text.append((char) Integer.parseInt(value.substring(i, i + 2), 16));
            name = text.toString().trim();
        }
        String aid = tags.containsKey("4F") ? tags.get("4F") : tags.containsKey("84") ? tags.get("84") : tags.get("9F06");
        if (tags.containsKey("57")) {
            String[] card = readTrack(tags.get("57"));
            if (card != null) return new String[] {card[0], name, card[2], aid};
        }
        if (!tags.containsKey("5A") || !tags.containsKey("5F24")) return null;
        return new String[] {tags.get("5A").replace("F", ""), name, tags.get("5F24").substring(0, 4), aid};
    }

    private static void readTlv(String hex, java.util.Map<String, String> tags) {
        int at = 0;
        while (at < hex.length()) {
            int first = Integer.parseInt(hex.substring(at, at + 2), 16);
            int end = at + 2;
            if ((first & 0x1F) == 0x1F) {
                while ((Integer.parseInt(hex.substring(end, end + 2), 16) & 0x80) != 0) end += 2;
                end += 2;
            }
            String tag = hex.substring(at, end);
            int length = Integer.parseInt(hex.substring(end, end + 2), 16);
            end += 2;
            if (length > 0x80) {
                int bytes = length - 0x80;
                length = Integer.parseInt(hex.substring(end, end + 2 * bytes), 16);
                end += 2 * bytes;
            }
            String value = hex.substring(end, end + 2 * length);
            if ((first & 0x20) != 0) readTlv(value, tags);
            else tags.put(tag, value);
            at = end + 2 * length;
        }
    }

    private static boolean luhn(String pan) {
        int sum = 0;
        for (int i = 0; i < pan.length(); i++) {
            int digit = pan.charAt(pan.length() - 1 - i) - '0';
            if (i % 2 == 1) digit = digit * 2 > 9 ? digit * 2 - 9 : digit * 2;
            sum += digit;
        }
        return sum % 10 == 0;
    }

    /** The schemes the profile tells the client it takes (supportedCardSchemes). */
    private static String scheme(String pan) {
        if (pan.startsWith("4")) return "VISA";
        if (pan.matches("^(5[1-5]|2[2-7]).*")) return "MASTERCARD";
        return null;
    }

    private static String mask(String pan) {
        StringBuilder masked = new StringBuilder(pan.substring(0, 6));
        for (int i = 10; i < pan.length(); i++) masked.append('*');
        return masked.append(pan.substring(pan.length() - 4)).toString();
    }

    static BigDecimal amount(JsonObject request, String name) {
        try {
            BigDecimal amount = new BigDecimal(MerchantStore.text(request, name).trim());
            return amount.signum() > 0 ? amount : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    static int page(JsonObject request) {
        JsonElement page = request.get("pagingNo");
        return page == null || page.getAsInt() < 1 ? 1 : page.getAsInt();
    }

    static int pageSize(JsonObject request) {
        JsonElement size = request.get("itemsPerPage");
        return size == null || size.getAsInt() < 1 ? 20 : size.getAsInt();
    }

    private static String format(String pattern, long time) {
        return new SimpleDateFormat(pattern).format(new Date(time));
    }
}
