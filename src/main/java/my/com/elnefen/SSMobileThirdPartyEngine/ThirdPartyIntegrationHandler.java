/*
 * Carries payment requests and their results between this app and another app, in both directions,
 * over Android intents. An outgoing request goes through requestMPOSIntegration, which writes
 * every field as an extra whose key and value both pass through encryptValue, then launches the
 * target through sendRequestIntent and startIntentActivity. An incoming request is read by
 * processRequestThirdPartyIntegration, either from a URI query checked against a hash (web
 * payment) or from encrypted extras that bundleToMap decrypts. The reply goes back through
 * responseThirdPartyIntegration as a hashed URI or as encrypted extras, and
 * processResponseMPOSIntegration reads such extras back into a response object. The singleton, the
 * shared description list and the isWebPayment, isHTTPS and isNewCrypto flags carry state between
 * these calls, so a request must be processed before its reply is built, and getInstance must run
 * before the description list is used because the list is created there.
 */
package my.com.elnefen.SSMobileThirdPartyEngine;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.google.gson.Gson;

import app.codec.TextUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

import app.json.JsonUtils;

import my.com.elnefen.SSMobileThirdPartyEngine.model.vo.ThirdPartyDescriptionListVO;
import my.com.elnefen.SSMobileThirdPartyEngine.model.vo.ThirdPartyDescriptionVO;
import my.com.elnefen.SSMobileThirdPartyEngine.model.vo.ThirdPartyEppPackageVO;
import my.com.elnefen.SSMobileThirdPartyEngine.model.vo.ThirdPartyIntegrationRequestVO;
import my.com.elnefen.SSMobileThirdPartyEngine.model.vo.ThirdPartyIntegrationResponseVO;
import my.com.elnefen.SSMobileThirdPartyEngine.model.vo.ThirdPartyRecurringPaymentVO;
import my.com.elnefen.SSMobileThirdPartyEngine.shared.ThirdPartyEnum;

import app.util.hex.HexUtils;

import crypto.CipherUtil;
import crypto.CryptoUtils;

import org.junit.Assert;

/**
 * All handling and processing of 3rd Party MPOS App Intentis handled via this handler class
 */
public final class ThirdPartyIntegrationHandler {

    /**
     * @brief Default constructor
     */
    public ThirdPartyIntegrationHandler() {
        // JUnit's assertNull throws an AssertionError when a singleton already exists, so a second
        // direct construction fails; getInstance only reaches this constructor while instance is
        // still null. The shared description list is not created here, only in getInstance, so an
        // object built directly does not make the list usable.
        Assert.assertNull("Duplication of singleton instance", instance);
    }

    /**
     * @brief Use the WebPayment payload to Build Response URI
     */
    public static Uri buildResponseUri(ThirdPartyIntegrationResponseVO thirdPartyIntegrationResponseVO) {
        // All three strings start empty and are filled inside the try block. UTF-8 is a charset
        // every Java runtime must support, so the catch below is not expected to run, and the URI
        // is built from whatever data holds at the end.
        String hash = "";
        String urlStr = "";
        String data = "";

        // The scheme comes from the static isHTTPS flag, which processRequestThirdPartyIntegration
        // resets to false for each web request and sets to true only when the query carried
        // isHTTPS=TRUE. With no web request processed yet the default false gives http.
        urlStr += isHTTPS ? "https" : "http";

        // Construct response URI.
        urlStr += "://" + thirdPartyIntegrationResponseVO.getThirdPartyUrl() + "?";

        // Status
        try {
            // Each field follows the same pattern: a null or empty value yields an empty parameter
            // such as "status=&", anything else is URL-encoded as UTF-8, and every pair ends with
            // "&". For a status code of 00 this appends "status=00&". Fields read through
            // String.valueOf turn a null into the four-letter text null, which is not empty, so
            // those parameters carry that text rather than an empty value.
            data += "status=" + (TextUtil.isNullOrEmpty(thirdPartyIntegrationResponseVO.getStatusCode()) ? "" : URLEncoder.encode(thirdPartyIntegrationResponseVO.getStatusCode(), "UTF-8")) + "&";

            // Status message
            data += "status_msg=" + (TextUtil.isNullOrEmpty(thirdPartyIntegrationResponseVO.getStatusMessage()) ? "" : URLEncoder.encode(thirdPartyIntegrationResponseVO.getStatusMessage(), "UTF-8")) + "&";

            // Currency
            data += "currency=" + (TextUtil.isNullOrEmpty(thirdPartyIntegrationResponseVO.getCurrency()) ? "" : URLEncoder.encode(thirdPartyIntegrationResponseVO.getCurrency(), "UTF-8")) + "&";

            // Approval code
            data += "approval_code=" + (TextUtil.isNullOrEmpty(thirdPartyIntegrationResponseVO.getApprovalCode()) ? "" : URLEncoder.encode(thirdPartyIntegrationResponseVO.getApprovalCode(), "UTF-8")) + "&";

            // Transaction ID
            data += "trans_id=" + (TextUtil.isNullOrEmpty(thirdPartyIntegrationResponseVO.getTransactionID()) ? "" : URLEncoder.encode(thirdPartyIntegrationResponseVO.getTransactionID(), "UTF-8")) + "&";

            // Transaction Request ID
            data += "trans_request_id=" + (TextUtil.isNullOrEmpty(thirdPartyIntegrationResponseVO.getTransactionRequestID()) ? "" : URLEncoder.encode(thirdPartyIntegrationResponseVO.getTransactionRequestID(), "UTF-8")) + "&";

            // Transaction Detail Id
            data += "trans_detail_id=" + (TextUtil.isNullOrEmpty(thirdPartyIntegrationResponseVO.getTransactionDetailID()) ? "" : URLEncoder.encode(thirdPartyIntegrationResponseVO.getTransactionDetailID(), "UTF-8")) + "&";

            // Application Label
            data += "app_label=" + (TextUtil.isNullOrEmpty(thirdPartyIntegrationResponseVO.getApplicationLabel()) ? "" : URLEncoder.encode(thirdPartyIntegrationResponseVO.getApplicationLabel(), "UTF-8")) + "&";

            // Amount
            data += "amount=" + (TextUtil.isNullOrEmpty(thirdPartyIntegrationResponseVO.getAmount()) ? "" : URLEncoder.encode(thirdPartyIntegrationResponseVO.getAmount(), "UTF-8")) + "&";

            // Merchant data
            data += "merchant_data=" + (TextUtil.isNullOrEmpty(thirdPartyIntegrationResponseVO.getMerchantData()) ? "" : URLEncoder.encode(thirdPartyIntegrationResponseVO.getMerchantData(), "UTF-8")) + "&";

            // Trace no
            data += "trace_no=" + (TextUtil.isNullOrEmpty(thirdPartyIntegrationResponseVO.getTraceNo()) ? "" : URLEncoder.encode(thirdPartyIntegrationResponseVO.getTraceNo(), "UTF-8")) + "&";

            // Card no
            data += "card_no=" + (TextUtil.isNullOrEmpty(thirdPartyIntegrationResponseVO.getCardNo()) ? "" : URLEncoder.encode(thirdPartyIntegrationResponseVO.getCardNo(), "UTF-8")) + "&";

            // Card type
            data += "card_type=" + (TextUtil.isNullOrEmpty(thirdPartyIntegrationResponseVO.getCardType()) ? "" : URLEncoder.encode(thirdPartyIntegrationResponseVO.getCardType(), "UTF-8")) + "&";

            // Card holder name
            data += "card_holder=" + (TextUtil.isNullOrEmpty(thirdPartyIntegrationResponseVO.getCardHolderName()) ? "" : URLEncoder.encode(thirdPartyIntegrationResponseVO.getCardHolderName(), "UTF-8")) + "&";

            // Transaction unique id
            data += "transaction_unique_id=" + (TextUtil.isNullOrEmpty(thirdPartyIntegrationResponseVO.getTransactionUniqueID()) ? "" : URLEncoder.encode(thirdPartyIntegrationResponseVO.getTransactionUniqueID(), "UTF-8")) + "&";

            // Transaction reader SN
            data += "transaction_reader_sn=" + (TextUtil.isNullOrEmpty(thirdPartyIntegrationResponseVO.getTransactionReaderSN()) ? "" : URLEncoder.encode(thirdPartyIntegrationResponseVO.getTransactionReaderSN(), "UTF-8")) + "&";

            // UUID
            data += "uuid=" + (TextUtil.isNullOrEmpty(thirdPartyIntegrationResponseVO.getUuid()) ? "" : URLEncoder.encode(thirdPartyIntegrationResponseVO.getUuid(), "UTF-8")) + "&";

            // Reference No
            data += "reference_no=" + (TextUtil.isNullOrEmpty(thirdPartyIntegrationResponseVO.getReferenceNo()) ? "" : URLEncoder.encode(thirdPartyIntegrationResponseVO.getReferenceNo(), "UTF-8")) + "&";

            // Refund Reference No
            data += "refund_reference_no=" + (TextUtil.isNullOrEmpty(thirdPartyIntegrationResponseVO.getRefundReferenceNo()) ? "" : URLEncoder.encode(thirdPartyIntegrationResponseVO.getRefundReferenceNo(), "UTF-8")) + "&";

            // Action Type
            data += "action_type=" + (TextUtil.isNullOrEmpty(String.valueOf(thirdPartyIntegrationResponseVO.getActionType())) ? "" : URLEncoder.encode(String.valueOf(thirdPartyIntegrationResponseVO.getActionType()), "UTF-8")) + "&";

            // QR ID
            data += "qr_id=" + (TextUtil.isNullOrEmpty(thirdPartyIntegrationResponseVO.getQrID()) ? "" : URLEncoder.encode(thirdPartyIntegrationResponseVO.getQrID(), "UTF-8")) + "&";

            // QR Type
            data += "qr_type=" + (TextUtil.isNullOrEmpty(String.valueOf(thirdPartyIntegrationResponseVO.getQRType())) ? "" : URLEncoder.encode(String.valueOf(thirdPartyIntegrationResponseVO.getQRType()), "UTF-8")) + "&";

            // QR Original ID
            data += "qr_ori_id=" + (TextUtil.isNullOrEmpty(thirdPartyIntegrationResponseVO.getQrOriID()) ? "" : URLEncoder.encode(thirdPartyIntegrationResponseVO.getQrOriID(), "UTF-8")) + "&";

            // RPP ID
            data += "rpp_id=" + (TextUtil.isNullOrEmpty(thirdPartyIntegrationResponseVO.getRppID()) ? "" : URLEncoder.encode(thirdPartyIntegrationResponseVO.getRppID(), "UTF-8")) + "&";

            // RPP Original ID
            data += "rpp_ori_id=" + (TextUtil.isNullOrEmpty(thirdPartyIntegrationResponseVO.getRppOriID()) ? "" : URLEncoder.encode(thirdPartyIntegrationResponseVO.getRppOriID(), "UTF-8")) + "&";

            // NFC Type
            data += "nfc_type=" + (TextUtil.isNullOrEmpty(String.valueOf(thirdPartyIntegrationResponseVO.getNFCType())) ? "" : URLEncoder.encode(String.valueOf(thirdPartyIntegrationResponseVO.getNFCType()), "UTF-8")) + "&";

            // Timeout
            data += "timeout=" + (TextUtil.isNullOrEmpty(String.valueOf(thirdPartyIntegrationResponseVO.getTimeout())) ? "" : URLEncoder.encode(String.valueOf(thirdPartyIntegrationResponseVO.getTimeout()), "UTF-8")) + "&";

            // Encrypt PAN
            data += "encrypted_pan=" + (TextUtil.isNullOrEmpty(String.valueOf(thirdPartyIntegrationResponseVO.getEncryptedPan())) ? "" : URLEncoder.encode(String.valueOf(thirdPartyIntegrationResponseVO.getEncryptedPan()), "UTF-8")) + "&";

            // Expiry Date
            data += "expiry_date=" + (TextUtil.isNullOrEmpty(String.valueOf(thirdPartyIntegrationResponseVO.getExpiryDate())) ? "" : URLEncoder.encode(String.valueOf(thirdPartyIntegrationResponseVO.getExpiryDate()), "UTF-8")) + "&";

            // Balance Amount
            data += "balance_amount=" + (TextUtil.isNullOrEmpty(String.valueOf(thirdPartyIntegrationResponseVO.getBalanceAmount())) ? "" : URLEncoder.encode(String.valueOf(thirdPartyIntegrationResponseVO.getBalanceAmount()), "UTF-8")) + "&";

            // ReccurringPayment
            data += "recurring_payment_vo=" + (TextUtil.isNullOrEmpty(String.valueOf(thirdPartyIntegrationResponseVO.getThirdPartyRecurringPaymentVO())) ? "" : URLEncoder.encode(String.valueOf(thirdPartyIntegrationResponseVO.getThirdPartyRecurringPaymentVO()), "UTF-8")) + "&";

            // Installment Paymet
            data += "installment_payment_vo=" + (TextUtil.isNullOrEmpty(String.valueOf(thirdPartyIntegrationResponseVO.getThirdPartyEppPackageVO())) ? "" : URLEncoder.encode(String.valueOf(thirdPartyIntegrationResponseVO.getThirdPartyEppPackageVO()), "UTF-8")) + "&";

            // Hash
            hash = "HASH_SALT_PLACEHOLDER";
            // The hash input is the fixed prefix string followed by the entire query built above,
            // including the trailing ampersand left by the last field. The receiver must rebuild
            // exactly this character sequence, in this field order, for its own hash to match.
            hash += data;
            // The prefixed text is first turned into hex text by HexUtils.stringToHex and only
            // that hex text is passed to CipherUtil.hash. The hash is computed before it is
            // appended, so it never covers itself.
            hash = CipherUtil.hash(HexUtils.stringToHex(hash));

            // hash is the only parameter not followed by an ampersand, so it always ends the
            // query; the hash itself is URL-encoded but not checked for emptiness like the other
            // fields.
            data += "hash=" + URLEncoder.encode(hash, "UTF-8");

            // The logged text is the full query including the hash, written at info level without
            // the isInfoEnabled guard used elsewhere.
            ThirdPartyIntegrationAPI.getLogger().info("Response (WebPayment) : " + data);

        } catch (UnsupportedEncodingException e) {
        }

        // The result is the scheme, then ://, then the third-party URL value exactly as stored,
        // then ? and the query. Because getThirdPartyUrl is inserted without encoding, it must
        // already be a host and path without its own scheme or query.
        return Uri.parse(urlStr + data);
    }

