/*
 * Stand-in for the mPOS backend server (not shipped with the app): its services around the sales,
 * written from app/auth2 (SendReceiptManager, NotificationListManager, OtpManager, CouponRequestManager,
 * ErrorLogManager) and the TMS job services (heartbeat, diagnostic, error and event logs): receipts
 * sent to the given e-mail/phone, the data file's notifications, one-time passwords, the coupons the
 * data file issued, and what terminals upload. Every answer comes from the SalesLedger and what the
 * call sends.
 */
package stubs.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

final class MerchantServices {

    static final String SEND_RECEIPT = "SEND_RECEIPT";
    static final String GET_NOTIFICATION_LIST = "GET_NOTIFICATION_LIST";
    static final String COUPON_LOGON = "COUPON_LOGON";
    static final String COUPON_VALIDATE = "COUPON_VALIDATE";
    static final String COUPON_UPDATE = "COUPON_UPDATE";
    static final String COUPON_RELEASE = "COUPON_RELEASE";
    static final String CASH_COUPON = "CASH_COUPON";
    static final String SEND_FORM = "SEND_FORM";
    static final String REQUEST_OTP = "REQUEST_OTP";
    static final String VALIDATE_OTP = "VALIDATE_OTP";
    static final String ERROR_LOG = "ERROR_LOG";
    static final String EVENT_LOG = "EVENT_LOG";
    static final String KEEP_ALIVE = "KEEP_ALIVE";
    static final String DIAGNOSTIC = "DIAGNOSTIC";

    /** Error codes: a wrong or lapsed OTP, a coupon refused, a receipt address refused. */
    static final String ERROR_OTP = "5035";
    static final String ERROR_COUPON = "8140";
    static final String ERROR_RECEIPT = "8150";

    /** Services answered by user ID, outside a login session: the coupon server's and the TMS uploads. */
    static final List<String> SESSIONLESS = Arrays.asList(COUPON_LOGON, COUPON_VALIDATE, COUPON_UPDATE,
            COUPON_RELEASE, CASH_COUPON, SEND_FORM, ERROR_LOG, EVENT_LOG, KEEP_ALIVE, DIAGNOSTIC);

    private final MerchantStore store;
    private final SalesLedger ledger;

    MerchantServices(MerchantStore store, SalesLedger ledger) {
        this.store = store;
        this.ledger = ledger;
    }

    /** The answer to one of these services (the caller has checked the name and found the user). */
    JsonObject serve(String serviceName, JsonObject request, MerchantStore.User user, long now) {
        if (SEND_RECEIPT.equals(serviceName)) return sendReceipt(request, user);
        if (GET_NOTIFICATION_LIST.equals(serviceName)) return notifications(request, user);
        if (REQUEST_OTP.equals(serviceName)) return requestOtp(request, user, now);
        if (VALIDATE_OTP.equals(serviceName)) return validateOtp(request, user, now);
        if (serviceName.startsWith("COUPON_")) return coupon(serviceName, request, user);
        if (CASH_COUPON.equals(serviceName)) return cashCoupon(request);
        if (SEND_FORM.equals(serviceName)) {
            if (!request.has("sendFormDAO")) return BackendServer.error(ERROR_COUPON, "The form is empty.");
            ledger.record(SEND_FORM, request.getAsJsonObject("sendFormDAO").deepCopy());
            return new JsonObject();
        }
        return upload(serviceName, request, user, now);
    }

