/*
 * Holds process-wide payment helpers on one shared instance: amount formatting from the configured
 * decimal places, bookkeeping of pending reversal and TC upload transaction ids in SessionManager,
 * appending error and event records to session lists, and two once-a-second timers that abort the
 * session when their limit is reached. The start methods reset the counters and replace any
 * running Timer. Each tick runs on the Timer thread and increments a counter. Reaching the limit
 * sets timedOut and calls onPaymentTimeout, which stops both timers and aborts the online session
 * listener. A background task writes SecureRandom bytes to a file on external storage.
 */
package app.attestation;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;
import android.widget.Toast;

import app.codec.TextUtil;
import crypto.CipherUtil;
import crypto.CryptoUtils;
import cardreader.BaseDeviceManager;
import app.util.hex.HexUtils;
import app.location.LocationProviderType;
import app.location.LocationTracker;
import app.config2.UserSession;
import app.payment2.CoreServiceTask;
import error.ErrorType;
import error.ReaderException;
import mpos.model.AppConfig;
import mpos.model.SessionManager;

import my.com.elnefen.SSMobileMPOSCore.service.dao.ErrorDAO;
import my.com.elnefen.SSMobileMPOSCore.service.dao.EventDAO;
import my.com.elnefen.SSMobileMPOSCore.service.dao.ServiceDAO;