    /**
     * @brief Send App Intent to other Application
     * @param context Application Context
     * @param thirdPartyIntegrationRequestVO Request to log
     * @param intent Intent to launch
     * @param compareHash Description string to log
     */
    public static final void sendRequestIntent(Context context, ThirdPartyIntegrationRequestVO thirdPartyIntegrationRequestVO, Intent intent, String compareHash) {

        // The intent is turned into a plain view launch whatever the caller set before;
        // requestMPOSIntegration passes either the target's launch intent or an empty one.
        intent.setAction(Intent.ACTION_VIEW);
        // The launcher category is added on top of any category the launch intent already had.
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        // The two flags are separate bits, so adding them gives the same value as a bitwise OR.
        // NEW_TASK lets the start work from a Context that is not an Activity, and CLEAR_TOP
        // brings an existing instance of the target forward instead of stacking a new one.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP + Intent.FLAG_ACTIVITY_NEW_TASK);

        // By this point putDescriptionArray or putDescriptionMap has already serialised the shared
        // description list into the intent, so it is cleared here to make the next request start
        // with no items.
        arrThirdPartyDescriptionVO.clear();

        // The request summary is only built when info logging is on, which avoids the string
        // concatenation otherwise; compareHash is the encrypted description text returned by the
        // put methods and may be null.
        if (ThirdPartyIntegrationAPI.getLogger().isInfoEnabled()) {
            String data = thirdPartyIntegrationRequestVO.getReferenceNo() + " | ";
            data += thirdPartyIntegrationRequestVO.getRefundReferenceNo() + " | ";
            data += thirdPartyIntegrationRequestVO.getUuid() + " | ";
            data += thirdPartyIntegrationRequestVO.getReturnUrl() + " | " + thirdPartyIntegrationRequestVO.getDeveloperId() + " | ";
            data += thirdPartyIntegrationRequestVO.getMerchantData() + " | ";
            data += thirdPartyIntegrationRequestVO.getStatusUrl() + " | " + thirdPartyIntegrationRequestVO.getCurrency() + " | ";
            data += thirdPartyIntegrationRequestVO.getAmount() + " | " + thirdPartyIntegrationRequestVO.getCustomerEmail() + " | " + thirdPartyIntegrationRequestVO.getCustomerMobileNo() + " | " + compareHash + " | ";
            data += thirdPartyIntegrationRequestVO.getThirdPartyUserID() + " | ";
            data += thirdPartyIntegrationRequestVO.getTransactionUniqueID() + " | ";
            data += thirdPartyIntegrationRequestVO.getTransactionReaderSN() + " | ";
            data += thirdPartyIntegrationRequestVO.isMposAutoLogout() + " | ";
            data += thirdPartyIntegrationRequestVO.getActionType() + " | ";
            data += thirdPartyIntegrationRequestVO.getQrID() + " | ";
            data += thirdPartyIntegrationRequestVO.getQRType() + " | ";
            data += thirdPartyIntegrationRequestVO.getNFCType() + " | ";
            data += thirdPartyIntegrationRequestVO.getIntegrationType();

            ThirdPartyIntegrationAPI.getLogger().info("Request: " + data);
            // getExtras is not null on the requestMPOSIntegration path because putRequestExtras
            // always writes at least the thirdPartyRequest marker into this intent.
            ThirdPartyIntegrationAPI.getLogger().info("Encrypted Request: " + intent.getExtras().toString());
        }
        // getInstance is called here rather than a stored object because startIntentActivity reads
        // the delegate from the singleton; a launch failure is reported to that delegate instead
        // of being thrown.
        getInstance().startIntentActivity(context, intent);
    }

    /**
     * @brief Singleton access function for ThirdPartyIntegrationHandler
     */
    public static ThirdPartyIntegrationHandler getInstance() {
        // Lazy creation with no locking; the first caller creates both the singleton and the
        // shared description list.
        if (instance == null) {
            instance = new ThirdPartyIntegrationHandler();
            // This is the only place the shared list is created, so any use of
            // arrThirdPartyDescriptionVO before the first getInstance call finds it null.
            arrThirdPartyDescriptionVO = new ArrayList<ThirdPartyDescriptionVO>();
        }
        // Every later call returns the same object, so the delegate set through setDelegate stays
        // attached to all launches.
        return instance;
    }

    /**
     * @brief Put the encrypted request values into the intent extras
     * @param thirdPartyIntegrationRequestVO Request values
     * @param intent Intent that receives the extras
     */
    public static final void putRequestExtras(ThirdPartyIntegrationRequestVO thirdPartyIntegrationRequestVO, Intent intent) {

        // With a null argument the extras go into a new Intent that only this call sees;
        // requestMPOSIntegration always passes a non-null one.
        if (intent == null) {
            intent = new Intent();
        }

        // Both the key and the value of every extra are passed through encryptValue, so the
        // receiver has to decrypt keys as well as values, which bundleToMap does. The decrypted
        // key thirdPartyRequest is the marker processRequestThirdPartyIntegration requires before
        // it builds a request.
        intent.putExtra(getInstance().encryptValue("thirdPartyRequest"), getInstance().encryptValue("TRUE"));

        // encryptValue returns null for a null or empty input and nullToEmpty turns that into an
        // empty string, so every one of these keys is always present; a missing field arrives as
        // an empty extra rather than an absent one.
        intent.putExtra(getInstance().encryptValue("url"), getInstance().nullToEmpty(getInstance().encryptValue(thirdPartyIntegrationRequestVO.getReturnUrl())));
        intent.putExtra(getInstance().encryptValue("id"), getInstance().nullToEmpty(getInstance().encryptValue(thirdPartyIntegrationRequestVO.getDeveloperId())));
        intent.putExtra(getInstance().encryptValue("merchant_data"), getInstance().nullToEmpty(getInstance().encryptValue(thirdPartyIntegrationRequestVO.getMerchantData())));
        intent.putExtra(getInstance().encryptValue("status_url"), getInstance().nullToEmpty(getInstance().encryptValue(thirdPartyIntegrationRequestVO.getStatusUrl())));
        intent.putExtra(getInstance().encryptValue("currency"), getInstance().nullToEmpty(getInstance().encryptValue(thirdPartyIntegrationRequestVO.getCurrency())));
        intent.putExtra(getInstance().encryptValue("amount"), getInstance().nullToEmpty(getInstance().encryptValue(thirdPartyIntegrationRequestVO.getAmount())));
        intent.putExtra(getInstance().encryptValue("cust_email"), getInstance().nullToEmpty(getInstance().encryptValue(thirdPartyIntegrationRequestVO.getCustomerEmail())));
        intent.putExtra(getInstance().encryptValue("cust_mobile"), getInstance().nullToEmpty(getInstance().encryptValue(thirdPartyIntegrationRequestVO.getCustomerMobileNo())));
        intent.putExtra(getInstance().encryptValue("return_intent_name"), getInstance().nullToEmpty(getInstance().encryptValue(thirdPartyIntegrationRequestVO.getReturnIntentName())));
        intent.putExtra(getInstance().encryptValue("auth_token"), getInstance().nullToEmpty(getInstance().encryptValue(thirdPartyIntegrationRequestVO.getAuthToken())));
        intent.putExtra(getInstance().encryptValue("transaction_token"), getInstance().nullToEmpty(getInstance().encryptValue(thirdPartyIntegrationRequestVO.getTransactionToken())));
        intent.putExtra(getInstance().encryptValue("third_party_user_id"), getInstance().nullToEmpty(getInstance().encryptValue(thirdPartyIntegrationRequestVO.getThirdPartyUserID())));
        // String.valueOf turns a null action type into the text null, which the reading side
        // treats as absent by comparing against "null" ignoring case, and then falls back to
        // ActionTypeUndefined.
        intent.putExtra(getInstance().encryptValue("action_type"), getInstance().nullToEmpty(getInstance().encryptValue(String.valueOf(thirdPartyIntegrationRequestVO.getActionType()))));
        // The integration type goes through the same String.valueOf path, so a null one is also
        // sent as the text null.
        intent.putExtra(getInstance().encryptValue("integration_type"), getInstance().nullToEmpty(getInstance().encryptValue(String.valueOf(thirdPartyIntegrationRequestVO.getIntegrationType()))));
        // The separator travels as its own extra; the reading side falls back to "|" when it is
        // empty or the text null.
        intent.putExtra(getInstance().encryptValue("value_separator"), getInstance().nullToEmpty(getInstance().encryptValue(String.valueOf(thirdPartyIntegrationRequestVO.getValueSeparator()))));

        // These identifiers are copied one to one; the reading side puts them back into the same
        // setters with no conversion.
        intent.putExtra(getInstance().encryptValue("transaction_unique_id"), getInstance().nullToEmpty(getInstance().encryptValue(thirdPartyIntegrationRequestVO.getTransactionUniqueID())));
        intent.putExtra(getInstance().encryptValue("transaction_reader_sn"), getInstance().nullToEmpty(getInstance().encryptValue(thirdPartyIntegrationRequestVO.getTransactionReaderSN())));
        intent.putExtra(getInstance().encryptValue("uuid"), getInstance().nullToEmpty(getInstance().encryptValue(thirdPartyIntegrationRequestVO.getUuid())));
        intent.putExtra(getInstance().encryptValue("reference_no"), getInstance().nullToEmpty(getInstance().encryptValue(thirdPartyIntegrationRequestVO.getReferenceNo())));
        intent.putExtra(getInstance().encryptValue("refund_reference_no"), getInstance().nullToEmpty(getInstance().encryptValue(thirdPartyIntegrationRequestVO.getRefundReferenceNo())));

        // QRID
        intent.putExtra(getInstance().encryptValue("qr_id"), getInstance().nullToEmpty(getInstance().encryptValue(thirdPartyIntegrationRequestVO.getQrID())));
        // QRType
        intent.putExtra(getInstance().encryptValue("qr_type"), getInstance().nullToEmpty(getInstance().encryptValue(String.valueOf(thirdPartyIntegrationRequestVO.getQRType()))));
        // NFCType
        intent.putExtra(getInstance().encryptValue("nfc_type"), getInstance().nullToEmpty(getInstance().encryptValue(String.valueOf(thirdPartyIntegrationRequestVO.getNFCType()))));
        // TIMEOUT
        intent.putExtra(getInstance().encryptValue("timeout"), getInstance().nullToEmpty(getInstance().encryptValue(String.valueOf(thirdPartyIntegrationRequestVO.getTimeout()))));

        // The recurring payment object is serialised to JSON with Gson and then encrypted as one
        // value; the extra is left out entirely when the object is null, which is what the
        // reader's null check on this key relies on.
        if (thirdPartyIntegrationRequestVO.getThirdPartyRecurringPaymentVO() != null) {
            String thirdPartyReccuringVO = gson.toJson(thirdPartyIntegrationRequestVO.getThirdPartyRecurringPaymentVO());
            intent.putExtra(getInstance().encryptValue("recurring_payment_vo"), getInstance().nullToEmpty(getInstance().encryptValue(thirdPartyReccuringVO)));
        }

        // Custom fields are joined as key?value pairs separated by "|", for example a map of a=1
        // and b=2 becomes a?1|b?2. The reading side first tries ":" as the pair separator and only
        // then "?", so both forms are accepted.
        if (thirdPartyIntegrationRequestVO.getCustomField() != null && thirdPartyIntegrationRequestVO.getCustomField().size() > 0) {
            // joinMapEntries keeps the map's insertion order, so the receiver rebuilds the fields
            // in the order they were put.
            String joinCustomField = getInstance().joinMapEntries(thirdPartyIntegrationRequestVO.getCustomField(), "?", "|");
            String encryptJoinCustomField = getInstance().encryptValue(joinCustomField);
            intent.putExtra(getInstance().encryptValue("custom_field"), getInstance().nullToEmpty(encryptJoinCustomField));
        }

        // The three flags below are only written when true; the reader treats a missing key as
        // false, so no FALSE value is ever sent for them.
        if (thirdPartyIntegrationRequestVO.isMposAutoLogout()) {
            intent.putExtra(getInstance().encryptValue("mpos_auto_logout"), getInstance().encryptValue("TRUE"));
        }

        // isHTTPS is sent as an extra here, while the web-payment branch of the reader takes the
        // same flag from the URI query instead.
        if (thirdPartyIntegrationRequestVO.isHTTPS()) {
            intent.putExtra(getInstance().encryptValue("isHTTPS"), getInstance().encryptValue("TRUE"));
        }

        // The void payment flag follows the same present-means-true rule as the two above.
        if (thirdPartyIntegrationRequestVO.isThirdPartyVoidPayment()) {
            intent.putExtra(getInstance().encryptValue("is_void_payment"), getInstance().encryptValue("TRUE"));
        }

    }

