/*
 * Holds the mutable settings and shared state the card readers run with: the app writes the public
 * fields, and the readers read them back through the getters. getLogger and getRegion fetch their
 * loggers from LoggerFactory and keep fetching them until the factory reports itself configured.
 * setPairSupplier appends each provider to pairSuppliers and, once the device manager instance is
 * a MobileReaderEngine, hands the engine the whole list again. The executor and the weakly held
 * activity are shared by every caller of one instance.
 */
package app.session;

import android.content.Context;

import app.logfactory.LoggerFactory;
import app.logging.Logger;
import app.reader.MobileReaderEngine;
import cardreader.BaseDeviceManager;
import cardreader.PairProvider;
import model.ItemGroup;
import payment.CardType;
import payment.ConfigurationMode;
import payment.IsoFormat;
import payment.PinKeyType;
import payment.ReaderHandlerType;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The settings the card readers run with (BaseDeviceManager.getFactory()): the reader channels,
 * the merchant's limits and PIN settings, the PIN pad's look, and what the readers report back
 * (card type, kernel data). The app fills the fields when it sets the readers up.
 */
public class RequestConfig {

    public Context context;
    /** The reader types the engine builds its readers from (getChannels), kept in step by registerReaderTypes. */
    public ReaderHandlerType[] channels = new ReaderHandlerType[0];
    public ConfigurationMode configurationMode;
    public String apiKey;
    public String readerName;
    public String lastDeviceName;
    public String merchantId;
    public String currency;
    public boolean currencyDisplayBack;
    /**
     * The digit count is kept as a string, with "2" as its default.
     */
    public String decimalDigits = "2";
    public boolean customDecimalEnabled;
    public boolean spannableAmountEnabled;
    public String okButtonColor = "#000000";
    public int placeholderCount = 6;
    public int fallbackMode;
    public boolean fallbackEnabled;
    public int timeout = 60;
    public int pinTimeout = 30;
    public long onlineTimeout = 60;
    public PinKeyType pinKeyType;
    /**
     * Defaults to ISO0 until the app sets a PIN key type and format.
     */
    public IsoFormat pinBlockFormat = IsoFormat.ISO0;
    public boolean pinDisabled;
    public boolean dukptEnabled;
    public boolean debitOptIn;
    public boolean cardholderDataEnabled;
    public boolean mccsOptionEnabled;
    public boolean alternateCodeEnabled;
    public boolean autoConnectEnabled;
    public boolean autoRetry;
    public boolean bypassMode;
    public boolean silentMode;
    public boolean extendedMode;
    public boolean ioTimingEnabled;
    /**
     * This is a boxed Boolean, so it can be set to null; a caller that unboxes the result of
     * isShowCapkMessage into a boolean would then throw a NullPointerException.
     */
    public Boolean showCapkMessage = Boolean.TRUE;
    public List<ItemGroup> itemGroups;
    public List<ItemGroup> cvmLimitGroups;
    public int itemCount;
    public int itemTotal;
    public boolean offlineState;
    public CardType cardType;
    public Object kernelData;
    /**
     * The list is final but not fixed: setPairSupplier appends to it without checking for
     * duplicates, so a provider added twice appears twice.
     */
    public final List<PairProvider> pairSuppliers = new ArrayList<>();

    /**
     * A single cached pool is created per instance and shared through getExecutor; it reuses idle
     * threads and starts new ones when all of them are busy.
     */
    public final ExecutorService executor = Executors.newCachedThreadPool();
    public Logger logger;
    public Logger region;
    /**
     * These flags record whether LoggerFactory was already configured when the matching logger was
     * fetched.
     */
    private boolean loggerConfigured;
    private boolean regionConfigured;

    /** The readers' logger; one asked for before the loggers are configured is replaced later. */
    public Logger getLogger() {
        // Trace: a call made before configuration stores false, so every later call fetches again;
        // the first fetch after LoggerFactory.configured turns true stores true, and from then on
        // the cached logger is returned.
        if (logger == null || !loggerConfigured) {
            loggerConfigured = LoggerFactory.configured;
            logger = LoggerFactory.getLogger("Reader");
        }
        return logger;
    }

    /** The readers' secondary (debug build, logcat) logger. */
    public Logger getRegion() {
        // Follows the same refetch rule as getLogger, but is tracked by its own flag, so each
        // logger settles independently.
        if (region == null || !regionConfigured) {
            regionConfigured = LoggerFactory.configured;
            region = LoggerFactory.getSecondaryLogger("Reader");
        }
        return region;
    }

    /**
     * Adds a reader (e.g. the phone's NFC reader of the tap-to-pay SDK) and registers it with the
     * reader engine when that runs already.
     */
    public void setPairSupplier(PairProvider pairSupplier) {
        // The provider is appended before registering, so the array passed on already contains it.
        pairSuppliers.add(pairSupplier);
        // When no engine is running yet, the provider simply waits in the list. Each registration
        // passes every provider collected so far, not just the new one.
        if (BaseDeviceManager.getInstance() instanceof MobileReaderEngine) {
            ((MobileReaderEngine) BaseDeviceManager.getInstance()).registerReaderTypes(pairSuppliers.toArray(new PairProvider[0]));
        }
    }