    /** Sends the receipt to the e-mail and/or phone given and records where it went. */
    private JsonObject sendReceipt(JsonObject request, MerchantStore.User user) {
        String id = MerchantStore.text(request, "transactionID");
        SalesLedger.Sale sale = ledger.find(user, id != null ? id : MerchantStore.text(request, "transactionRequestID"));
        if (sale == null) return BackendServer.error(TransactionServices.ERROR_NOT_FOUND, "No such transaction.");
        String email = MerchantStore.text(request, "email");
        String mobileNo = MerchantStore.text(request, "mobileNo");
        boolean hasEmail = email != null && !email.trim().isEmpty();
        boolean hasMobile = mobileNo != null && !mobileNo.trim().isEmpty();
        if (!hasEmail && !hasMobile) return BackendServer.error(ERROR_RECEIPT, "An e-mail address or phone number is needed.");
        if (hasEmail && !email.trim().matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return BackendServer.error(ERROR_RECEIPT, "The e-mail address is not valid.");
        if (hasMobile && !mobileNo.trim().matches("\\+?\\d{7,15}")) return BackendServer.error(ERROR_RECEIPT, "The phone number is not valid.");
        String message = "receipt " + sale.transactionID + " " + TransactionServices.dollars(sale.amount) + " " + ledger.receiptUrl(sale); // the amount as a receipt reads it
        if (hasEmail) {
            store.mailTo(email, message);
            sale.receiptsSentTo.add(email.trim());
        }
        if (hasMobile) {
            store.mailTo(mobileNo, message);
            sale.receiptsSentTo.add(mobileNo.trim());
        }
        JsonObject response = new JsonObject();
        response.addProperty("transactionID", sale.transactionID);
        response.addProperty("custReceiptQR", ledger.receiptUrl(sale));
        response.addProperty("MD5Hash", BackendServer.hash(user.userID));
        return response;
    }

    /** The data file's notifications for everyone or for the user's merchant, newest first, paged. */
    private JsonObject notifications(JsonObject request, MerchantStore.User user) {
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject notification : ledger.notifications) {
            String mid = MerchantStore.text(notification, "MID");
            if (mid == null || mid.equals(user.merchantId)) found.add(0, notification);
        }
        int perPage = TransactionServices.pageSize(request);
        int from = Math.min(found.size(), (TransactionServices.page(request) - 1) * perPage);
        int to = Math.min(found.size(), from + perPage);
        JsonArray list = new JsonArray();
        for (JsonObject notification : found.subList(from, to)) {
            JsonObject item = notification.deepCopy();
            item.remove("MID");
            // the data a push of it carries: the app keeps it with each notification it lists
            JsonObject data = new JsonObject();
            data.addProperty("NOTIFICATION_CUSTOM_TITLE", MerchantStore.text(notification, "notificationTitle"));
            data.addProperty("NOTIFICATION_CUSTOM_BODY", MerchantStore.text(notification, "notificationMessage"));
            item.add("data", data);
            list.add(item);
        }
        JsonObject response = new JsonObject();
        response.add("notificationList", list);
        response.addProperty("hasMore", to < found.size());
        response.addProperty("itemsPerPage", perPage);
        response.addProperty("pagingNo", TransactionServices.page(request));
        return response;
    }

    private JsonObject requestOtp(JsonObject request, MerchantStore.User user, long now) {
        String sendTo = MerchantStore.text(request, "sendTo");
        if (sendTo == null || sendTo.trim().isEmpty()) sendTo = user.mobileNo != null ? user.mobileNo : user.email;
        if (sendTo == null) return BackendServer.error(ERROR_OTP, "There is no mobile number or e-mail address to send the code to.");
        String otp = store.digits(6);
        ledger.otps.put(user.userID.toLowerCase(), new String[] {otp, String.valueOf(now + ledger.otpExpireMillis)});
        store.mailTo(sendTo, "otp=" + otp);
        JsonObject response = new JsonObject();
        response.addProperty("sendTo", sendTo);
        return response;
    }

    /** The user's last OTP, once and before it lapses. */
    private JsonObject validateOtp(JsonObject request, MerchantStore.User user, long now) {
        String[] pending = ledger.otps.get(user.userID.toLowerCase());
        if (pending == null || now > Long.parseLong(pending[1]) || !pending[0].equals(MerchantStore.text(request, "otp"))) {
            return BackendServer.error(ERROR_OTP, "The one-time password is wrong or has expired.");
        }
        ledger.otps.remove(user.userID.toLowerCase());
        JsonObject response = new JsonObject();
        response.addProperty("otp", pending[0]);
        return response;
    }

    /**
     * Records what a terminal uploads. A heartbeat is answered from the terminal's TMS data: its
     * reader status and whether a diagnostic is wanted (until one comes in).
     */
    private JsonObject upload(String serviceName, JsonObject request, MerchantStore.User user, long now) {
        JsonObject record = request.deepCopy();
        record.remove("sessionKey");
        record.remove("nonce");
        record.addProperty("receivedAt", now);
        ledger.record(serviceName, record);
        JsonObject terminal = ledger.tms.get(user.terminalId);
        JsonObject response = new JsonObject();
        if (KEEP_ALIVE.equals(serviceName)) {
            String status = MerchantStore.text(terminal, "readerStatus");
            response.addProperty("readerStatus", status != null ? status : MerchantStore.text(request, "readerStatus"));
            response.addProperty("isDiagnosticNeeded", terminal.has("diagnosticNeeded") && terminal.get("diagnosticNeeded").getAsBoolean());
        } else if (DIAGNOSTIC.equals(serviceName)) {
            terminal.addProperty("diagnosticNeeded", false);
        }
        response.addProperty("userID", user.userID);
        return response;
    }