    /**
     * @brief Put the encrypted description array into the intent and return it
     * @param thirdPartyIntegrationRequestVO Request that receives the description array
     * @param intent Intent that receives the extras
     */
    public static final String putDescriptionArray(ThirdPartyIntegrationRequestVO thirdPartyIntegrationRequestVO, Intent intent) {

        // Stays null when the shared list is empty, in which case no dscp extra is written at all.
        String compareHash = null;

        // The TRUE marker is written before the emptiness check, so even an empty list tells the
        // receiver to expect the array form; that receiver then finds no dscp extra.
        intent.putExtra(getInstance().encryptValue("is_array_of_objects"), getInstance().encryptValue("TRUE"));
        // The request's description array is set from the shared list filled through
        // thirdPartyIntegrationRequestAddDescription, so what is sent is whatever was added since
        // the list was last cleared.
        thirdPartyIntegrationRequestVO.setItemDescriptionArray(arrThirdPartyDescriptionVO);

        // The check reads the list back through the request rather than the shared field, so it
        // reflects what the setter stored.
        if (thirdPartyIntegrationRequestVO.getItemDescriptionArray() != null && thirdPartyIntegrationRequestVO.getItemDescriptionArray().size() > 0) {
                ThirdPartyDescriptionListVO desListVO = new ThirdPartyDescriptionListVO();
                desListVO.setArrThirdPartyDescriptionList(thirdPartyIntegrationRequestVO.getItemDescriptionArray());
                // The list is wrapped in ThirdPartyDescriptionListVO before serialising, so the
                // JSON is an object holding the array rather than a bare array; the reader parses
                // into the same wrapper type.
                String joinDescription = gson.toJson(desListVO);
                // The JSON is encrypted twice. On the intent path bundleToMap removes the outer
                // layer along with every other value, and the reader then calls decryptValue once
                // more on dscp to remove the inner layer, so both sides must keep the same number
                // of layers.
                compareHash = getInstance().encryptValue(getInstance().encryptValue(joinDescription));

                // The same doubly encrypted text is both stored in the intent and returned, so
                // sendRequestIntent logs exactly what was sent.
                intent.putExtra(getInstance().encryptValue("dscp"), getInstance().nullToEmpty(compareHash));
        }
        return compareHash;
    }

    /**
     * @brief Put the encrypted description map into the intent and return it
     * @param thirdPartyIntegrationRequestVO Request holding the description map
     * @param intent Intent that receives the extras
     */
    public static final String putDescriptionMap(ThirdPartyIntegrationRequestVO thirdPartyIntegrationRequestVO, Intent intent) {

        // The FALSE marker tells the reader to split dscp as a flat key:value map instead of
        // parsing JSON.
        intent.putExtra(getInstance().encryptValue("is_array_of_objects"), getInstance().encryptValue("FALSE"));
        // The map is joined with ":" between key and value and "|" between entries, for example
        // Item=Shoes and Qty=2 become Item:Shoes|Qty:2. A null or empty map gives null here, so
        // the encrypted value is null and the extra is stored as an empty string.
        String joinDescription = getInstance().joinMapEntries(thirdPartyIntegrationRequestVO.getItemDescriptionHashMap(), ":", "|");
        // Encrypted only once, unlike the array form, because the reader's bundleToMap decryption
        // is the only step it applies before splitting.
        String compareHash = getInstance().encryptValue(joinDescription);
        intent.putExtra(getInstance().encryptValue("dscp"), getInstance().nullToEmpty(compareHash));

        // Returns the encrypted text, or null for an empty map, for sendRequestIntent to log.
        return compareHash;
    }

    /**
     * @brief Put the encrypted description array into the response intent and return it
     * @param thirdPartyIntegrationResponseVO Response that receives the description array
     * @param intent Intent that receives the extras
     */
    public static final String putResponseDescriptionArray(ThirdPartyIntegrationResponseVO thirdPartyIntegrationResponseVO, Intent intent) {

        // Works like putDescriptionArray but fills the response object; the returned text is not
        // used by responseThirdPartyIntegration.
        String compareHash = null;

        intent.putExtra(getInstance().encryptValue("is_array_of_objects"), getInstance().encryptValue("TRUE"));
        // Takes the shared list, which at reply time holds the items added while the reply was
        // being prepared.
        thirdPartyIntegrationResponseVO.setItemDescriptionArray(arrThirdPartyDescriptionVO);

        if (thirdPartyIntegrationResponseVO.getItemDescriptionArray() != null && thirdPartyIntegrationResponseVO.getItemDescriptionArray().size() > 0) {
            ThirdPartyDescriptionListVO desListVO = new ThirdPartyDescriptionListVO();
            desListVO.setArrThirdPartyDescriptionList(thirdPartyIntegrationResponseVO.getItemDescriptionArray());
            String joinDescription = gson.toJson(desListVO);
            // Double encryption matches the request side, so a reader of this response needs one
            // decryptValue call after bundleToMap to reach the JSON.
            compareHash = getInstance().encryptValue(getInstance().encryptValue(joinDescription));

            intent.putExtra(getInstance().encryptValue("dscp"), getInstance().nullToEmpty(compareHash));
        }
        return compareHash;
    }