    public Context getContext() {
        return context;
    }

    public ReaderHandlerType[] getChannels() {
        return channels;
    }

    /**
     * Returns the same array as getChannels; both read channels.
     */
    public ReaderHandlerType[] getReaderTypes() {
        return channels;
    }

    public void setReaderTypes(ReaderHandlerType[] readerTypes) {
        // The caller's array itself is stored, not a copy, so later writes into that array show
        // through getChannels.
        this.channels = readerTypes;
    }

    public ConfigurationMode getConfigurationMode() {
        return configurationMode;
    }

    public String getApiKey() {
        return apiKey;
    }

    public String getReaderName() {
        return readerName;
    }

    public void setLastDeviceName(String lastDeviceName) {
        this.lastDeviceName = lastDeviceName;
    }

    public void setMerchantId(String merchantId) {
        this.merchantId = merchantId;
    }

    public String getCurrency() {
        return currency;
    }

    public boolean getCurrencyDisplayBack() {
        return currencyDisplayBack;
    }

    public String getDecimalDigits() {
        return decimalDigits;
    }

    public boolean isCustomDecimalEnabled() {
        return customDecimalEnabled;
    }

    public boolean isSpannableAmountEnabled() {
        return spannableAmountEnabled;
    }

    public String getOkButtonColor() {
        return okButtonColor;
    }

    public int getPlaceholderCount() {
        return placeholderCount;
    }

    public int getFallbackMode() {
        return fallbackMode;
    }

    public boolean isFallbackEnabled() {
        return fallbackEnabled;
    }

    public int getTimeout() {
        return timeout;
    }

    public int getPinTimeout() {
        return pinTimeout;
    }

    public long getOnlineTimeout() {
        return onlineTimeout;
    }

    public PinKeyType getPinKeyType() {
        return pinKeyType;
    }

    public IsoFormat getPinBlockFormat() {
        return pinBlockFormat;
    }

    public boolean isPinDisabled() {
        return pinDisabled;
    }

    public boolean isDukptEnabled() {
        return dukptEnabled;
    }

    public boolean isDebitOptIn() {
        return debitOptIn;
    }

    public boolean isCardholderDataEnabled() {
        return cardholderDataEnabled;
    }

    public boolean isMccsOptionEnabled() {
        return mccsOptionEnabled;
    }

    public boolean isAlternateCodeEnabled() {
        return alternateCodeEnabled;
    }

    public boolean isAutoConnectEnabled() {
        return autoConnectEnabled;
    }

    public boolean isAutoRetry() {
        return autoRetry;
    }

    public boolean isBypassMode() {
        return bypassMode;
    }

    public boolean isSilentMode() {
        return silentMode;
    }

    public boolean isExtendedMode() {
        return extendedMode;
    }

    /**
     * Returns the boxed value, which can be null (see showCapkMessage).
     */
    public Boolean isShowCapkMessage() {
        return showCapkMessage;
    }

    public boolean isIoTimingEnabled() {
        return ioTimingEnabled;
    }

    public List<ItemGroup> getItemGroups() {
        return itemGroups;
    }

    public void setItemGroups(List<ItemGroup> itemGroups) {
        this.itemGroups = itemGroups;
    }

    public List<ItemGroup> getCvmLimitGroups() {
        return cvmLimitGroups;
    }

    public void setItemCount(int itemCount) {
        this.itemCount = itemCount;
    }

    public void setItemTotal(int itemTotal) {
        this.itemTotal = itemTotal;
    }

    public void setOfflineState(boolean offlineState) {
        this.offlineState = offlineState;
    }

    public CardType getCardType() {
        return cardType;
    }

    public void setCardType(CardType cardType) {
        this.cardType = cardType;
    }

    /** The contactless kernel's result, as the reader hands it over. */
    public Object getKernelData() {
        return kernelData;
    }

    /**
     * Whatever the reader passes is stored as is and read back by getKernelData; it is not copied.
     */
    public void setKernelData(Object kernelData) {
        this.kernelData = kernelData;
    }

    public ExecutorService getExecutor() {
        return executor;
    }

    /**
     * The screen in front, which each base screen registers when it is created (through
     * BluetoothController.getFactory()). Held weakly, so a finished screen is not kept alive.
     */
    public java.lang.ref.WeakReference<android.app.Activity> activity = new java.lang.ref.WeakReference<>(null);

    public void registerActivity(android.app.Activity activity) {
        // Swapping the reference lets the previous screen be collected. Passing null leaves no
        // screen registered.
        this.activity = new java.lang.ref.WeakReference<>(activity);
    }
}