    /** Issues a cash coupon of the amount to the phone given (by SMS): a new coupon that validate then takes. */
    private JsonObject cashCoupon(JsonObject request) {
        JsonObject body = request.has("cashCouponDAO") ? request.getAsJsonObject("cashCouponDAO") : new JsonObject();
        BigDecimal amount = TransactionServices.amount(body, "amount");
        String phone = MerchantStore.text(body, "phone");
        if (amount == null || phone == null || !phone.trim().matches("\\+?\\d{7,15}")) {
            return BackendServer.error(ERROR_COUPON, "A cash coupon needs an amount and a phone number.");
        }
        SalesLedger.Coupon coupon = new SalesLedger.Coupon();
        coupon.couponCode = "CASH" + store.digits(8);
        coupon.couponType = "AMOUNT";
        coupon.couponValue = amount.movePointLeft(2); // the client's amount is in cents, the coupons' in dollars
        coupon.minAmount = coupon.couponValue;
        coupon.description = "Cash coupon of " + amount.toPlainString();
        ledger.coupons.put(coupon.couponCode, coupon);
        store.mailTo(phone, "coupon=" + coupon.couponCode);
        JsonObject response = new JsonObject();
        response.add("cashCouponDAO", body.deepCopy());
        return response;
    }

    /** Coupons issued in the data file or as cash coupons: validate holds one for a coupon transaction, update uses it, release frees it. */
    private JsonObject coupon(String serviceName, JsonObject request, MerchantStore.User user) {
        JsonObject response = new JsonObject();
        if (COUPON_LOGON.equals(serviceName)) { // answered in logonModelDAO, where the client reads it
            boolean hasCampaign = false;
            JsonObject logon = request.has("logonModelDAO") ? request.getAsJsonObject("logonModelDAO").deepCopy() : new JsonObject();
            for (SalesLedger.Coupon coupon : ledger.coupons.values()) {
                hasCampaign |= coupon.usedBy == null;
                if (coupon.usedBy == null && coupon.terms.has("question") && !logon.has("questionCode")) { // the campaign's survey
                    logon.addProperty("questionCode", coupon.couponCode);
                    logon.add("question", coupon.terms.get("question"));
                    logon.add("answerType", coupon.terms.get("answerType"));
                }
            }
            logon.addProperty("hasCampaign", hasCampaign);
            response.add("logonModelDAO", logon);
            return response;
        }
        String wrapper = COUPON_VALIDATE.equals(serviceName) ? "couponValidateDAO"
                : COUPON_UPDATE.equals(serviceName) ? "couponUpdateDAO" : "couponReleaseDAO";
        JsonObject body = request.has(wrapper) ? request.getAsJsonObject(wrapper) : new JsonObject();
        String code = MerchantStore.text(body, "couponCode");
        SalesLedger.Coupon coupon = code == null ? null : ledger.coupons.get(code.trim().toUpperCase());
        if (coupon == null) return BackendServer.error(ERROR_COUPON, "This coupon is not valid.");
        if (coupon.usedBy != null) return BackendServer.error(ERROR_COUPON, "This coupon has been used.");
        String transactionId = MerchantStore.text(body, "transactionId");
        JsonObject answer = body.deepCopy();
        if (COUPON_VALIDATE.equals(serviceName)) {
            BigDecimal amount = TransactionServices.amount(body, "amount"); // in cents, as the client sends it and takes the answer
            if (amount == null || amount.compareTo(coupon.minAmount.movePointRight(2)) < 0) {
                return BackendServer.error(ERROR_COUPON, "The amount is below this coupon's minimum of " + coupon.minAmount.toPlainString() + ".");
            }
            if (coupon.heldBy != null && !coupon.heldBy.equals(transactionId)) return BackendServer.error(ERROR_COUPON, "This coupon is in use.");
            BigDecimal discount = "PERCENTAGE".equalsIgnoreCase(coupon.couponType)
                    ? amount.multiply(coupon.couponValue).divide(new BigDecimal(100), 0, RoundingMode.HALF_UP)
                    : coupon.couponValue.movePointRight(2).setScale(0, RoundingMode.HALF_UP).min(amount);
            coupon.heldBy = transactionId != null ? transactionId : store.newKey();
            answer.addProperty("transactionId", coupon.heldBy);
            answer.addProperty("couponType", coupon.couponType);
            answer.addProperty("couponValue", coupon.couponValue.movePointRight(2).setScale(0, RoundingMode.HALF_UP).toPlainString());
            answer.addProperty("description", coupon.description);
            answer.addProperty("discountAmount", discount.toPlainString());
            answer.addProperty("roundingAdjustment", "0");
            answer.addProperty("netAmount", amount.subtract(discount).toPlainString());
            for (String term : coupon.terms.keySet()) answer.add(term, coupon.terms.get(term));
        } else {
            if (coupon.heldBy == null || !coupon.heldBy.equals(transactionId)) return BackendServer.error(ERROR_COUPON, "This coupon is not held for the transaction.");
            if (COUPON_UPDATE.equals(serviceName)) {
                String mposTransactionId = MerchantStore.text(body, "mposTransactionId");
                coupon.usedBy = mposTransactionId != null ? mposTransactionId : transactionId;
                ledger.record(COUPON_UPDATE, body); // with the survey's answer
            }
            coupon.heldBy = null;
        }
        response.add(wrapper, answer);
        return response;
    }
}