    /**
     * @brief Convert Third Party payload into ThirdPartyIntegrationRequestVO
     */
    public static final ThirdPartyIntegrationRequestVO processRequestThirdPartyIntegration(Activity activity) {


        // Stays null when the activity is null, the URI carries no query parameters, or the extras
        // lack the request marker; the caller must treat null as no request.
        ThirdPartyIntegrationRequestVO thirdPartyIntegrationRequestVO = null;

        // The crypto mode is reset to hex data before any decryption, so values from an earlier
        // exchange cannot leave decryptValue and encryptValue in the other mode.
        isNewCrypto = true;

        // The do-while(false) lets each failed check break straight to the single return below.
        do {
            if (activity == null) {
                break;
            }

            // URI data marks a web payment; when there is none the code falls through to the
            // extras path further down.
            Uri uriData = activity.getIntent().getData();
            if (uriData != null) {
                // Web Payment

                String uriScheme = uriData.getScheme();
                String uriHost = uriData.getHost();
                // The encoded query keeps its percent escapes, so splitting on "&" and "=" happens
                // before decoding and an encoded ampersand inside a value cannot split it.
                String query = uriData.getEncodedQuery();
                String [] queries = null;
                if (query != null && query.length() > 0)
                {
                    // An empty or missing query leaves queries null, so params stays empty and no
                    // request is built.
                    queries = query.split("&");
                }
                // A LinkedHashMap keeps the query order; for a key that appears twice the later
                // value replaces the earlier one.
                LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
                if (ThirdPartyIntegrationAPI.getLogger().isInfoEnabled()) {
                    ThirdPartyIntegrationAPI.getLogger().info("Uri String :: " + uriData.toString());
                    ThirdPartyIntegrationAPI.getLogger().info("Scheme :: " + uriScheme);
                    ThirdPartyIntegrationAPI.getLogger().info("Host :: " + uriHost);
                }
                if (queries != null) {
                    for (String pair : queries) {
                        // The limit of 2 keeps any further "=" inside the value, so the pair a=b=c
                        // gives key a and value b=c.
                        String[] temp = pair.split("=", 2);
                        if (temp.length > 1) {
                            // Key and value are each percent-decoded only after the split.
                            params.put(Uri.decode(temp[0]), Uri.decode(temp[1]));
                        } else {
                            // A bare key with no "=" is stored with a null value, which every
                            // later check treats the same as a missing key.
                            params.put(Uri.decode(temp[0]), null);
                        }
                    }
                }

                // A URI without usable query parameters still ends the search at the break below,
                // so the extras path is not tried for it.
                if (!params.isEmpty()) {
                    // Construct ThirdPartyRequestVO from intent data.
                    thirdPartyIntegrationRequestVO = new ThirdPartyIntegrationRequestVO();
                    // Reset for every web request so a flag from an earlier request does not carry
                    // into this one's reply scheme.
                    isHTTPS = false;
                    
                    // Amount
                    String amount = params.get("amount");
                    // The amount is read as a decimal in major units and converted to a whole
                    // number of minor units: commas are removed, the value is multiplied by 100
                    // and formatted with no decimals in English locale. For example 1,234.50
                    // becomes 1234.50, then 123450.0, then 123450. A value that is not a number
                    // throws NumberFormatException out of this method.
                    if (amount != null && !amount.isEmpty()) {
                        String cleanString = amount.replace(",", "");
                        String newAmount = String.format(Locale.ENGLISH, "%.0f", (Double.valueOf(cleanString) * 100));
                        amount = newAmount;
                        if (ThirdPartyIntegrationAPI.getLogger().isInfoEnabled()) {
                            ThirdPartyIntegrationAPI.getLogger().info("Amount from " + params.get("amount") + " convert to : " + amount);
                        }
                    }
                    // A missing or empty amount is stored unchanged, as null or an empty string.
                    thirdPartyIntegrationRequestVO.setAmount(amount);

                    // Currency
                    thirdPartyIntegrationRequestVO.setCurrency(params.get("currency"));

                    // Return URL
                    thirdPartyIntegrationRequestVO.setReturnUrl(params.get("url"));

                    // Developer ID/ Merchant ID
                    thirdPartyIntegrationRequestVO.setDeveloperId(params.get("id"));

                    // Merchant data
                    thirdPartyIntegrationRequestVO.setMerchantData(params.get("merchant_data"));

                    // Customer email
                    thirdPartyIntegrationRequestVO.setCustomerEmail(params.get("cust_email"));

                    // Mobile No
                    thirdPartyIntegrationRequestVO.setCustomerMobileNo(params.get("cust_mobile"));

                    // Auth Token
                    thirdPartyIntegrationRequestVO.setAuthToken(params.get("auth_token"));

                    // Transaction Token
                    thirdPartyIntegrationRequestVO.setTransactionToken(params.get("transaction_token"));

                    // 3rd Party User ID
                    thirdPartyIntegrationRequestVO.setThirdPartyUserID(params.get("third_party_user_id"));

                    // Transaction unique ID
                    thirdPartyIntegrationRequestVO.setTransactionUniqueID(params.get("transaction_unique_id"));

                    // Transaction Reader SN
                    thirdPartyIntegrationRequestVO.setTransactionReaderSN(params.get("transaction_reader_sn"));

                    // UUID
                    thirdPartyIntegrationRequestVO.setUuid(params.get("uuid"));

                    // Reference No
                    thirdPartyIntegrationRequestVO.setReferenceNo(params.get("reference_no"));

                    // Refund Reference No
                    thirdPartyIntegrationRequestVO.setRefundReferenceNo(params.get("refund_reference_no"));

                    // QR ID
                    thirdPartyIntegrationRequestVO.setQrID(params.get("qr_id"));

                    // Bundle ID
                    thirdPartyIntegrationRequestVO.setThirdPartyBundleID(params.get("bundle_id"));

                    // Signature
                    thirdPartyIntegrationRequestVO.setThirdPartySignature(params.get("signature"));

                    // QR Type
                    String strQRType = (String) params.get("qr_type");
                    // An empty value or the text null means no QR type, and a name the enum does
                    // not know also yields null through enumOrDefault rather than an exception.
                    if (strQRType != null && strQRType.length() > 0 && !strQRType.equalsIgnoreCase("null")) {
                        thirdPartyIntegrationRequestVO.setQRType(enumOrDefault(ThirdPartyEnum.QRType.class, strQRType, null));
                    } else {
                        thirdPartyIntegrationRequestVO.setQRType(null);
                    }

                    // NFC Type
                    String strNFCType = (String) params.get("nfc_type");
                    // The NFC type follows the same rules as the QR type: absent, the text null or
                    // an unknown name all give null.
                    if (strNFCType != null && strNFCType.length() > 0 && !strNFCType.equalsIgnoreCase("null")) {
                        thirdPartyIntegrationRequestVO.setNFCType(enumOrDefault(ThirdPartyEnum.NFCType.class, strNFCType, null));
                    } else {
                        thirdPartyIntegrationRequestVO.setNFCType(null);
                    }

                    // NFC Timeout
                    String strNFCTimeout = (String) params.get("timeout");
                    // Unlike the enum fields, the text null is not filtered here, and
                    // Long.parseLong throws NumberFormatException for it or for any other
                    // non-numeric value.
                    if (strNFCTimeout != null && strNFCTimeout.length() > 0) {
                        thirdPartyIntegrationRequestVO.setTimeout(Long.parseLong(strNFCTimeout));
                    }

                    // Return Timeout
                    String strReturnTimeout = (String) params.get("return_timeout");
                    // The return timeout is parsed as an int with the same rule, so a non-numeric
                    // value throws.
                    if (strReturnTimeout != null && strReturnTimeout.length() > 0) {
                        thirdPartyIntegrationRequestVO.setReturnTimeout(Integer.parseInt(strReturnTimeout));
                    }

                    // Recurring Payment
                    if (params.get("recurring_payment_vo") != null) {
                        // The recurring payment arrives as JSON text in the query and is parsed
                        // directly with Gson.
                        thirdPartyIntegrationRequestVO.setThirdPartyRecurringPaymentVO(gson.fromJson((String) params.get("recurring_payment_vo"), ThirdPartyRecurringPaymentVO.class));
                    }

                    // Action Type
                    String strActionType = (String) params.get("action_type");
                    // Enum.valueOf matches names exactly and case-sensitively, so a differently
                    // cased name counts as unknown.
                    if (strActionType != null && strActionType.length() > 0 && !strActionType.equalsIgnoreCase("null")) {
                        try {
                            thirdPartyIntegrationRequestVO.setActionType(ThirdPartyEnum.ActionType.valueOf(strActionType));
                        }
                        catch (IllegalArgumentException e) {
                            // An unknown action type is recorded as error code 9805 while
                            // processing continues; the request is still returned, so the caller
                            // must check the error code.
                            thirdPartyIntegrationRequestVO.setErrorCode(String.valueOf(9805));
                            thirdPartyIntegrationRequestVO.setActionType(ThirdPartyEnum.ActionType.ActionTypeUndefined);
                        }
                    } else {
                        // An absent action type is not an error; it simply becomes
                        // ActionTypeUndefined.
                        thirdPartyIntegrationRequestVO.setActionType(ThirdPartyEnum.ActionType.ActionTypeUndefined);
                    }

                    // An undefined action always forces the normal integration type and the
                    // integration_type parameter is ignored; a defined action reads that parameter
                    // and defaults to SSO when it is absent or unknown.
                    if (thirdPartyIntegrationRequestVO.getActionType() == ThirdPartyEnum.ActionType.ActionTypeUndefined) {
                        thirdPartyIntegrationRequestVO.setIntegrationType(ThirdPartyEnum.IntegrationType.IntegrationTypeNormal);
                    }
                    else {
                        // Integration Type
                        String strIntegrationType = (String) params.get("integration_type");
                        if (strIntegrationType != null && strIntegrationType.length() > 0 && !strIntegrationType.equalsIgnoreCase("null")) {
                            thirdPartyIntegrationRequestVO.setIntegrationType(enumOrDefault(ThirdPartyEnum.IntegrationType.class, strIntegrationType, ThirdPartyEnum.IntegrationType.IntegrationTypeSSO));
                        } else {
                            thirdPartyIntegrationRequestVO.setIntegrationType(ThirdPartyEnum.IntegrationType.IntegrationTypeSSO);
                        }
                    }

                    // Preference to enable auto logout
                    if (params.get("mpos_auto_logout") != null && params.get("mpos_auto_logout").equalsIgnoreCase("TRUE"))
                    {
                        // Auto logout is on only for the exact text TRUE in any case; on this path
                        // a user ID alone does not turn it on, unlike the extras path.
                        thirdPartyIntegrationRequestVO.setMposAutoLogout(true);
                    }
                    else
                    {
                        thirdPartyIntegrationRequestVO.setMposAutoLogout(false);
                    }

                    // Preference to enable HTTPS
                    if (params.get("isHTTPS") != null && params.get("isHTTPS").equalsIgnoreCase("TRUE"))
                    {
                        // Only the web path sets this flag, and buildResponseUri reads it to
                        // choose https for the reply.
                        isHTTPS = true;
                    }

                    // Preference to enable void payment
                    if (params.get("is_void_payment") != null && params.get("is_void_payment").equalsIgnoreCase("TRUE"))
                    {
                        thirdPartyIntegrationRequestVO.setThirdPartyVoidPayment(true);
                    }
                    else
                    {
                        thirdPartyIntegrationRequestVO.setThirdPartyVoidPayment(false);
                    }

                    // Description
                    String strDescriptionItemArray;
                    // On the web path dscp is plain JSON with no decryption step, whereas the
                    // extras path decrypts it first.
                    if (params.get("is_array_of_objects") != null && params.get("is_array_of_objects").equalsIgnoreCase("TRUE"))
                    {
                        strDescriptionItemArray = params.get("dscp");
                        ThirdPartyDescriptionListVO desListVO = gson.fromJson(strDescriptionItemArray, ThirdPartyDescriptionListVO.class);
                        // Null entries in the parsed list are dropped so later code only sees real
                        // description items.
                        desListVO.getArrThirdPartyDescriptionList().removeAll(Collections.singleton(null));
                        thirdPartyIntegrationRequestVO.setItemDescriptionArray(desListVO.getArrThirdPartyDescriptionList());
                    } else {
                        strDescriptionItemArray = params.get("dscp");
                        // The map form splits on "|" between entries and ":" within an entry,
                        // keeping only entries that split into exactly two parts: a:1|b|c:2:3
                        // gives just a=1.
                        thirdPartyIntegrationRequestVO.setItemDescriptionHashMap(getInstance().splitToMap(strDescriptionItemArray, ":", "\\|"));
                    }

                    // Value separators
                    String valueSeparator = params.get("value_separator");
                    // A missing value, an empty one or the text null falls back to "|".
                    if (valueSeparator != null && valueSeparator.length() > 0 && !"null".equalsIgnoreCase(valueSeparator))
                    {
                        thirdPartyIntegrationRequestVO.setValueSeparator(valueSeparator);
                    }
                    else
                    {
                        thirdPartyIntegrationRequestVO.setValueSeparator("|");
                    }

                    // The hash covers the decoded query data that follows the url parameter, without the hash itself
                    String strData = uriData.toString();
                    if (uriScheme != null && uriScheme.length() > 0) {
                        strData = strData.replace(uriScheme + "://", "");
                    }

                    if (uriHost != null && uriHost.length() > 0) {
                        strData = strData.replace(uriHost + "?", "");
                    }

                    // The whole remaining text is URL-decoded before hashing, so the hash is
                    // checked against decoded values, not the encoded ones in the URI.
                    try
                    {
                        strData = URLDecoder.decode(strData, "UTF-8");
                    }
                    catch (UnsupportedEncodingException e)
                    {}

                    // Starts false so a request with no hash parameter fails the check below.
                    boolean isValid = false;

                    String hash = (String) params.get("hash");

                    if (hash != null && hash.length() > 0) {

                        // substringAfterKey first drops everything up to and including the first
                        // ampersand after the first occurrence of url, so the url parameter and
                        // anything before it are not hashed. For url=cb&amount=10&hash=X this
                        // leaves amount=10&hash=X.
                        String strDataUrl = getInstance().substringAfterKey(strData, "url");
                        // The second call removes the hash parameter. When hash is last and no
                        // ampersand follows, substringAfterKey returns the text before it minus
                        // one character, which drops the ampersand in front: amount=10&hash=X
                        // gives amount=10. The fixed prefix string is then put in front of that
                        // text.
                        String hashKey = "HASH_SALT_PLACEHOLDER" + getInstance().substringAfterKey(strDataUrl, "hash");
                        // The prefixed text is hex-encoded and hashed in the same way
                        // buildResponseUri does it for replies.
                        String compareHash = CipherUtil.hash(HexUtils.stringToHex(hashKey));

                        // The comparison ignores case, so a hash sent in upper- or lower-case hex
                        // matches either way.
                        isValid = hash.equalsIgnoreCase(compareHash);

                        ThirdPartyIntegrationAPI.getLogger().info("3rdPartyHash = " + hash + ", CompareHash matched = " + isValid);
                    }

                    if (isValid == false) {
                        // A missing or mismatched hash is recorded as error code 9806 but the
                        // request object is still returned, so callers must check the error code
                        // before acting on it.
                        thirdPartyIntegrationRequestVO.setErrorCode(String.valueOf(9806));
                    }

                    if (ThirdPartyIntegrationAPI.getLogger().isInfoEnabled()) {
                        ThirdPartyIntegrationAPI.getLogger().info("Request: " + uriData.toString());

                        String data = thirdPartyIntegrationRequestVO.getReferenceNo() + " | ";
                        data += thirdPartyIntegrationRequestVO.getRefundReferenceNo() + " | ";
                        data += thirdPartyIntegrationRequestVO.getUuid() + " | ";
                        data += thirdPartyIntegrationRequestVO.getAmount() + " | ";
                        data += thirdPartyIntegrationRequestVO.getCurrency() + " | ";
                        data += thirdPartyIntegrationRequestVO.getReturnUrl() + " | ";
                        data += thirdPartyIntegrationRequestVO.getDeveloperId() + " | ";
                        data += thirdPartyIntegrationRequestVO.getMerchantData() + " | ";
                        data += thirdPartyIntegrationRequestVO.getCustomerEmail() + " | ";
                        data += thirdPartyIntegrationRequestVO.getCustomerMobileNo() + " | ";
                        data += thirdPartyIntegrationRequestVO.getThirdPartyUserID() + " | ";
                        data += thirdPartyIntegrationRequestVO.getTransactionUniqueID() + " | ";
                        data += thirdPartyIntegrationRequestVO.getTransactionReaderSN() + " | ";
                        data += thirdPartyIntegrationRequestVO.isMposAutoLogout() + " | ";
                        data += thirdPartyIntegrationRequestVO.isThirdPartyVoidPayment() + " | ";
                        data += thirdPartyIntegrationRequestVO.getActionType() + " | ";
                        data += thirdPartyIntegrationRequestVO.getIntegrationType() + " | ";
                        data += thirdPartyIntegrationRequestVO.getQrID() + " | ";
                        data += thirdPartyIntegrationRequestVO.getQRType() + " | ";
                        data += thirdPartyIntegrationRequestVO.getNFCType() + " | ";
                        data += strDescriptionItemArray;

                        ThirdPartyIntegrationAPI.getLogger().info("Request: " + data);
                        ThirdPartyIntegrationAPI.getLogger().info("MPOS App Intent Data : " + (activity.getIntent().getData() == null ? "EMPTY" : "VALID"));
                    }

                    // Clearing the URI means a later call on the same activity intent finds no
                    // data and does not build the same request again.
                    activity.getIntent().setData(null);
                    
                    if (ThirdPartyIntegrationAPI.getLogger().isInfoEnabled()) {
                        ThirdPartyIntegrationAPI.getLogger().info("MPOS App Intent Data (After Remove) : " + (activity.getIntent().getData() == null ? "EMPTY" : "VALID"));
                    }

                    // This flag makes responseThirdPartyIntegration answer with a URI instead of
                    // an intent with extras.
                    isWebPayment = true;
                }

                // Reached for any URI, including one without a usable query, so the extras path
                // below is skipped.
                break;
            }

            // Intent Payment

            Bundle bundle = activity.getIntent().getExtras();

            // Before anything is decrypted, the bundle's text form must contain the fixed marker
            // thirdpartyextra, compared in lower case; without it there is no request.
            if (bundle == null || !bundle.toString().toLowerCase().contains(thirdpartyextra.toLowerCase()))
            {
                break;
            }

            // bundleToMap decrypts every key and every value, so all lookups below use the plain
            // key names.
            LinkedHashMap<String, String> bundleData  = getInstance().bundleToMap(bundle);

            // The decrypted thirdPartyRequest marker written by putRequestExtras must be present;
            // its value is not checked.
            if (bundleData == null || bundleData.get("thirdPartyRequest") == null)
            {
                break;
            }

            // Construct ThirdPartyRequestVO from intent data.
            thirdPartyIntegrationRequestVO = new ThirdPartyIntegrationRequestVO();
            // Marks this exchange as intent-based, so the reply goes back as encrypted extras.
            isWebPayment = false;

            // Amount
            String amount = bundleData.get("amount");
            // Same conversion as the web path: commas removed, multiplied by 100 and rounded to a
            // whole number, so 10.5 becomes 1050; a non-numeric value throws
            // NumberFormatException.
            if (amount != null && !amount.isEmpty()) {
                String cleanString = amount.replace(",", "");
                String newAmount = String.format(Locale.ENGLISH,"%.0f", (Double.valueOf(cleanString) * 100));
                amount = newAmount;
                if (ThirdPartyIntegrationAPI.getLogger().isInfoEnabled()) {
                    ThirdPartyIntegrationAPI.getLogger().info("Amount from " + bundleData.get("amount") + " convert to : " + amount);
                }
            }

            // Missing or empty amounts pass through unchanged.
            thirdPartyIntegrationRequestVO.setAmount(amount);

            // Currency
            thirdPartyIntegrationRequestVO.setCurrency(bundleData.get("currency"));

            // Return URL
            thirdPartyIntegrationRequestVO.setReturnUrl(bundleData.get("url"));

            // Status URL
            thirdPartyIntegrationRequestVO.setStatusUrl(bundleData.get("status_url"));

            // Developer ID/Merchant ID
            thirdPartyIntegrationRequestVO.setDeveloperId(bundleData.get("id"));

            // Merchant data
            thirdPartyIntegrationRequestVO.setMerchantData(bundleData.get("merchant_data"));

            // Customer Email
            thirdPartyIntegrationRequestVO.setCustomerEmail(bundleData.get("cust_email"));

            // Mobile No
            thirdPartyIntegrationRequestVO.setCustomerMobileNo(bundleData.get("cust_mobile"));

            // Return Intent
            thirdPartyIntegrationRequestVO.setReturnIntentName(bundleData.get("return_intent_name"));

            // Auth Token
            thirdPartyIntegrationRequestVO.setAuthToken(bundleData.get("auth_token"));

            // Transaction Token
            thirdPartyIntegrationRequestVO.setTransactionToken(bundleData.get("transaction_token"));

            // 3rd Party User ID
            thirdPartyIntegrationRequestVO.setThirdPartyUserID(bundleData.get("third_party_user_id"));

            // Transaction Unique ID
            thirdPartyIntegrationRequestVO.setTransactionUniqueID(bundleData.get("transaction_unique_id"));

            // Transaction Reader SN
            thirdPartyIntegrationRequestVO.setTransactionReaderSN(bundleData.get("transaction_reader_sn"));

            // UUID
            thirdPartyIntegrationRequestVO.setUuid(bundleData.get("uuid"));

            // Reference No
            thirdPartyIntegrationRequestVO.setReferenceNo(bundleData.get("reference_no"));

            // Refund Reference No
            thirdPartyIntegrationRequestVO.setRefundReferenceNo(bundleData.get("refund_reference_no"));

            // QR ID
            thirdPartyIntegrationRequestVO.setQrID(bundleData.get("qr_id"));

            // Bundle ID
            thirdPartyIntegrationRequestVO.setThirdPartyBundleID(bundleData.get("bundle_id"));

            // Signature
            thirdPartyIntegrationRequestVO.setThirdPartySignature(bundleData.get("signature"));

            // QR Type
            String strQRType = (String) bundleData.get("qr_type");
            // The text null, an empty value or an unknown name all leave the QR type null.
            if (strQRType != null && strQRType.length() > 0 && !strQRType.equalsIgnoreCase("null")) {
                thirdPartyIntegrationRequestVO.setQRType(enumOrDefault(ThirdPartyEnum.QRType.class, strQRType, null));
            }
            else {
                thirdPartyIntegrationRequestVO.setQRType(null);
            }

            // NFC Type
            String strNFCType = (String) bundleData.get("nfc_type");
            // Same null handling as the QR type.
            if (strNFCType != null && strNFCType.length() > 0 && !strNFCType.equalsIgnoreCase("null")) {
                thirdPartyIntegrationRequestVO.setNFCType(enumOrDefault(ThirdPartyEnum.NFCType.class, strNFCType, null));
            }
            else {
                thirdPartyIntegrationRequestVO.setNFCType(null);
            }
            // Timeout
            String strNFCTimeout = (String) bundleData.get("timeout");
            // The text null is not filtered here, so Long.parseLong throws NumberFormatException
            // for it as for any non-numeric value.
            if (strNFCTimeout != null && strNFCTimeout.length() > 0) {
                thirdPartyIntegrationRequestVO.setTimeout(Long.parseLong(strNFCTimeout));
            }

            // Return Timeout
            String strReturnTimeout = (String) bundleData.get("return_timeout");
            // A non-numeric return timeout throws NumberFormatException.
            if (strReturnTimeout != null && strReturnTimeout.length() > 0) {
                thirdPartyIntegrationRequestVO.setReturnTimeout(Integer.parseInt(strReturnTimeout));
            }

            // Reccuring Payment VO
            if (bundleData.get("recurring_payment_vo") != null) {
                // The value here is already decrypted by bundleToMap, so it is plain JSON for
                // Gson.
                thirdPartyIntegrationRequestVO.setThirdPartyRecurringPaymentVO(gson.fromJson((String) bundleData.get("recurring_payment_vo"), ThirdPartyRecurringPaymentVO.class));
            }

            String strCustomField = bundleData.get("custom_field");
            if (strCustomField != null) {
                // The Java literal "\\?" is a backslash followed by a question mark, and
                // String.replace matches literally, so each escaped question mark becomes a plain
                // one before splitting.
                strCustomField = strCustomField.replace("\\?", "?");
            }
            // The first attempt uses ":" as the pair separator; splitToMap returns null for null
            // or empty text.
            thirdPartyIntegrationRequestVO.setCustomField(getInstance().splitToMap(strCustomField, ":", "\\|"));
            // When the text is non-empty but the ":" split produced no entries, it is split again
            // on "?" (a regex, hence the escape), which is the form putRequestExtras writes. For
            // a?1|b?2 the first pass drops both entries and the second gives a=1 and b=2.
            if (strCustomField != null && !strCustomField.isEmpty() && (thirdPartyIntegrationRequestVO.getCustomField() == null || (thirdPartyIntegrationRequestVO.getCustomField() != null && thirdPartyIntegrationRequestVO.getCustomField().isEmpty()))) {
                thirdPartyIntegrationRequestVO.setCustomField(getInstance().splitToMap(strCustomField, "\\?", "\\|"));
            }

            // Action Type
            String strActionType = (String) bundleData.get("action_type");
            // Same rules as the web path: exact enum names only, with an unknown name giving error
            // code 9805 and ActionTypeUndefined.
            if (strActionType != null && strActionType.length() > 0 && !strActionType.equalsIgnoreCase("null")) {
                try {
                    thirdPartyIntegrationRequestVO.setActionType(ThirdPartyEnum.ActionType.valueOf(strActionType));
                }
                catch (IllegalArgumentException e) {
                    thirdPartyIntegrationRequestVO.setErrorCode(String.valueOf(9805));
                    thirdPartyIntegrationRequestVO.setActionType(ThirdPartyEnum.ActionType.ActionTypeUndefined);
                }
            } else {
                thirdPartyIntegrationRequestVO.setActionType(ThirdPartyEnum.ActionType.ActionTypeUndefined);
            }

            // An undefined action forces the normal integration type; otherwise integration_type
            // is read and defaults to SSO.
            if (thirdPartyIntegrationRequestVO.getActionType() == ThirdPartyEnum.ActionType.ActionTypeUndefined) {
                thirdPartyIntegrationRequestVO.setIntegrationType(ThirdPartyEnum.IntegrationType.IntegrationTypeNormal);
            }
            else {
                // Integration Type
                String strIntegrationType = (String) bundleData.get("integration_type");
                if (strIntegrationType != null && strIntegrationType.length() > 0 && !strIntegrationType.equalsIgnoreCase("null")) {
                    thirdPartyIntegrationRequestVO.setIntegrationType(enumOrDefault(ThirdPartyEnum.IntegrationType.class, strIntegrationType, ThirdPartyEnum.IntegrationType.IntegrationTypeSSO));
                } else {
                    thirdPartyIntegrationRequestVO.setIntegrationType(ThirdPartyEnum.IntegrationType.IntegrationTypeSSO);
                }
            }

            // Preference to enable auto logout
            if ((bundleData.get("mpos_auto_logout") != null && bundleData.get("mpos_auto_logout").equalsIgnoreCase("TRUE")) || (thirdPartyIntegrationRequestVO.getThirdPartyUserID() != null && thirdPartyIntegrationRequestVO.getIntegrationType() == ThirdPartyEnum.IntegrationType.IntegrationTypeSSO))
            {
                thirdPartyIntegrationRequestVO.setMposAutoLogout(true);
            }
            else
            {
                thirdPartyIntegrationRequestVO.setMposAutoLogout(false);
            }

            // Preference to enable void payment
            if (bundleData.get("is_void_payment") != null && bundleData.get("is_void_payment").equalsIgnoreCase("TRUE"))
            {
                // Only the exact text TRUE in any case enables void payment; anything else,
                // including absence, disables it.
                thirdPartyIntegrationRequestVO.setThirdPartyVoidPayment(true);
            }
            else
            {
                thirdPartyIntegrationRequestVO.setThirdPartyVoidPayment(false);
            }

            // Description
            ThirdPartyIntegrationAPI.getLogger().info("THIRD_PARTY_REQUEST_VO_KEY_IS_DESCRIPTION_ARRAY_OF_OBJECTS : "+ bundleData.get("is_array_of_objects"));
            // Holds the description text used only for the log below.
            String strDescriptionItemArray;
            // The array marker selects JSON parsing; anything else, including a missing marker,
            // selects the key:value map form.
            if (bundleData.get("is_array_of_objects") != null && bundleData.get("is_array_of_objects").equalsIgnoreCase("TRUE"))
            {
                String jsonDescription = bundleData.get("dscp");
                // The array form carries a second encryption layer that bundleToMap has not
                // removed, so it is decrypted once more here, matching putDescriptionArray.
                strDescriptionItemArray = getInstance().decryptValue(jsonDescription);
                ThirdPartyDescriptionListVO desListVO = gson.fromJson(strDescriptionItemArray, ThirdPartyDescriptionListVO.class);
                // The null check guards against a wrapper whose list field is missing; null
                // entries are then dropped.
                if(desListVO.getArrThirdPartyDescriptionList() != null) {
                    desListVO.getArrThirdPartyDescriptionList().removeAll(Collections.singleton(null));
                }
                thirdPartyIntegrationRequestVO.setItemDescriptionArray(desListVO.getArrThirdPartyDescriptionList());
            } else {
                // The map form was encrypted only once, so the bundleToMap value is already plain
                // key:value|key:value text.
                strDescriptionItemArray = bundleData.get("dscp");
                thirdPartyIntegrationRequestVO.setItemDescriptionHashMap(getInstance().splitToMap(strDescriptionItemArray, ":", "\\|"));
            }

            // Value separators
            String valueSeparator = bundleData.get("value_separator");
            // A missing value, an empty one or the text null falls back to "|".
            if (valueSeparator != null && valueSeparator.length() > 0 && !"null".equalsIgnoreCase(valueSeparator))
            {
                thirdPartyIntegrationRequestVO.setValueSeparator(valueSeparator);
            }
            else
            {
                thirdPartyIntegrationRequestVO.setValueSeparator("|");
            }

            if (ThirdPartyIntegrationAPI.getLogger().isInfoEnabled()) {
                // Logs the raw bundle text, which still holds the encrypted keys and values.
                ThirdPartyIntegrationAPI.getLogger().info("Request: " + bundle.toString());

                String data = thirdPartyIntegrationRequestVO.getReferenceNo() + " | ";
                data += thirdPartyIntegrationRequestVO.getRefundReferenceNo() + " | ";
                data += thirdPartyIntegrationRequestVO.getUuid() + " | ";
                data += thirdPartyIntegrationRequestVO.getAmount() + " | ";
                data += thirdPartyIntegrationRequestVO.getCurrency() + " | ";
                data += thirdPartyIntegrationRequestVO.getReturnUrl() + " | ";
                data += thirdPartyIntegrationRequestVO.getStatusUrl() + " | ";
                data += thirdPartyIntegrationRequestVO.getDeveloperId() + " | ";
                data += thirdPartyIntegrationRequestVO.getMerchantData() + " | ";
                data += thirdPartyIntegrationRequestVO.getCustomerEmail() + " | ";
                data += thirdPartyIntegrationRequestVO.getCustomerMobileNo() + " | ";
                data += thirdPartyIntegrationRequestVO.isMposAutoLogout() + " | ";
                data += strDescriptionItemArray + " | ";
                data += thirdPartyIntegrationRequestVO.getThirdPartyUserID() + " | ";
                data += thirdPartyIntegrationRequestVO.isThirdPartyVoidPayment() + " | ";
                data += thirdPartyIntegrationRequestVO.getActionType() + " | ";
                data += thirdPartyIntegrationRequestVO.getIntegrationType() + " | ";
                data += thirdPartyIntegrationRequestVO.getQrID() + " | ";
                data += thirdPartyIntegrationRequestVO.getQRType() + " | ";
                data += thirdPartyIntegrationRequestVO.getNFCType() + " | ";
                data += thirdPartyIntegrationRequestVO.getValueSeparator();

                ThirdPartyIntegrationAPI.getLogger().info("Decrypted Request: " + data);

                ThirdPartyIntegrationAPI.getLogger().info("MPOS App Intent Extras : " + (activity.getIntent().getExtras() == null ? "EMPTY" : "VALID"));
            }

            // Each removal only matches when encryptValue produces, in the current mode, the same
            // text for a key name as the sender used, because extras are stored under encrypted
            // keys.
            activity.getIntent().removeExtra(getInstance().encryptValue("thirdPartyRequest"));
            activity.getIntent().removeExtra(getInstance().encryptValue("amount"));
            activity.getIntent().removeExtra(getInstance().encryptValue("currency"));

            activity.getIntent().removeExtra(getInstance().encryptValue("url"));
            activity.getIntent().removeExtra(getInstance().encryptValue("status_url"));
            activity.getIntent().removeExtra(getInstance().encryptValue("id"));
            activity.getIntent().removeExtra(getInstance().encryptValue("merchant_data"));
            activity.getIntent().removeExtra(getInstance().encryptValue("cust_email"));
            activity.getIntent().removeExtra(getInstance().encryptValue("cust_mobile"));

            // Removing the description and the other consumed extras means a later call on the
            // same intent no longer finds this request's fields.
            activity.getIntent().removeExtra(getInstance().encryptValue("dscp"));

            activity.getIntent().removeExtra(getInstance().encryptValue("return_intent_name"));
            activity.getIntent().removeExtra(getInstance().encryptValue("auth_token"));
            activity.getIntent().removeExtra(getInstance().encryptValue("transaction_token"));
            activity.getIntent().removeExtra(getInstance().encryptValue("mpos_auto_logout"));
            activity.getIntent().removeExtra(getInstance().encryptValue("is_array_of_objects"));
            activity.getIntent().removeExtra(getInstance().encryptValue("third_party_user_id"));
            activity.getIntent().removeExtra(getInstance().encryptValue("action_type"));
            activity.getIntent().removeExtra(getInstance().encryptValue("integration_type"));
            activity.getIntent().removeExtra(getInstance().encryptValue("transaction_unique_id"));
            activity.getIntent().removeExtra(getInstance().encryptValue("transaction_reader_sn"));
            activity.getIntent().removeExtra(getInstance().encryptValue("is_void_payment"));
            activity.getIntent().removeExtra(getInstance().encryptValue("uuid"));
            activity.getIntent().removeExtra(getInstance().encryptValue("custom_field"));
            activity.getIntent().removeExtra(getInstance().encryptValue("reference_no"));
            activity.getIntent().removeExtra(getInstance().encryptValue("refund_reference_no"));

            activity.getIntent().removeExtra(getInstance().encryptValue("qr_id"));
            activity.getIntent().removeExtra(getInstance().encryptValue("qr_type"));
            activity.getIntent().removeExtra(getInstance().encryptValue("nfc_type"));
            activity.getIntent().removeExtra(getInstance().encryptValue("timeout"));
            // The thirdPartyRequest marker is among the removed keys, so processing the same
            // intent again stops at the marker check.
            activity.getIntent().removeExtra(getInstance().encryptValue("value_separator"));

            if (ThirdPartyIntegrationAPI.getLogger().isInfoEnabled()) {
                ThirdPartyIntegrationAPI.getLogger().info("MPOS App Intent Extras (After Remove) : " + (activity.getIntent().getExtras() == null ? "EMPTY" : "VALID"));
            }
        } while (false);

        // Returns the request built by whichever path ran, or null if none did.
        return thirdPartyIntegrationRequestVO;
    }

