/*
 * Stand-in for the mPOS backend server (not shipped with the app): the transactions it keeps for
 * each terminal (card and QR sales, refunds, voids), their settlement batches, the coupons it has
 * issued, the notifications it shows and what terminals upload (error/event logs, heartbeats,
 * diagnostics), seeded from the data file. All state is in memory.
 */
package stubs.backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class SalesLedger {

    /** Transaction statuses as the client tells them apart (history and detail screens). */
    static final int APPROVED = 100;
    static final int VOIDED = 102;
    static final int QR_PENDING = 103;
    static final int SETTLED = 104;
    static final int REFUNDED = 106;
    static final int VOIDED_REFUND = 107;
    static final int DECLINED = 130;

    static final class Sale {
        String transactionID;
        int transactionRequestID;
        String userID;
        String merchantId;
        String terminalId;
        String paymentModeId;
        String referenceNo;
        BigDecimal amount;
        /** Card data: the masked PAN and holder name of a card sale, the wallet code of a scanned QR sale. */
        String maskedPAN;
        String cardHolderName;
        String applicationLabel;
        /** The card application's AID (hex) of a tapped or inserted card. */
        String aid;
        /** The cardholder verification the client reported for a tapped card (contactlessCVMType, "01" signature). */
        String cvm;
        String approvalCode;
        String traceNo;
        String rrefNo;
        String batchNo;
        int status;
        boolean isRefund;
        String refundSourceTxId;
        boolean isQr;
        String qrId;
        /** The ID the client gave the sale itself (a kernel's host call): its reversal and result name it so. */
        String clientTransactionID;
        String barcodeData;
        long qrExpiresAt;
        long time;
        /** Confirmed (or its TC uploaded) by the client: no longer open to the client's reversal. */
        boolean confirmed;
        boolean signed;
        String itemDesc;
        final List<String> receiptsSentTo = new ArrayList<>();
    }

    static final class Settlement {
        String settlementID;
        String merchantId;
        String terminalId;
        String batchNo;
        long time;
        BigDecimal totalAmount;
        int noOfTransaction;
        BigDecimal totalRefundedAmount;
        int noOfRefundedTransaction;
        final Map<String, BigDecimal> byPaymentMode = new HashMap<>();
    }

    static final class Coupon {
        String couponCode;
        String couponType;
        BigDecimal couponValue;
        BigDecimal minAmount;
        String description;
        /** What validate also answers when the data file gives it: the QR types (Branelia codes) and payment options the coupon may be paid with, the survey question and its answer type (RATING or YESNO). */
        JsonObject terms = new JsonObject();
        /** The coupon transaction holding it between validate and update/release, and its use once updated. */
        String heldBy;
        String usedBy;
    }

    final List<Sale> sales = new ArrayList<>();
    final List<Settlement> settlements = new ArrayList<>();
    /** The open batch number of each terminal, by TID. */
    final Map<String, Integer> batches = new HashMap<>();
    final Map<String, Coupon> coupons = new HashMap<>();
    final List<JsonObject> notifications = new ArrayList<>();
    /** Uploaded error logs, event logs, heartbeats and diagnostics, by kind ("ERROR_LOG" ...), oldest first. */
    final Map<String, List<JsonObject>> uploads = new HashMap<>();
    /** Terminal management data by TID: reader status and whether a diagnostic is wanted. */
    final Map<String, JsonObject> tms = new HashMap<>();
    /** Pending one-time passwords by user ID: the code and when it lapses. */
    final Map<String, String[]> otps = new HashMap<>();
    final long qrExpireMillis;
    final long otpExpireMillis;
    final String receiptBaseUrl;
    private int nextRequestID = 1;
    private int nextTrace = 1;

    SalesLedger(JsonObject data) {
        JsonObject settings = data.getAsJsonObject("transactions");
        this.qrExpireMillis = settings.get("qrExpireSeconds").getAsLong() * 1000L;
        this.otpExpireMillis = settings.get("otpExpireSeconds").getAsLong() * 1000L;
        this.receiptBaseUrl = settings.get("receiptBaseUrl").getAsString();
        for (JsonElement element : settings.getAsJsonArray("coupons")) {
            JsonObject seed = element.getAsJsonObject();
            Coupon coupon = new Coupon();
            coupon.couponCode = seed.get("couponCode").getAsString();
            coupon.couponType = seed.get("couponType").getAsString();
            coupon.couponValue = new BigDecimal(seed.get("couponValue").getAsString());
            coupon.minAmount = new BigDecimal(seed.get("minAmount").getAsString());
            coupon.description = MerchantStore.text(seed, "description");
            for (String term : new String[]{"qrTypeList", "paymentOptions", "question", "answerType"}) {
                if (seed.has(term)) coupon.terms.add(term, seed.get(term));
            }
            coupons.put(coupon.couponCode.toUpperCase(), coupon);
        }
        for (JsonElement element : settings.getAsJsonArray("notifications")) {
            notifications.add(element.getAsJsonObject());
        }
        for (JsonElement merchant : data.getAsJsonArray("merchants")) {
            for (JsonElement terminal : merchant.getAsJsonObject().getAsJsonArray("terminals")) {
                JsonObject seed = terminal.getAsJsonObject();
                JsonObject terminalData = seed.has("tms") ? seed.getAsJsonObject("tms") : new JsonObject();
                tms.put(seed.get("TID").getAsString(), terminalData);
            }
        }
    }

    String batchOf(String terminalId) {
        return String.format("%06d", batches.computeIfAbsent(terminalId, k -> 1));
    }

    void closeBatch(String terminalId) {
        batches.put(terminalId, batches.computeIfAbsent(terminalId, k -> 1) + 1);
    }

    Sale newSale(MerchantStore.User user, BigDecimal amount, long now) {
        Sale sale = new Sale();
        sale.transactionRequestID = nextRequestID++;
        sale.transactionID = user.merchantId + user.terminalId + now + sale.transactionRequestID;
        sale.userID = user.userID;
        sale.merchantId = user.merchantId;
        sale.terminalId = user.terminalId;
        sale.amount = amount;
        sale.traceNo = String.format("%06d", nextTrace++);
        sale.batchNo = batchOf(user.terminalId);
        sale.time = now;
        sales.add(sale);
        return sale;
    }

    /** The terminal's transaction with this transaction ID, request ID, QR ID or the client's own ID, or null. */
    Sale find(MerchantStore.User user, String id) {
        if (id == null) return null;
        for (Sale sale : sales) {
            if (sale.terminalId.equals(user.terminalId) && (id.equals(sale.transactionID)
                    || id.equals(String.valueOf(sale.transactionRequestID)) || id.equals(sale.qrId) || id.equals(sale.clientTransactionID))) {
                return sale;
            }
        }
        return null;
    }

    /** The terminal's transactions, newest first. */
    List<Sale> salesOf(MerchantStore.User user) {
        List<Sale> list = new ArrayList<>();
        for (int i = sales.size() - 1; i >= 0; i--) {
            if (sales.get(i).terminalId.equals(user.terminalId)) list.add(sales.get(i));
        }
        return list;
    }

    String receiptUrl(Sale sale) {
        return receiptBaseUrl + sale.transactionID;
    }

    void record(String kind, JsonObject upload) {
        uploads.computeIfAbsent(kind, k -> new ArrayList<>()).add(upload);
    }
}