import org.junit.Assert;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.SecureRandom;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class CoreUtil {
    /**
     * Maps ISO 4217 numeric codes to currencies; currencies that share a numeric code keep only
     * the one put last.
     */
    public static final Map<Integer, Currency> currenciesByNumericCode
            = new HashMap<Integer, Currency>();

    /**
     * Maps a currency code to one locale that formats with it; since many locales share a
     * currency, the last one in getAvailableLocales order wins.
     */
    public static final Map<String, Locale> localesByCurrencyCode
            = new HashMap<String, Locale>();

    /**
     * Id from the latest sales or refund reversal add; addTransactionIntoTCUpload copies it into
     * the session, and the void variants leave it unchanged.
     */
    public String pendingTransaction = null;

    /**
     * Separate java.util.Timer threads. Each is cancelled and nulled on stop and recreated on
     * start, because a cancelled Timer accepts no new tasks.
     */
    public Timer paymentTimer = null;
    public Timer paymentUserTimer = null;
    /**
     * Limits in seconds, compared against the elapsed counters, which gain one per tick.
     */
    public float paymentTimeoutSeconds = 0;
    public float userTimeoutSeconds = 0;
    public float paymentElapsed = 0;
    public float userElapsed = 0;
    /**
     * Shared by both timers: cleared on each start or resume, and set by whichever counter reaches
     * its limit first.
     */
    public boolean timedOut = false;
    /**
     * Epoch milliseconds recorded by markStartTime and read by getElapsedMillis.
     */
    public long startTimeMillis = 0;

    static {
        // Runs once at class load, so both maps are filled before any static method is used.
        for (Currency currency : Currency.getAvailableCurrencies()) {
            currenciesByNumericCode.put(currency.getNumericCode(), currency);
        }

        for (Locale locale : NumberFormat.getAvailableLocales()) {
            Currency currency = NumberFormat.getCurrencyInstance(locale).getCurrency();
            // A locale whose currency formatter has no currency is skipped.
            if (currency != null)
                localesByCurrencyCode.put(currency.getCurrencyCode(), locale);
        }
    }


    /**
     * Lazily created by getInstance; it is public, so it can also be read or replaced directly.
     */
    public static CoreUtil instance = null;
    public CoreUtil() {
        // The constructor doesn't assign instance, so direct construction passes only while
        // getInstance has not yet run; afterwards the assertion throws AssertionError.
        Assert.assertNull("Duplication of singleton instance", instance);
    }

    public static CoreUtil getInstance() {
        if (instance == null) {
            instance = new CoreUtil();
        }
        return instance;
    }

    public static byte[] decodeBytes(String text) {
        // Uses Base64 flags 0, the default alphabet with padding; malformed text throws
        // IllegalArgumentException, and null input returns null.
        if (text != null) return android.util.Base64.decode(text, 0);

        return null;
    }

    public static boolean isAlwaysEnabled() {
        return true;
    }

    public static void generateRandomFile(Context context) {
        // Writes to the app-specific Downloads folder on external storage, replacing any earlier
        // random.bin.
        File file = new File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "random.bin");
        // One 1024-byte buffer is refilled and written on every loop pass of the task.
        byte[] buffer = new byte[1024];
        SecureRandom random = CryptoUtils.getSecureRandom();
        // Runs asynchronously, so this method returns before any bytes are written.
        new RandomFileTask(context, file, buffer, random).execute();
    }

    public static String formatAmount(String amount) {
        // Null or empty input is formatted as zero.
        if ( amount == null ||  amount.isEmpty() ) {
            amount = "0";
        }

        // Both separators are stripped, so the remaining digits are read as minor units. With 2
        // decimal places, "1,234.56" becomes "123456" and then 1234.56, while "12.5" becomes "125"
        // and then 1.25. The input must carry exactly the configured number of decimal digits.
        if (amount.contains(",") || amount.contains(".")) {
            String amountFinal = amount.replace(",", "");

            // amountFinal is empty only when the text was all commas; the dot pass then runs on
            // the original text.
            if (amountFinal == null || amountFinal.isEmpty()) {
                amount = amount.replace(".", "");
            }
            else {
                amount = amountFinal.replace(".", "");
            }

        }
        // Decimal places come from configuration as text and must parse as an int.
        int decimal = Integer.parseInt(AppConfig.getConfig().getDecimalPlaces());
        // The binary string of (1 << n) reads as 10^n when parsed in base 10.
        int decimalNum = Integer.parseInt(Integer.toBinaryString((1<<decimal)));

        // There are three outcomes. Compact with decimals divides by decimalNum and formats with
        // flag false. Compact with zero decimals formats the digit string itself. Non-compact
        // divides and formats with flag true. With 2 places decimalNum is parsed from "100", so
        // "1250" yields 12.5 before formatting. Places above 9 give a binary string too long for
        // int, and parseInt throws.
        return (AppConfig.getConfig().isCompactAmountFormat() && decimal > 0) ?
                TextUtil.formatDoubleWithFlag((double) Double.parseDouble(amount) / decimalNum, false) :
                (AppConfig.getConfig().isCompactAmountFormat()) ? TextUtil.formatNumberString(amount, false) :
                        TextUtil.formatDoubleWithFlag((double) Double.parseDouble(amount) / decimalNum, true);
    }

    /**
     * Differs from formatAmount only in compact mode, where it formats the digit string without
     * dividing, even when the decimal places are above zero.
     */
    public static String formatAmountRaw(String amount) {
        if ( amount == null ||  amount.isEmpty() ) {
            amount = "0";
        }

        if (amount.contains(",") || amount.contains(".")) {
            String amountFinal = amount.replace(",", "");

            if (amountFinal == null || amountFinal.isEmpty()) {
                amount = amount.replace(".", "");
            }
            else {
                amount = amountFinal.replace(".", "");
            }

        }
        int decimal = Integer.parseInt(AppConfig.getConfig().getDecimalPlaces());
        // Same 10^n derivation as formatAmount: 3 places gives binary "1000", parsed as 1000.
        int decimalNum = Integer.parseInt(Integer.toBinaryString((1<<decimal)));

        return (AppConfig.getConfig().isCompactAmountFormat()) ? TextUtil.formatNumberString(amount, false) :
                TextUtil.formatDoubleWithFlag((double) Double.parseDouble(amount) / decimalNum, true);
    }

    /**
     * Returns true when the reader is not printing, is not connected, or its battery level can't
     * be read. Otherwise it returns true only above 5 percent, so a level of 5 gives false and 6
     * gives true.
     */
    public static boolean isTimerRequired(boolean isPrint) {
        if (!BaseDeviceManager.getInstance().isPrinting() || !BaseDeviceManager.getInstance().isConnectedState()) {
            return true;
        }

        int batteryPercentage = isPrint ? BaseDeviceManager.getInstance().getBatteryLevel() : BaseDeviceManager.getInstance().getBatteryLevel();

        //Cannot detect.
        if (batteryPercentage == -1) {
            return true;
        }

        //Is safe to proceed if battery percentage has more than 5%.
        return batteryPercentage > 5 ? true : false;
    }

    public final void removeTransactionFromReversal() {
        AppConfig.getLogger().info(String.format("SSMobileMPOSCoreUtil" + " :: =========removeTransactionFromReversal=========", new Object[0]));
        // Clearing stores an empty string rather than null, so readers of the session id see ""
        // once nothing is pending.
        SessionManager.getInstance().setSalesReversalTrxId("");
    }

    public final void removeTransactionFromRefundReversal() {
        AppConfig.getLogger().info(String.format("SSMobileMPOSCoreUtil" + " :: =========removeTransactionFromRefundReversal=========", new Object[0]));
        SessionManager.getInstance().setRefundReversalTrxId("");
    }

    public final void removeTransactionFromVoidReversal() {
        AppConfig.getLogger().info(String.format("SSMobileMPOSCoreUtil" + " :: =========removeTransactionFromVoidReversal=========", new Object[0]));
        SessionManager.getInstance().setVoidReversalTrxId("");
    }

    public final void removeTransactionFromVoidRefundReversal() {
        AppConfig.getLogger().info(String.format("SSMobileMPOSCoreUtil" + " :: =========removeTransactionFromVoidRefundReversal=========", new Object[0]));
        SessionManager.getInstance().setVoidRefundReversalTrxId("");
    }

    public final void removeTransactionFromTCUpload() {
        AppConfig.getLogger().info(String.format("SSMobileMPOSCoreUtil" + " :: =========removeTransactionFromTCUpload=========", new Object[0]));
        SessionManager.getInstance().setTcTrxId("");
    }

    public final void removeTransactionFromSalesCompletionReversal() {
        AppConfig.getLogger().info(String.format("SSMobileMPOSCoreUtil" + " :: =========removeTransactionFromSalesCompletionReversal=========", new Object[0]));
        SessionManager.getInstance().setSalesCompletionReversalTrxId("");
    }

    /**
     * Clears the five reversal ids. The TC upload id is kept and needs
     * removeTransactionFromTCUpload.
     */
    public final void removeAllPendingTransactions() {
        removeTransactionFromReversal();
        removeTransactionFromRefundReversal();
        removeTransactionFromVoidReversal();
        removeTransactionFromVoidRefundReversal();
        removeTransactionFromSalesCompletionReversal();
    }

    /**
     * Pairs with getElapsedMillis; until this is called, startTimeMillis is 0 and the elapsed time
     * counts from the epoch.
     */
    public final void markStartTime() {
        startTimeMillis = System.currentTimeMillis();
    }

    public void startPaymentTimer() {
        if (AppConfig.getLogger().isDebugEnabled())
            AppConfig.getLogger().debug("Start payment timer : " + UserSession.getInstance().getPaymentTimeout());

        // The counter restarts from zero here, unlike in resumePaymentTimer, which keeps it.
        paymentElapsed = 0;
        // A configured timeout of 0 selects the 70 second default.
        if (0 == UserSession.getInstance().getPaymentTimeout())
            paymentTimeoutSeconds = 70;
        else
            paymentTimeoutSeconds = UserSession.getInstance().getPaymentTimeout();
        timedOut = false;

        // Cancels any running payment timer so only one ticks; the user timer keeps running.
        stopPaymentTimer();

        paymentTimer = new Timer();
        // A delay of 0 makes the first tick immediate. The counter reads 1 at start and, with the
        // 70 second default, reaches 70 about 69 seconds later.
        paymentTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // Runs on the Timer's own thread, not the UI thread.
                tickPaymentTimer(CoreUtil.this);
            }
        }, 0L, 1000L);
    }

    public void startPaymentUserTimer() {
        if (AppConfig.getLogger().isDebugEnabled())
            AppConfig.getLogger().debug("Start payment user timer : " + UserSession.getInstance().getPaymentUserTimeout());

        userElapsed = 0;
        // A configured timeout of 0 selects the 30 second default.
        if (0 == UserSession.getInstance().getPaymentUserTimeout())
            userTimeoutSeconds = 30;
        else
            userTimeoutSeconds = UserSession.getInstance().getPaymentUserTimeout();
        timedOut = false;

        // A running user timer is cancelled first, so that only one ticks.
        stopPaymentUserTimer();
        paymentUserTimer = new Timer();
        // Same timing as the payment timer: the first tick comes immediately, then one every
        // second.
        paymentUserTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                tickUserTimer(CoreUtil.this);
            }
        }, 0L, 1000L);
    }

    /**
     * Static bridge used by the TimerTask; thisObj must be the instance whose counters should
     * advance.
     */
    public static void tickPaymentTimer(CoreUtil thisObj) {
        thisObj.tickPayment();
    }

    public static void tickUserTimer(CoreUtil thisObj) {
        thisObj.tickUser();
    }


    /**
     * Acts on the getInstance singleton rather than on this, which is the same object when
     * CoreUtil is only reached through getInstance.
     */
    public void stopAllTimers() {
        CoreUtil.getInstance().stopPaymentUserTimer();
        CoreUtil.getInstance().stopPaymentTimer();
    }

    public final void stopPaymentTimer() {
        if (paymentTimer != null) {
            if (AppConfig.getLogger().isDebugEnabled())
                AppConfig.getLogger().debug("Stop payment timer");
            // cancel stops future ticks and lets a tick already running complete. purge drops the
            // cancelled tasks. The null lets the start methods and later stops see that no timer
            // runs.
            paymentTimer.cancel();
            paymentTimer.purge();
            paymentTimer = null;
        }
    }

    public final void stopPaymentUserTimer() {
        if (paymentUserTimer != null) {
            if (AppConfig.getLogger().isDebugEnabled())
                AppConfig.getLogger().debug("Stop payment user timer");
            paymentUserTimer.cancel();
            paymentUserTimer.purge();
            paymentUserTimer = null;
        }
    }

    /**
     * Hashes the user id held by serviceDAO and compares it with userID. The exception is
     * returned, not thrown: null means a match, and callers must throw or report a non-null result
     * themselves.
     */
    public final ReaderException verifyResponseHash(Object serviceDAO, String userID) {
        String hashedServiceDAOUserID = hashUserId(serviceDAO);
        if (!hashedServiceDAOUserID.equals(userID)) {
            return new ReaderException(
                    "SSMobileMPOSCoreErrorDomain",
                    ErrorType.SSErrorTypeApplication,
                    "9998", null, null, null, null);
        }
        return null;
    }

    /**
     * Stamps the record with the current time in milliseconds, appends it to the session error
     * list and stores the list back.
     */
    public void addError(ErrorDAO errorDAO) throws ReaderException {
        AppConfig.getLogger().debug(String.format("SSMobileMPOSCoreUtil :: " + "=========addError :: %s :: %s" , errorDAO.getCode(), errorDAO.getMessage()));
        errorDAO.setTimestamp(new Date().getTime());
        List<ErrorDAO> errorList = SessionManager.getInstance().getErrors();

        // If no list, create new list.
        if (errorList == null || errorList.size() == 0) {
            errorList = new ArrayList<ErrorDAO>();
        }

        errorList.add(errorDAO);

        AppConfig.getLogger().debug("errorList: %d" , errorList.size());

        SessionManager.getInstance().setErrors(errorList);
    }

    public void addEvent(EventDAO eventDAO) throws ReaderException {
        // Events are dropped silently when logging is disabled or no logging id is configured;
        // nothing is thrown.
        if (AppConfig.getConfig().isEventLoggingDisabled() || AppConfig.getConfig().getEventLoggingId() == null || AppConfig.getConfig().getEventLoggingId().isEmpty()) {
            return;
        }

        AppConfig.getLogger().debug(String.format("SSMobileMPOSCoreUtil :: " + "=========addEvent :: %s :: %s" , eventDAO.getCode(), eventDAO.getMessage()));

        // An event with no user id takes the current session user's id.
        if (eventDAO.getUserID() == null || eventDAO.getUserID().isEmpty())
            eventDAO.setUserID(UserSession.getInstance().getUserId());

        List<EventDAO> eventList = SessionManager.getInstance().getEvents();

        // If no list, create new list.
        if (eventList == null || eventList.isEmpty()) {
            eventList = new ArrayList<EventDAO>();
        }

        eventList.add(eventDAO);

        AppConfig.getLogger().debug("eventList: %d" , eventList.size());

        SessionManager.getInstance().setEvents(eventList);
    }

    /**
     * Sets both the session reversal id and pendingTransaction, so a later
     * addTransactionIntoTCUpload uses this id.
     */
    public final void addTransactionIntoReversal(String pendingTransaction) {
        AppConfig.getLogger().info(String.format("SSMobileMPOSCoreUtil :: " + "=========addTransactionIntoReversal :: %s=========", pendingTransaction));
        this.pendingTransaction = pendingTransaction;
        SessionManager.getInstance().setSalesReversalTrxId(pendingTransaction);
    }

    public final void addTransactionIntoRefundReversal(String pendingTransaction) {
        AppConfig.getLogger().info(String.format("SSMobileMPOSCoreUtil :: " + "=========addTransactionIntoRefundReversal :: %s=========", pendingTransaction));
        this.pendingTransaction = pendingTransaction;
        SessionManager.getInstance().setRefundReversalTrxId(pendingTransaction);
    }

    /**
     * Unlike the sales and refund variants, this leaves pendingTransaction as it was, so TC upload
     * keeps the earlier id.
     */
    public final void addTransactionIntoVoidReversal(String pendingTransaction) {
        AppConfig.getLogger().info(String.format("SSMobileMPOSCoreUtil :: " + "=========addTransactionIntoVoidReversal :: %s=========", pendingTransaction));
        SessionManager.getInstance().setVoidReversalTrxId(pendingTransaction);
    }

    public final void addTransactionIntoVoidRefundReversal(String pendingTransaction) {
        AppConfig.getLogger().info(String.format("SSMobileMPOSCoreUtil :: " + "=========addTransactionIntoVoidRefundReversal :: %s=========", pendingTransaction));
        SessionManager.getInstance().setVoidRefundReversalTrxId(pendingTransaction);
    }

    /**
     * Must follow a sales or refund reversal add; before either, pendingTransaction is null and
     * null is stored.
     */
    public final void addTransactionIntoTCUpload() {
        AppConfig.getLogger().info(String.format("SSMobileMPOSCoreUtil :: " + "=========addTransactionIntoTCUpload :: %s=========", this.pendingTransaction));
        SessionManager.getInstance().setTcTrxId(this.pendingTransaction);
    }


    /**
     * Called once per second on the Timer thread. The limit is checked with >=, so a limit of 70
     * fires on the 70th tick.
     */
    public final void tickPayment() {
        paymentElapsed++;
        if (paymentElapsed >= paymentTimeoutSeconds) {
            timedOut = true;
            onPaymentTimeout();
        }
    }

    /**
     * A user timeout is handled exactly like a payment timeout and aborts the session the same
     * way.
     */
    public final void tickUser() {
        userElapsed++;
        if (userElapsed >= userTimeoutSeconds) {
            timedOut = true;
            onPaymentTimeout();
        }
    }

    //If the payment timer is stop, and want to resume the timer. Can call this method
    public void resumePaymentTimer() {
        // Restarts the payment timer without resetting paymentElapsed, so counting continues. With
        // 50 ticks already counted and a 70 second limit, the immediate first tick gives 51 and
        // the limit is hit about 19 seconds later. The user timer is stopped first, and the limit
        // is reread from UserSession.
        if (AppConfig.getLogger().isDebugEnabled())
            AppConfig.getLogger().debug("Resume payment timer");

        if (0 == UserSession.getInstance().getPaymentTimeout())
            paymentTimeoutSeconds = 70;
        else
            paymentTimeoutSeconds = UserSession.getInstance().getPaymentTimeout();

        stopPaymentUserTimer();

        timedOut = false;

        stopPaymentTimer();

        paymentTimer = new Timer();
        paymentTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                tickPaymentTimer(CoreUtil.this);
            }
        }, 0L, 1000L);
    }

    public final String hashUserId(Object serviceDAO) {
        // The user id is lowercased and hex-encoded before hashing, so ids differing only in case
        // give the same hash. serviceDAO must be a ServiceDAO with a non-null user id, or the cast
        // or toLowerCase throws.
        return CipherUtil.hash(HexUtils.stringToHex(((ServiceDAO)serviceDAO).getUserID().toLowerCase()));
    }

    public final long getElapsedMillis() {
        return System.currentTimeMillis() - startTimeMillis;
    }

    /**
     * Picks the simulated provider when configuration asks for a simulated location, and the
     * Google one otherwise.
     */
    public final LocationTracker getLocationProvider() {
        if (AppConfig.getConfig().isSimulatedLocation()) {
            return LocationTracker.getInstance(LocationProviderType.LocationProviderTypeSimulate);
        }
        else {
            return LocationTracker.getInstance(LocationProviderType.LocationProviderTypeGoogle);
        }
    }

    public boolean isTimedOut() {
        return timedOut;
    }

    /**
     * Runs on a Timer thread from a tick. Cancelling that same Timer from inside its task is
     * allowed, and the current tick becomes its last. The online session listener is then aborted.
     */
    public final void onPaymentTimeout() {
        if (AppConfig.getLogger().isDebugEnabled())
            AppConfig.getLogger().debug("Payment timeout");
        stopAllTimers();
        CoreServiceTask.getOnlineInstance().getSessionListener().abort();
    }

    /**
     * Fills file with random bytes in the background and shows a Toast before and after; as
     * AsyncTask requires, each instance is executed only once.
     */
    public static class RandomFileTask extends AsyncTask {
        /**
         * Bytes written so far; it grows by 1024 before each write.
         */
        public int total = 0;
        public Context context;
        public File file;

        public byte[] buffer;
        public SecureRandom f_randomizer;
        public RandomFileTask(Context context, File file, byte[] buffer, SecureRandom random) {
            this.context = context;
            this.file = file;
            this.buffer = buffer;
            this.f_randomizer = random;
        }
        @Override
        public Object doInBackground(Object[] args) {
            try {
                FileOutputStream out = new FileOutputStream(file);
                // Writes 1024 bytes per pass until total reaches 150 * 1024 * 1024 = 157,286,400.
                // That takes 153,600 passes and yields a 150 MiB file.
                while (total < 150 * 1024 * 1024) {
                    total += 1024;
                    f_randomizer.nextBytes(buffer);
                    out.write(buffer);
                }
            } catch (IOException e) {
            }
            return null;
        }
        @Override
        public void onPostExecute(Object arg) {
            // Logs only the last 1024 bytes written, since the buffer holds the final fill.
            AppConfig.getLogger().info("random: %s", HexUtils.bytesToHex(buffer));
            Toast.makeText(context, "done generating random @ " + file.getAbsolutePath(), Toast.LENGTH_LONG).show();

        }
        @Override
        public void onPreExecute() {
            // Runs on the UI thread before the background work starts, so a Toast can be shown
            // here.
            Toast.makeText(context, "Start generating random", Toast.LENGTH_LONG).show();
        }
    }

}