    /**
     * @brief Convert Third Party response payload into ThirdPartyIntegrationResponseVO
     */
    public static final ThirdPartyIntegrationResponseVO processResponseMPOSIntegration(Activity activity) {
        // Stays null unless a bundle with the decrypted thirdPartyResponse marker is found.
        ThirdPartyIntegrationResponseVO thirdPartyIntegrationResponseVO = null;
        do {
            if (activity == null) {
                break;
            }

            Bundle bundle = activity.getIntent().getExtras();

            // A missing extras bundle means no response to read.
            if (bundle == null) {
                break;
            }

            // Both keys and values are decrypted with the current crypto mode.
            LinkedHashMap<String, String> bundleData = getInstance().bundleToMap(bundle);

            // Requires the marker written by responseThirdPartyIntegration; its value is not
            // checked.
            if (bundleData == null || bundleData.get("thirdPartyResponse") == null)
            {
                break;
            }

            // Construct ThirdPartyResponseVO from intent data.
            thirdPartyIntegrationResponseVO = new ThirdPartyIntegrationResponseVO();
            // Response fields are stored as decrypted text with no conversion; unlike the request
            // path, the amount is not rescaled here.
            thirdPartyIntegrationResponseVO.setStatusCode(bundleData.get("status"));

            thirdPartyIntegrationResponseVO.setStatusMessage(bundleData.get("status_msg"));

            thirdPartyIntegrationResponseVO.setCurrency(bundleData.get("currency"));

            thirdPartyIntegrationResponseVO.setErrorType(bundleData.get("error_type"));

            thirdPartyIntegrationResponseVO.setApprovalCode(bundleData.get("approval_code"));

            thirdPartyIntegrationResponseVO.setTransactionID(bundleData.get("trans_id"));

            thirdPartyIntegrationResponseVO.setTransactionRequestID(bundleData.get("trans_request_id"));

            thirdPartyIntegrationResponseVO.setTransactionDetailID(bundleData.get("trans_detail_id"));

            thirdPartyIntegrationResponseVO.setApplicationLabel(bundleData.get("app_label"));

            // The amount stays in whatever form the sender wrote, since no multiplication or
            // formatting is applied on this side.
            thirdPartyIntegrationResponseVO.setAmount(bundleData.get("amount"));

            thirdPartyIntegrationResponseVO.setMerchantData(bundleData.get("merchant_data"));

            thirdPartyIntegrationResponseVO.setTraceNo(bundleData.get("trace_no"));

            thirdPartyIntegrationResponseVO.setCardNo(bundleData.get("card_no"));

            thirdPartyIntegrationResponseVO.setCardType(bundleData.get("card_type"));

            thirdPartyIntegrationResponseVO.setCardHolderName(bundleData.get("card_holder"));

            thirdPartyIntegrationResponseVO.setTransactionUniqueID(bundleData.get("transaction_unique_id"));

            thirdPartyIntegrationResponseVO.setTransactionReaderSN(bundleData.get("transaction_reader_sn"));

            thirdPartyIntegrationResponseVO.setUuid(bundleData.get("uuid"));

            thirdPartyIntegrationResponseVO.setReferenceNo(bundleData.get("reference_no"));

            thirdPartyIntegrationResponseVO.setRefundReferenceNo(bundleData.get("refund_reference_no"));

            // QR ID
            thirdPartyIntegrationResponseVO.setQrID(bundleData.get("qr_id"));
            // QR Original ID
            thirdPartyIntegrationResponseVO.setQrOriID(bundleData.get("qr_ori_id"));

            // Encrypted Pan
            thirdPartyIntegrationResponseVO.setEncryptedPan(bundleData.get("encrypted_pan"));

            // Expiry Date
            thirdPartyIntegrationResponseVO.setExpiryDate(bundleData.get("expiry_date"));

            // Balance Amount
            thirdPartyIntegrationResponseVO.setBalanceAmount(bundleData.get("balance_amount"));

            // QR Type
            String strQRType = (String) bundleData.get("qr_type");
            // Unlike the request path, the plain valueOf is used here, so a non-empty name the
            // enum does not know throws IllegalArgumentException out of this method.
            if (strQRType != null && strQRType.length() > 0 && !strQRType.equalsIgnoreCase("null")) {
                thirdPartyIntegrationResponseVO.setQRType(ThirdPartyEnum.QRType.valueOf(strQRType));
            }
            else {
                thirdPartyIntegrationResponseVO.setQRType(null);
            }

            // NFC Type
            String strNFCType = (String) bundleData.get("nfc_type");
            // Same as the QR type: an unknown NFC type name throws IllegalArgumentException.
            if (strNFCType != null && strNFCType.length() > 0 && !strNFCType.equalsIgnoreCase("null")) {
                thirdPartyIntegrationResponseVO.setNFCType(ThirdPartyEnum.NFCType.valueOf(strNFCType));
            }
            else {
                thirdPartyIntegrationResponseVO.setNFCType(null);
            }

            // Timeout
            String strNFCTimeout = (String) bundleData.get("timeout");
            // responseThirdPartyIntegration writes the timeout through String.valueOf, so a null
            // timeout arrives as the text null and Long.parseLong throws for it.
            if (strNFCTimeout != null && strNFCTimeout.length() > 0) {
                thirdPartyIntegrationResponseVO.setTimeout(Long.parseLong(strNFCTimeout));
            }

            // RPP ID
            thirdPartyIntegrationResponseVO.setRppID(bundleData.get("rpp_id"));
            // RPP Original ID
            thirdPartyIntegrationResponseVO.setRppOriID(bundleData.get("rpp_ori_id"));

            // ReccurringPaymentVO
            if (bundleData.get("recurring_payment_vo") != null) {
                // Gson parses the decrypted JSON that the sender produced from the same class.
                thirdPartyIntegrationResponseVO.setThirdPartyRecurringPaymentVO(gson.fromJson((String) bundleData.get("recurring_payment_vo"), ThirdPartyRecurringPaymentVO.class));
            }

            // Installment Payment VO
            if (bundleData.get("installment_payment_vo") != null) {
                // The installment package is optional in the same way; the key is absent when the
                // sender had no package.
                thirdPartyIntegrationResponseVO.setThirdPartyEppPackageVO(gson.fromJson((String) bundleData.get("installment_payment_vo"), ThirdPartyEppPackageVO.class));
            }

            // Action Type
            String strActionType = (String) bundleData.get("response_action_type");
            // This side reads response_action_type, the key responseThirdPartyIntegration writes,
            // and an unknown name falls back to ActionTypeUndefined rather than throwing.
            if (strActionType != null && strActionType.length() > 0 && !strActionType.equalsIgnoreCase("null")) {
                thirdPartyIntegrationResponseVO.setActionType(enumOrDefault(ThirdPartyEnum.ActionType.class, strActionType, ThirdPartyEnum.ActionType.ActionTypeUndefined));
            } else {
                thirdPartyIntegrationResponseVO.setActionType(ThirdPartyEnum.ActionType.ActionTypeUndefined);
            }

            // Custom fields in a response use "?" between key and value, matching the join done in
            // responseThirdPartyIntegration.
            String strCustomField = bundleData.get("custom_field");
            // Null or empty text gives a null map rather than an empty one.
            thirdPartyIntegrationResponseVO.setCustomField(getInstance().splitToMap(strCustomField, "\\?", "\\|"));

            if (ThirdPartyIntegrationAPI.getLogger().isInfoEnabled()) {
                // Logs the raw bundle text with encrypted keys and values, before the decrypted
                // summary.
                ThirdPartyIntegrationAPI.getLogger().info("Response: " + bundle.toString());

                String data = thirdPartyIntegrationResponseVO.getStatusCode() + " | ";
                data += thirdPartyIntegrationResponseVO.getStatusMessage() + " | ";
                data += thirdPartyIntegrationResponseVO.getCurrency() + " | ";
                data += thirdPartyIntegrationResponseVO.getApprovalCode() + " | ";
                data += thirdPartyIntegrationResponseVO.getTransactionID() + " | ";
                data += thirdPartyIntegrationResponseVO.getMerchantData() + " | ";
                data += thirdPartyIntegrationResponseVO.getTraceNo() + " | ";
                data += thirdPartyIntegrationResponseVO.getCardNo() + " | ";
                data += thirdPartyIntegrationResponseVO.getCardType() + " | ";
                data += thirdPartyIntegrationResponseVO.getCardHolderName() + " | ";
                data += thirdPartyIntegrationResponseVO.getUuid() + " | ";
                data += thirdPartyIntegrationResponseVO.getTransactionUniqueID() + " | ";
                data += thirdPartyIntegrationResponseVO.getTransactionReaderSN();
                data += thirdPartyIntegrationResponseVO.getReferenceNo() + " | ";
                data += thirdPartyIntegrationResponseVO.getRefundReferenceNo() + " | ";
                // QR ID
                data += thirdPartyIntegrationResponseVO.getQrID() + " | ";
                // QR Type
                data += thirdPartyIntegrationResponseVO.getQRType() + " | ";
                // QR Original ID
                data += thirdPartyIntegrationResponseVO.getQrOriID() + " | ";
                // RPP ID
                data += thirdPartyIntegrationResponseVO.getRppID() + " | ";
                // RPP Original ID
                data += thirdPartyIntegrationResponseVO.getRppOriID() + " | ";
                data += thirdPartyIntegrationResponseVO.getThirdPartyRecurringPaymentVO() + " | ";
                data += thirdPartyIntegrationResponseVO.getThirdPartyEppPackageVO() + " | ";
                // Encrypted Pan
                data += thirdPartyIntegrationResponseVO.getEncryptedPan() + " | ";
                // Expiry Date
                data += thirdPartyIntegrationResponseVO.getExpiryDate() + " | ";
                // Balance Amount
                data += thirdPartyIntegrationResponseVO.getBalanceAmount() + " | ";
                data += thirdPartyIntegrationResponseVO.getActionType();

                ThirdPartyIntegrationAPI.getLogger().info("Decrypted Response: " + data);

                ThirdPartyIntegrationAPI.getLogger().info("3rd Party App Intent Extras : " + (activity.getIntent().getExtras() == null ? "EMPTY" : "VALID"));
            }

            // Removal by encrypted key only matches when encryptValue gives the same text as the
            // sender used for each key.
            activity.getIntent().removeExtra(getInstance().encryptValue("thirdPartyResponse"));

            // Removing the response marker means a second call on the same intent stops at the
            // marker check and returns null.
            activity.getIntent().removeExtra(getInstance().encryptValue("status"));

            activity.getIntent().removeExtra(getInstance().encryptValue("status_msg"));

            activity.getIntent().removeExtra(getInstance().encryptValue("approval_code"));

            activity.getIntent().removeExtra(getInstance().encryptValue("trans_id"));

            activity.getIntent().removeExtra(getInstance().encryptValue("trans_request_id"));

            activity.getIntent().removeExtra(getInstance().encryptValue("trans_detail_id"));

            activity.getIntent().removeExtra(getInstance().encryptValue("app_label"));

            activity.getIntent().removeExtra(getInstance().encryptValue("amount"));

            activity.getIntent().removeExtra(getInstance().encryptValue("merchant_data"));

            activity.getIntent().removeExtra(getInstance().encryptValue("trace_no"));

            activity.getIntent().removeExtra(getInstance().encryptValue("card_no"));

            activity.getIntent().removeExtra(getInstance().encryptValue("card_type"));

            activity.getIntent().removeExtra(getInstance().encryptValue("card_holder"));

            activity.getIntent().removeExtra(getInstance().encryptValue("transaction_unique_id"));

            activity.getIntent().removeExtra(getInstance().encryptValue("transaction_reader_sn"));

            activity.getIntent().removeExtra(getInstance().encryptValue("uuid"));

            activity.getIntent().removeExtra(getInstance().encryptValue("custom_field"));

            activity.getIntent().removeExtra(getInstance().encryptValue("reference_no"));

            activity.getIntent().removeExtra(getInstance().encryptValue("refund_reference_no"));

            // The action type is removed under response_action_type, the key the sender used for
            // it.
            activity.getIntent().removeExtra(getInstance().encryptValue("response_action_type"));
            activity.getIntent().removeExtra(getInstance().encryptValue("qr_id"));
            activity.getIntent().removeExtra(getInstance().encryptValue("qr_ori_id"));
            activity.getIntent().removeExtra(getInstance().encryptValue("rpp_id"));
            activity.getIntent().removeExtra(getInstance().encryptValue("rpp_ori_id"));

            activity.getIntent().removeExtra(getInstance().encryptValue("qr_type"));
            activity.getIntent().removeExtra(getInstance().encryptValue("nfc_type"));
            activity.getIntent().removeExtra(getInstance().encryptValue("timeout"));

            // The optional objects and the card values are removed too, so none of them remain on
            // the intent after reading.
            activity.getIntent().removeExtra(getInstance().encryptValue("recurring_payment_vo"));
            activity.getIntent().removeExtra(getInstance().encryptValue("installment_payment_vo"));
            activity.getIntent().removeExtra(getInstance().encryptValue("encrypted_pan"));
            activity.getIntent().removeExtra(getInstance().encryptValue("expiry_date"));
            activity.getIntent().removeExtra(getInstance().encryptValue("balance_amount"));

            if (ThirdPartyIntegrationAPI.getLogger().isInfoEnabled()) {
                ThirdPartyIntegrationAPI.getLogger().info("3rd Party App Intent Extras (After Remove) : " + (activity.getIntent().getExtras() == null ? "EMPTY" : "VALID"));
            }
        } while (false);

        // Returns the response, or null when no marked response was found.
        return thirdPartyIntegrationResponseVO;
    }

    /**
     * @brief Prepare App Intent Request and send via startIntent
     */
    public static final void requestMPOSIntegration(Context context, ThirdPartyIntegrationRequestVO thirdPartyIntegrationRequestVO) {

            // A null request does nothing and launches nothing.
            if (thirdPartyIntegrationRequestVO == null)
            {
                return;
            }

            // The MPOS URL value is used as a package name; getLaunchIntentForPackage returns null
            // when that package has no launcher activity, for example when it is not installed.
            Intent intent = context.getPackageManager().getLaunchIntentForPackage(thirdPartyIntegrationRequestVO.getMposUrl());

            // Without a launch intent a blank one is used, which sendRequestIntent turns into a
            // view intent with no target component.
            if (intent == null) {
                intent = new Intent();
            }

            // Extras are written first; this call also runs getInstance, so the shared list exists
            // by the check below.
            putRequestExtras(thirdPartyIntegrationRequestVO, intent);

            String compareHash = null;

            // Items added through thirdPartyIntegrationRequestAddDescription select the JSON array
            // form; otherwise the request's own key:value map is sent.
            if (!arrThirdPartyDescriptionVO.isEmpty())
            {
                compareHash =putDescriptionArray(thirdPartyIntegrationRequestVO, intent);
            }
            else
            {
                compareHash =putDescriptionMap(thirdPartyIntegrationRequestVO,intent);
            }

            // sendRequestIntent sets the action and flags, clears the shared list, logs and
            // launches.
            sendRequestIntent(context,thirdPartyIntegrationRequestVO, intent,compareHash);
    }

    /**
     * @brief Prepare App Intent response and send via startIntent
     * @param context Application Context
     * @param thirdPartyIntegrationResponseVO Response to send
     */
    public static final void responseThirdPartyIntegration(Context context, ThirdPartyIntegrationResponseVO thirdPartyIntegrationResponseVO) {

        // Stays null on the intent path; only the web path builds a URI.
        Uri responseUri = null;

        // A null response sends nothing.
        if (thirdPartyIntegrationResponseVO == null) {
            return;
        }

        // The form of the reply follows isWebPayment as set by the last request processed, so
        // processRequestThirdPartyIntegration must have run for the matching request first.
        if (isWebPayment)
        {
            // The web reply is a hashed URI opened as a plain view intent, with no encryption of
            // the values.
            responseUri = ThirdPartyIntegrationHandler.buildResponseUri(thirdPartyIntegrationResponseVO);
            // No package is set on this intent, so any app that handles the URI can be chosen by
            // the platform.
            Intent intent = new Intent(Intent.ACTION_VIEW, responseUri);
            // Launch failures go to the delegate, not to the caller.
            getInstance().startIntentActivity(context, intent);
        }
        else
        {
            // The app intent name becomes the action and the third-party URL value is used as the
            // target package.
            Intent intent = getInstance().createActionIntent(thirdPartyIntegrationResponseVO.getThirdPartyAppIntentName(),thirdPartyIntegrationResponseVO.getThirdPartyUrl());

            // The decrypted key thirdPartyResponse is what processResponseMPOSIntegration checks
            // before reading anything.
            intent.putExtra(getInstance().encryptValue("thirdPartyResponse"), getInstance().encryptValue("TRUE"));
            // Status
            intent.putExtra(getInstance().encryptValue("status"), getInstance().nullToEmpty(getInstance().encryptValue(thirdPartyIntegrationResponseVO.getStatusCode())));

            // Status message
            intent.putExtra(getInstance().encryptValue("status_msg"), getInstance().nullToEmpty(getInstance().encryptValue(thirdPartyIntegrationResponseVO.getStatusMessage())));

            // Currency
            intent.putExtra(getInstance().encryptValue("currency"), getInstance().nullToEmpty(getInstance().encryptValue(thirdPartyIntegrationResponseVO.getCurrency())));

            // Error Type
            intent.putExtra(getInstance().encryptValue("error_type"), getInstance().nullToEmpty(getInstance().encryptValue(thirdPartyIntegrationResponseVO.getErrorType())));

            // Approval code
            intent.putExtra(getInstance().encryptValue("approval_code"), getInstance().nullToEmpty(getInstance().encryptValue(thirdPartyIntegrationResponseVO.getApprovalCode())));

            // Transaction ID
            intent.putExtra(getInstance().encryptValue("trans_id"), getInstance().nullToEmpty(getInstance().encryptValue(thirdPartyIntegrationResponseVO.getTransactionID())));

            // Transaction Request ID
            intent.putExtra(getInstance().encryptValue("trans_request_id"), getInstance().nullToEmpty(getInstance().encryptValue(thirdPartyIntegrationResponseVO.getTransactionRequestID())));

            // Transaction Detail Id
            intent.putExtra(getInstance().encryptValue("trans_detail_id"), getInstance().nullToEmpty(getInstance().encryptValue(thirdPartyIntegrationResponseVO.getTransactionDetailID())));

            // Application Label
            intent.putExtra(getInstance().encryptValue("app_label"), getInstance().nullToEmpty(getInstance().encryptValue(thirdPartyIntegrationResponseVO.getApplicationLabel())));

            // Amount
            intent.putExtra(getInstance().encryptValue("amount"), getInstance().nullToEmpty(getInstance().encryptValue(thirdPartyIntegrationResponseVO.getAmount())));

            // Merchant data
            intent.putExtra(getInstance().encryptValue("merchant_data"), getInstance().nullToEmpty(getInstance().encryptValue(thirdPartyIntegrationResponseVO.getMerchantData())));

            // Trace no
            intent.putExtra(getInstance().encryptValue("trace_no"), getInstance().nullToEmpty(getInstance().encryptValue(thirdPartyIntegrationResponseVO.getTraceNo())));

            // Card no
            intent.putExtra(getInstance().encryptValue("card_no"), getInstance().nullToEmpty(getInstance().encryptValue(thirdPartyIntegrationResponseVO.getCardNo())));

            // Card Type
            intent.putExtra(getInstance().encryptValue("card_type"), getInstance().nullToEmpty(getInstance().encryptValue(thirdPartyIntegrationResponseVO.getCardType())));

            // Card Holder Name
            intent.putExtra(getInstance().encryptValue("card_holder"), getInstance().nullToEmpty(getInstance().encryptValue(thirdPartyIntegrationResponseVO.getCardHolderName())));

            // Transaction Unique ID
            intent.putExtra(getInstance().encryptValue("transaction_unique_id"), getInstance().nullToEmpty(getInstance().encryptValue(thirdPartyIntegrationResponseVO.getTransactionUniqueID())));

            // Transaction Reader SN
            intent.putExtra(getInstance().encryptValue("transaction_reader_sn"), getInstance().nullToEmpty(getInstance().encryptValue(thirdPartyIntegrationResponseVO.getTransactionReaderSN())));

            // UUID
            intent.putExtra(getInstance().encryptValue("uuid"), getInstance().nullToEmpty(getInstance().encryptValue(thirdPartyIntegrationResponseVO.getUuid())));

            // Reference No
            intent.putExtra(getInstance().encryptValue("reference_no"), getInstance().nullToEmpty(getInstance().encryptValue(thirdPartyIntegrationResponseVO.getReferenceNo())));

            // Refund Reference No
            intent.putExtra(getInstance().encryptValue("refund_reference_no"), getInstance().nullToEmpty(getInstance().encryptValue(thirdPartyIntegrationResponseVO.getRefundReferenceNo())));

            // Action Type
            intent.putExtra(getInstance().encryptValue("response_action_type"), getInstance().nullToEmpty(getInstance().encryptValue(String.valueOf(thirdPartyIntegrationResponseVO.getActionType()))));

            // QR ID
            intent.putExtra(getInstance().encryptValue("qr_id"), getInstance().nullToEmpty(getInstance().encryptValue(thirdPartyIntegrationResponseVO.getQrID())));
            // QR Original ID
            intent.putExtra(getInstance().encryptValue("qr_ori_id"), getInstance().nullToEmpty(getInstance().encryptValue(thirdPartyIntegrationResponseVO.getQrOriID())));
            // RPP ID
            intent.putExtra(getInstance().encryptValue("rpp_id"), getInstance().nullToEmpty(getInstance().encryptValue(thirdPartyIntegrationResponseVO.getRppID())));
            // RPP Original ID
            intent.putExtra(getInstance().encryptValue("rpp_ori_id"), getInstance().nullToEmpty(getInstance().encryptValue(thirdPartyIntegrationResponseVO.getRppOriID())));

            // QR Type
            intent.putExtra(getInstance().encryptValue("qr_type"), getInstance().nullToEmpty(getInstance().encryptValue(String.valueOf(thirdPartyIntegrationResponseVO.getQRType()))));
            // NFC Type
            intent.putExtra(getInstance().encryptValue("nfc_type"), getInstance().nullToEmpty(getInstance().encryptValue(String.valueOf(thirdPartyIntegrationResponseVO.getNFCType()))));
            // TIMEOUT
            intent.putExtra(getInstance().encryptValue("timeout"), getInstance().nullToEmpty(getInstance().encryptValue(String.valueOf(thirdPartyIntegrationResponseVO.getTimeout()))));
            // Encrypted Pan, Expiry Date and Balance Amount
            intent.putExtra(getInstance().encryptValue("encrypted_pan"), getInstance().nullToEmpty(getInstance().encryptValue(String.valueOf(thirdPartyIntegrationResponseVO.getEncryptedPan()))));
            // String.valueOf turns a null expiry date into the text null, which is encrypted and
            // sent as it is.
            intent.putExtra(getInstance().encryptValue("expiry_date"), getInstance().nullToEmpty(getInstance().encryptValue(String.valueOf(thirdPartyIntegrationResponseVO.getExpiryDate()))));
            // The balance amount goes through the same String.valueOf path, so a null value also
            // arrives as the text null.
            intent.putExtra(getInstance().encryptValue("balance_amount"), getInstance().nullToEmpty(getInstance().encryptValue(String.valueOf(thirdPartyIntegrationResponseVO.getBalanceAmount()))));

            // The recurring payment extra is left out when the object is null, so the reader's
            // null check on the key holds.
            if (thirdPartyIntegrationResponseVO.getThirdPartyRecurringPaymentVO() != null) {
                // Gson serialises the object to JSON before the single encryption step.
                String thirdPartyReccuringVO = gson.toJson(thirdPartyIntegrationResponseVO.getThirdPartyRecurringPaymentVO());
                intent.putExtra(getInstance().encryptValue("recurring_payment_vo"), getInstance().nullToEmpty(getInstance().encryptValue(thirdPartyReccuringVO)));
            }

            // The installment package follows the same optional rule under the key
            // installment_payment_vo.
            if (thirdPartyIntegrationResponseVO.getThirdPartyEppPackageVO() != null) {
                String thirdPartyEppPackageVO = gson.toJson(thirdPartyIntegrationResponseVO.getThirdPartyEppPackageVO());
                intent.putExtra(getInstance().encryptValue("installment_payment_vo"), getInstance().nullToEmpty(getInstance().encryptValue(thirdPartyEppPackageVO)));
            }

            // Kept outside the block so the log below shows null when no custom fields were sent.
            String joinCustomField = null;
            // Custom fields are joined with "?" between key and value and "|" between entries,
            // which processResponseMPOSIntegration splits with the same two separators.
            if(thirdPartyIntegrationResponseVO.getCustomField() != null && thirdPartyIntegrationResponseVO.getCustomField().size() > 0) {
                joinCustomField = getInstance().joinMapEntries(thirdPartyIntegrationResponseVO.getCustomField(), "?", "|");
                String encryptJoinCustomField = getInstance().encryptValue(joinCustomField);
                intent.putExtra(getInstance().encryptValue("custom_field"), getInstance().nullToEmpty(encryptJoinCustomField));
            }


            //For array of objects
            if (!arrThirdPartyDescriptionVO.isEmpty())
            {
                // The returned encrypted text is not needed here; the method has already put it
                // into the intent.
                putResponseDescriptionArray(thirdPartyIntegrationResponseVO, intent);
                // Clearing after use keeps description items from this reply out of the next
                // exchange.
                arrThirdPartyDescriptionVO.clear();
            }


            if (ThirdPartyIntegrationAPI.getLogger().isInfoEnabled()) {

                String data = thirdPartyIntegrationResponseVO.getStatusCode() + " | ";
                data += thirdPartyIntegrationResponseVO.getStatusMessage() + " | ";
                data += thirdPartyIntegrationResponseVO.getCurrency() + " | ";
                data += thirdPartyIntegrationResponseVO.getApprovalCode() + " | ";
                data += thirdPartyIntegrationResponseVO.getTransactionID() + " | ";
                data += thirdPartyIntegrationResponseVO.getTransactionRequestID() + " | ";
                data += thirdPartyIntegrationResponseVO.getTransactionDetailID() + " | ";
                data += thirdPartyIntegrationResponseVO.getTraceNo() + " | ";
                data += thirdPartyIntegrationResponseVO.getCardNo() + " | ";
                data += thirdPartyIntegrationResponseVO.getCardType() + " | ";
                data += thirdPartyIntegrationResponseVO.getCardHolderName() + " | ";
                data += thirdPartyIntegrationResponseVO.getUuid() + " | ";
                data += thirdPartyIntegrationResponseVO.getReferenceNo() + " | ";
                data += thirdPartyIntegrationResponseVO.getRefundReferenceNo() + " | ";
                data += thirdPartyIntegrationResponseVO.getActionType() + " | ";
                // QR ID
                data += thirdPartyIntegrationResponseVO.getQrID() + " | ";
                // QR Original ID
                data += thirdPartyIntegrationResponseVO.getQrOriID() + " | ";
                // RPP ID
                data += thirdPartyIntegrationResponseVO.getRppID() + " | ";
                // RPP Original ID
                data += thirdPartyIntegrationResponseVO.getRppOriID() + " | ";
                data += thirdPartyIntegrationResponseVO.getThirdPartyRecurringPaymentVO() + " | ";
                data += thirdPartyIntegrationResponseVO.getThirdPartyEppPackageVO() + " | ";
                data += joinCustomField + " | ";
                // Encrypted Pan
                data += thirdPartyIntegrationResponseVO.getEncryptedPan() + " | ";
                // Expiry Date
                data += thirdPartyIntegrationResponseVO.getExpiryDate() + " | ";
                // Balance Amount
                data += thirdPartyIntegrationResponseVO.getBalanceAmount();

                ThirdPartyIntegrationAPI.getLogger().info("Response: " + data);
                // getExtras is not null here because the response marker and the fields above were
                // put into this intent.
                ThirdPartyIntegrationAPI.getLogger().info("Encrypted Response: " + intent.getExtras().toString());
            }

            // The launch goes through the singleton so its delegate hears about success or
            // failure.
            ThirdPartyIntegrationHandler.getInstance().startIntentActivity(context, intent);
        }

    }

    /**
     * Stores the delegate on the singleton, creating it first if needed; passing null stops all
     * launch callbacks.
     */
    public static void setDelegate(ThirdPartyIntegrationDelegate delegate) {
        ThirdPartyIntegrationHandler.getInstance().delegate = delegate;
    }

    /**
     *    @brief Return an empty string for a null value
     */
    public final String nullToEmpty(String value) {

        // A fresh empty string is returned for null; any other value, including an empty string,
        // is returned as it is.
        if (value == null) {
            value = new String("");
        }
        return value;
    }

    /**
     * @brief Join the LinkedHashMap entries into a string using the given separators
     */
    public final String joinMapEntries(LinkedHashMap<String, String> descriptionHashMap, String keyValueSeperator, String descriptionItemTypeSeperator) {

        // Stays null for a null or empty map, so callers see null rather than an empty string.
        String descriptionItemArray = null;

        if (descriptionHashMap != null && descriptionHashMap.size() > 0) {
            StringBuffer list = new StringBuffer();
            // Appending an empty string leaves the buffer empty; entries start at the first key.
            list.append("");

            // count tells whether the current entry is the last one, so the separator goes only
            // between entries and never after the final one.
            int count = 0;

            for (String key : descriptionHashMap.keySet()) {
                // A null value is written as an empty string, so the entry still appears as key
                // plus separator.
                String value = descriptionHashMap.get(key) != null ? descriptionHashMap.get(key) : new String("");

                list.append(key + keyValueSeperator + value);

                // For a map of a=1 and b=2 joined with ":" and "|", the first entry appends a:1|
                // and the second, being last, appends only b:2.
                if (count < (descriptionHashMap.size() - 1)) {
                    list.append(descriptionItemTypeSeperator);
                }

                count++;
            }

            descriptionItemArray = list.toString();
        }
        return descriptionItemArray;
    }

    /**
     * @brief Put the Join keys and value into a LinkedHashMap
     */
    public final LinkedHashMap<String, String> splitToMap(String sourceString, String valueSeperator, String descriptionItemTypeSeperator) {

        // Stays null for null or empty input, which callers read as having no fields.
        LinkedHashMap<String, String> hashMap = null;

        if (sourceString != null && sourceString.length() > 0) {
            hashMap = new LinkedHashMap<String, String>();
            // Both separators are regular expressions because String.split takes a regex, which is
            // why callers pass "\\|" and "\\?" rather than the bare characters.
            String[] split = sourceString.split(descriptionItemTypeSeperator);

            for (String descriptionItem: split) {
                String[] keyValue = descriptionItem.split(valueSeperator);

                // Only entries that split into exactly two parts are kept: one with no separator
                // or with a second separator in the value is dropped, and for a repeated key the
                // later entry wins.
                if (keyValue.length==2)
                {
                    hashMap.put(keyValue[0],keyValue[1]);
                }
            }
        }
        return hashMap;
    }

    /**
     * @brief Wrapper for perform Intent within a application delegate support
     */
    public final void startIntentActivity(Context context, Intent intent) {

        // A null intent is ignored without telling the delegate.
        if (intent != null) {
            boolean isSuccess = false;
            Exception exception = null;

            try {
                // startActivity throws, for example, when no activity matches the intent; that
                // exception is kept and passed to the delegate.
                context.startActivity(intent);
                isSuccess = true;

                // The will-launch callback runs only after startActivity has returned normally.
                if (this.delegate != null)
                {
                    this.delegate.thirdPartyIntegrationReceiverAppWillLaunch();
                }
            } catch (Exception e) {
                // An exception thrown by the will-launch callback is caught here as well, but
                // because isSuccess is already true no failure callback follows.
                exception = e;
            }

            // The failure callback receives the exception that stopped the launch.
            if (isSuccess == false && this.delegate != null)
            {
                this.delegate.thirdPartyIntegrationReceiverAppDidLaunchFailed(exception);
            }
        }
    }

    /**
     * @brief Create an intent with the given action and package
     * @param actionName Intent action
     * @param packageName Target package
     */
    public final Intent createActionIntent(String actionName, String packageName) {

        // A plain intent that names an action and restricts the receivers to one package, with no
        // component or data set.
        Intent intent = new Intent();
        intent.setAction(actionName);
        intent.setPackage(packageName);
        return intent;
    }

    /**
     *    @brief Decrypt the bundle keys and values into a LinkedHashMap
     */
    public final LinkedHashMap<String, String> bundleToMap(Bundle bundle) {
        // Stays null for a null bundle.
        LinkedHashMap<String, String> data = null;

        if (bundle != null) {
            // Keys are visited in the bundle's own iteration order, which the map then keeps.
            Iterator<String> it = bundle.keySet().iterator();
            data = new LinkedHashMap<String, String>();

            while (it.hasNext()) {
                String key = it.next();
                // Both the key and the value are decrypted; Bundle.getString returns null for a
                // value that is not a String, so such a value ends up null after decryptValue.
                data.put(getInstance().decryptValue(key), getInstance().decryptValue(bundle.getString(key)));
            }
        }
        return data;
    }

    /**
     *    @brief Decrypt a value; in base64 data mode, fall back to hex data mode when decryption gives nothing
     */
    public final String decryptValue(String data) {
        // Stays null for null or empty input.
        String result = null;

        if (data != null && data.length() > 0) {
            // In hex-data mode only the hex-data decoding is tried and the mode stays as it is.
            if (isNewCrypto) {
                result = CryptoUtils.Codec.decrypt(CryptoUtils.Codec.getKey(), data, CryptoUtils.EncodingMode.EncodingModeBase64KeyHexData);
                isNewCrypto = true;
            } else {
                // Otherwise base64 data is tried first; an empty or null result falls back to hex
                // data and switches the mode to hex for later calls.
                result = CryptoUtils.Codec.decrypt(CryptoUtils.Codec.getKey(), data, CryptoUtils.EncodingMode.EncodingModeBase64KeyBase64Data);

                if (result == null || result.length() <= 0) {
                    result = CryptoUtils.Codec.decrypt(CryptoUtils.Codec.getKey(), data, CryptoUtils.EncodingMode.EncodingModeBase64KeyHexData);
                    isNewCrypto = true;
                } else {
                    // A successful base64 decryption keeps base64 mode, so later encryptValue
                    // calls use that mode too.
                    isNewCrypto = false;
                }
            }
        }
        return result;
    }

    /**
     *    @brief Encrypt a value with the current encoding mode
     */
    public final String encryptValue(String data) {
        // Stays null for null or empty input, which nullToEmpty then turns into an empty extra.
        String result = null;

        // The mode comes from isNewCrypto, so encryption follows the mode left by the most recent
        // decryptValue call or reset.
        if (data != null && data.length() > 0) {
            if (isNewCrypto) {
                result = CryptoUtils.Codec.encrypt(CryptoUtils.Codec.getKey(), data, CryptoUtils.EncodingMode.EncodingModeBase64KeyHexData);
            } else {
                result = CryptoUtils.Codec.encrypt(CryptoUtils.Codec.getKey(), data, CryptoUtils.EncodingMode.EncodingModeBase64KeyBase64Data);
            }
        }
        return result;
    }

    /**
     * @brief Return the data after the first '&' following the key, or the data before the key when no '&' follows
     * @param strData Source data
     * @param strKey Key to look for
     */
    public final String substringAfterKey(String strData, String strKey) {

        // Stays null for null or empty data, or when the key does not occur.
        String result = null;
        if (strData != null && strData.length() > 0) {
            // indexOf finds the first occurrence anywhere in the data, including inside a longer
            // name or a value.
            int start = strData.indexOf(strKey);

            if (start >= 0) {
                result = strData.substring(start);
                // end is measured in the substring that starts at the key, so it is the first
                // ampersand after the key.
                int end = result.indexOf("&");

                if (end >= 0) {
                    // With an ampersand after the key the result is everything after it: for
                    // url=cb&amount=10 and the key url this gives amount=10.
                    result = result.substring(end + 1);
                } else {
                    // With no ampersand after the key the result is the text before the key minus
                    // one character, normally the ampersand in front of it: amount=10&hash=X and
                    // the key hash give amount=10. A key at the very start gives an empty string.
                    result = strData.substring(0, Math.max(start - 1, 0));
                }
            }
        }
        return result;
    }

    /** The constant of that name, or fallback for a name this version of the enum does not know. */
    private static <E extends Enum<E>> E enumOrDefault(Class<E> type, String name, E fallback) {
        // Enum.valueOf matches the exact, case-sensitive constant name.
        try {
            return Enum.valueOf(type, name);
        } catch (IllegalArgumentException e) {
            // The fallback may be null, which the QR and NFC type callers rely on to mean no
            // value.
            return fallback;
        }
    }

    /**
     * Items build up in the shared list until sendRequestIntent or responseThirdPartyIntegration
     * clears it; getInstance must have run first because the list is created there.
     */
    public final void thirdPartyIntegrationRequestAddDescription(ThirdPartyDescriptionVO thirdPartyDescriptionVO)
    {
        // Duplicates and null items are accepted; the null items are dropped only on the reading
        // side.
        arrThirdPartyDescriptionVO.add(thirdPartyDescriptionVO);
    }

    /**
     * Set once by getInstance and never cleared.
     */
    private static ThirdPartyIntegrationHandler instance;

    /**
     * One Gson object is shared for serialising and parsing the description list, recurring
     * payment and installment package.
     */
    private static Gson gson = JsonUtils.createGson();
    
    /**
     * Shared between outgoing requests and replies and null until getInstance first runs.
     */
    private static List<ThirdPartyDescriptionVO> arrThirdPartyDescriptionVO;

    /**
     * true selects hex-data encoding in encryptValue and decryptValue; only decryptValue and the
     * start of request processing change it.
     */
    private static boolean isNewCrypto = true;

    /**
     * The one instance field, read by startIntentActivity to report launch results.
     */
    private ThirdPartyIntegrationDelegate delegate = null;

    /**
     * Fixed text that the extras bundle's text form must contain, ignoring case, before the
     * request path decrypts anything.
     */
    private static String thirdpartyextra = "06c12955779da271684f76be172b51be67f33eb369575273a56d262671256973";

    /**
     * Set by processRequestThirdPartyIntegration and read by responseThirdPartyIntegration to
     * choose between a URI reply and an intent reply.
     */
    private static boolean isWebPayment = false;

    /**
     * Set only on the web request path and read by buildResponseUri to pick https or http.
     */
    private static boolean isHTTPS = false;
}
