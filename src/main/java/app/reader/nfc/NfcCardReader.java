/*
 * Runs a contactless card payment through the SSValbenoSDK transaction object and reports its
 * progress to the CardReaderBase listeners. canStartSession builds kernel settings from per-scheme
 * CVM limits and the static transactionData. It then starts the SDK transaction with an anonymous
 * TransactionEvents callback that turns card and UI event ids into notify calls. When the kernel
 * asks for online authorisation, the callback may collect a PIN, hands a ListItem to
 * notifyCardData on the executor, and blocks on the future in pendingPinFuture. That future is
 * completed by onRawResponse with host data, or by onPowerOn with a failure pair.
 */
package app.reader.nfc;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.text.SpannableString;
import android.util.Pair;

import cardreader.BaseDeviceManager;

import app.util.hex.HexUtils;

import lanvario.emv.config.EmvDefaults;

import bluetooth.reader.TlvUtil;

import app.codec.TextUtil;

import app.reader.CardReaderBase;

import model.Dimensions;
import model.EncodeRequest;
import model.ItemDetails;
import model.ItemGroup;
import model.ListItem;
import model.ServerEndpoint;

import payment.CardScheme;
import payment.CardType;
import payment.ReaderIOType;
import payment.ReaderPaymentType;
import payment.ReaderSupportFeatureType;
import payment.ReaderWorkFlowState;

import valbeno.wrapper.SdkManager;

import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Currency;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReference;

import my.com.elnefen.ssfasstapsdk.SSValbenoSDK;
import my.com.elnefen.ssfasstapsdk.common.Utils;
import my.com.elnefen.ssfasstapsdk.transaction.KernelConfigurationParams;
import my.com.elnefen.ssfasstapsdk.transaction.Transaction;
import my.com.elnefen.ssfasstapsdk.transaction.TransactionType;
import my.com.elnefen.ssfasstapsdk.transaction.TransactionalParams;
import my.com.elnefen.ssfasstapsdk.transaction.TransactionalPinpadParams;

/**
 * Beyond the payment flow, most interface methods here return fixed values, do nothing, or throw
 * through unsupported().
 */
public class NfcCardReader extends CardReaderBase {
    /**
     * Reset to null at the start of each session and set to 7020 by onPowerOn. When it is
     * non-null, it replaces every mapped error code in mapErrorCode and onTransactionResult.
     */
    public Integer overrideResultCode;
    /**
     * Set by canStartSession and read by onStatusUpdate and onWake. Being a WeakReference, it does
     * not keep the Activity from being collected, so get() may return null later.
     */
    public WeakReference<Context> contextRef = null;

    /**
     * Static, so every instance shares it. It holds the hex form of the KSN bytes from the last
     * online-authorisation request and is what getLabel returns; it is null until the first
     * request.
     */
    public static String ksn;
    /**
     * Read as ASCII from entry D023 of the card data, then passed to HexUtils.hexToBytes when
     * pinpad parameters are built, so the text is treated as hex.
     */
    public static String panToken;
    /**
     * Shared transaction settings, as the code uses them: host is the amount, path the other
     * amount, username the terminal country code, password the numeric currency code, realm the
     * currency exponent, protocol the transaction type. It is cleared by onPowerOn, onRawResponse
     * and onTransactionResult.
     */
    public static ServerEndpoint transactionData;

    /**
     * Holds at most one future that an online-authorisation callback is blocked on. In the Pair,
     * first == 0 means success and second is returned to the kernel. Completers use
     * getAndSet(null), so only one of them can complete a given future.
     */
    public final AtomicReference<CompletableFuture<Pair<Integer, byte[]>>> pendingPinFuture
            = new AtomicReference<>(null);
    /**
     * Last amount given to canStartSession, reused by onStatusUpdate for the pinpad display. Being
     * volatile, a write on one thread is visible to a later read on another.
     */
    public volatile String amount;

    @Override
    public ReaderIOType getIoType() {
        return ReaderIOType.ReaderIOTypeNFC;
    }

    @Override
    public EnumSet<ReaderSupportFeatureType> getSupportedFeatures() {
        return EnumSet.of(ReaderSupportFeatureType.ReaderSupportFeatureTypeOnBoardKernel,
                ReaderSupportFeatureType.ReaderSupportFeatureTypeContactless);
    }

    @Override
    public void onInitialized() {
    }

    /**
     * Fixed value, independent of any reader or transaction state.
     */
    @Override
    public int getStatus() {
        return 100;
    }

    /**
     * Fixed value; no retries are counted anywhere here.
     */
    @Override
    public int getRetryCount() {
        return 100;
    }

    /**
     * Turns the scheme parsed from entry DF25 into a CardType. Schemes without a case give null,
     * which is stored through setCardType and makes the display-name check in the online callback
     * skip itself.
     */
    public final CardType mapCardScheme(CardScheme cardScheme) {
        switch (cardScheme) {
            case VISA_INT_1:
                return CardType.CardTypeVisa;
            case MASTERCARD:
                return CardType.CardTypeMaster;
            case JCB:
                return CardType.CardTypeJcb;
            case MCCS:
                return CardType.CardTypeMccs;
            case CUP:
                return CardType.CardTypeUnionPay;
            case AMEX:
                return CardType.CardTypeAmex;
            case DISCOVER:
                return CardType.CardTypeDiscover;
            case MADA:
                return CardType.CardTypeMada;
            case MELDEDEX:
                return CardType.CardTypeMeldedex;
            case NETS:
                return CardType.CardTypeNETS;
            default:
                return null;
        }
    }

    /**
     * Gives each card type a single-bit key for the terminal CVM limit map, e.g. Visa 0x02, Master
     * 0x04, NETS 0x800. Types without a case, such as Meldedex, give 0, the same key as the
     * default entry in buildCvmLimitMap, so their limit replaces the default.
     */
    public final int getCardTypeMask(CardType cardType) {
        switch (cardType) {
            case CardTypeVisa:
                return 0x02;
            case CardTypeMccs:
                return 0x01;
            case CardTypeMaster:
                return 0x04;
            case CardTypeJcb:
                return 0x08;
            case CardTypeAmex:
                return 0x010;
            case CardTypeUnionPay:
                return 0x020;
            case CardTypeVccs:
                return 0x040;
            case CardTypeDiscover:
                return 0x080;
            case CardTypeMada:
                return 0x100;
            case CardTypeNETS:
                return 0x800;
                default:
                return 0;
        }
    }

    /**
     * Turns a minor-unit amount string into display text. Commas are removed, and the exponent in
     * transactionData.getRealm() sets the fraction digits and the divisor. Example: "12,345" with
     * realm "2" becomes 12345 / 10^2 = 123.45, shown with two decimals. Realm "0" shows "500" for
     * "500". transactionData must be set with a numeric realm, because both branches call
     * Integer.parseInt on it.
     */
    public final String formatCurrency(String amount, boolean isLocale) {
        if (amount == null || amount.length() <= 0) {
            amount = "0";
        }
        if (amount.contains(",")) {
            amount = amount.replace(",","");
        }

        // The locale is found from the ISO currency code, so grouping and decimal separators
        // follow a locale that uses that currency.
        NumberFormat currencyFormatter = NumberFormat.getCurrencyInstance(getCurrencyLocale());
        if (isLocale) {
            // Puts the currency resolved from the numeric code on the formatter, so the symbol
            // matches the transaction currency rather than the locale's default.
            currencyFormatter.setCurrency(getCurrency2());

            if (Integer.parseInt(transactionData.getRealm()) == 0) {
                currencyFormatter.setMinimumFractionDigits(0);
                currencyFormatter.setMaximumFractionDigits(0);
                return currencyFormatter.format(Double.parseDouble(amount));
            } else {
                int digits = Integer.parseInt(transactionData.getRealm());
                currencyFormatter.setMinimumFractionDigits(digits);
                currencyFormatter.setMaximumFractionDigits(digits);
                return currencyFormatter.format(Double.parseDouble(amount) / Math.pow(10, digits));
            }
        } else {
            // With isLocale false, the symbol is blanked, but the locale's separators and fraction
            // settings still apply, giving a bare number such as "123.45".
            DecimalFormat df = (DecimalFormat) currencyFormatter;
            DecimalFormatSymbols dfs = df.getDecimalFormatSymbols();
            dfs.setCurrencySymbol("");
            df.setDecimalFormatSymbols(dfs);

            if (Integer.parseInt(transactionData.getRealm()) == 0) {
                currencyFormatter.setMinimumFractionDigits(0);
                currencyFormatter.setMaximumFractionDigits(0);
                return currencyFormatter.format(Double.parseDouble(amount));
            } else {
                int digits = Integer.parseInt(transactionData.getRealm());
                currencyFormatter.setMinimumFractionDigits(digits);
                currencyFormatter.setMaximumFractionDigits(digits);
                return currencyFormatter.format(Double.parseDouble(amount) / Math.pow(10, digits));
            }
        }
    }

    /**
     * Returns the first available locale whose default currency has the ISO code from
     * getCurrencyLabel(true), so the result depends on the platform's locale order. If none
     * matches, it falls back to Locale.ENGLISH. requireNonNull throws if any scanned formatter
     * reports no currency.
     */
    public final Locale getCurrencyLocale() {
        String currencyLabel = getCurrencyLabel(true);
        for (Locale locale : NumberFormat.getAvailableLocales()) {
            Currency currency = NumberFormat.getCurrencyInstance(locale).getCurrency();
            Objects.requireNonNull(currency);
            if (Objects.equals(currencyLabel, currency.getCurrencyCode())) {
                return locale;
            }
        }
        return Locale.ENGLISH;
    }
    /**
     * Scans every available Currency for an ISO 4217 numeric code equal to
     * transactionData.getPassword(); for example, "978" resolves to EUR. The last match wins, and
     * no match gives null. The code must parse as an integer.
     */
    public final Currency getCurrency2() {
        Set<Currency> currencies = Currency.getAvailableCurrencies();
        String currencyCode = "";
        for (Currency currency: currencies) {
            if (currency.getNumericCode() == Integer.parseInt(transactionData.getPassword())) {
                currencyCode = currency.getCurrencyCode();
            }
        }
        return currencyCode.isEmpty() ? null : Currency.getInstance(currencyCode);
    }
    /**
     * When the numeric code resolves, returns the ISO code or the currency symbol. Otherwise both
     * modes fall back to the factory's configured currency string.
     */
    public String getCurrencyLabel(boolean isISO) {
        String currencyCode = "";
        Currency currency2 = getCurrency2();
        if (currency2 != null) {
            if (isISO) {
                currencyCode = currency2.getCurrencyCode();
            } else {
                currencyCode = currency2.getSymbol();
            }
        } else {
            currencyCode = BaseDeviceManager.getFactory().getCurrency();
        }
        return currencyCode;
    }

    /**
     * Builds the limit map given to the kernel, keyed by getCardTypeMask bits. Key 0 is seeded
     * with the default limit. Only the first group whose count equals this reader's code is read;
     * in it, each dimension's width is a card type code and its height a limit. LinkedHashMap
     * keeps first-insertion order even when a later put replaces a value.
     */
    public final LinkedHashMap<Integer, Long> buildCvmLimitMap() {
        LinkedHashMap<Integer, Long> selectedLimits = new LinkedHashMap<>();
        selectedLimits.put(0, (long) EmvDefaults.DEFAULT_CVM_LIMIT);

        List<ItemGroup> groups = BaseDeviceManager.getFactory().getCvmLimitGroups();
        if (groups != null && groups.size() > 0) {
            Iterator<ItemGroup> it = groups.iterator();
            while (it.hasNext()) {
                ItemGroup group = it.next();
                // Skips groups meant for other readers; the break at the end of the loop body
                // stops after the first group that matches.
                if (group.getCount() != getReaderInfo().getCode()) continue;

                List<Dimensions> dimensions = group.getItems();
                if (dimensions != null && dimensions.size() > 0) {
                    for (Dimensions dimension : dimensions) {
                        long flag = EmvDefaults.DEFAULT_CVM_LIMIT;
                        // Master is not in this list, so a Master dimension takes the else branch
                        // and uses its height unchanged.
                        if (dimension.getWidth() == CardType.CardTypeMccs.getCode() ||
                                dimension.getWidth() == CardType.CardTypeVisa.getCode() ||
                                dimension.getWidth() == CardType.CardTypeAmex.getCode() ||
                                dimension.getWidth() == CardType.CardTypeJcb.getCode() ||
                                dimension.getWidth() == CardType.CardTypeUnionPay.getCode() ||
                                dimension.getWidth() == CardType.CardTypeVccs.getCode() ||
                                dimension.getWidth() == CardType.CardTypeDiscover.getCode() ||
                                dimension.getWidth() == CardType.CardTypeMada.getCode() ||
                                dimension.getWidth() == CardType.CardTypeNETS.getCode()) {
                            // For listed types a non-negative height is stored plus one, e.g.
                            // height 5000 gives limit 5001. A negative height keeps the default
                            // limit.
                            if(dimension.getHeight() >= 0){
                                flag = Integer.valueOf(dimension.getHeight()+1).longValue();
                            }
                        } else {
                            // Unlisted types use the raw height, including negative values.
                            flag = dimension.getHeight();
                        }

                        if(transactionData != null) {
                            // In secure mode a Visa dimension writes nothing itself. A NETS
                            // dimension writes its limit under both the NETS and the Visa bit, so
                            // Visa ends up with the NETS limit.
                            if(transactionData.isSecure()) {
                                if(dimension.getWidth() == CardType.CardTypeVisa.getCode() || dimension.getWidth() == CardType.CardTypeNETS.getCode()) {
                                    if(dimension.getWidth() == CardType.CardTypeNETS.getCode()) {
                                        selectedLimits.put(getCardTypeMask(CardType.fromCode(dimension.getWidth())), flag);
                                        selectedLimits.put(getCardTypeMask(CardType.CardTypeVisa), flag);
                                    }
                                } else {
                                    selectedLimits.put(getCardTypeMask(CardType.fromCode(dimension.getWidth())), flag);
                                }
                            } else {
                                selectedLimits.put(getCardTypeMask(CardType.fromCode(dimension.getWidth())), flag);
                            }
                        } else {
                            selectedLimits.put(getCardTypeMask(CardType.fromCode(dimension.getWidth())), flag);
                        }
                    }
                }
                // only the first group matching this reader is used
                break;
            }
        }
        return selectedLimits;
    }

    @Override
    public void onContextReady(Context context) {

    }

    @Override
    public void setCancelled(boolean cancelled, CardReaderBase connection) {
    }

    @Override
    public void onPeerAttached(CardReaderBase connection) {
    }

    /**
     * Opens the PIN pad outside the online callback, using the stored amount, panToken and
     * contextRef. This needs canStartSession to have run with an Activity that is still alive;
     * otherwise asActivity throws. A result of 16 bytes or more passes its last 16 bytes to
     * onPinData. A shorter non-empty result produces no callback at all. A null or empty result
     * reports onError(0) and then onPowerOn, which fails any waiting online request.
     */
    @Override
    public void onStatusUpdate(BaseDeviceManager.DataListener listener) {
        BaseDeviceManager.getFactory().getLogger().info("[onTransactionRequestOnlineAuthentication] PIN CVM panToken : " + panToken);
        String condition = String.valueOf(Long.parseLong(transactionData.getHost()) +
                (TextUtil.isNullOrEmpty(transactionData.getPath()) ? 0 : Long.parseLong(transactionData.getPath())));

        TransactionalPinpadParams pinpadParams = TransactionalPinpadParams.Builder.create()
                .setSpannableFormattedAmount(BaseDeviceManager.getFactory().isSpannableAmountEnabled() ? SpannableString.valueOf(formatCurrency(amount, true)) : null)
                .setFormattedAmount(formatAmount(amount))
                .setCurrency(BaseDeviceManager.getFactory().getCurrency())
                .setCurrencyDisplayBack(BaseDeviceManager.getFactory().getCurrencyDisplayBack())
                .setPanToken(HexUtils.hexToBytes(panToken))
                .setTimeout(getPinTimeoutSeconds())
                .setFallbackMode(BaseDeviceManager.getFactory().getFallbackMode())
                .setDrawableBtnOKColor(Color.parseColor(BaseDeviceManager.getFactory().getOkButtonColor()))
                .setPlaceholderCount(BaseDeviceManager.getFactory().getPlaceholderCount())
                .build();

        byte[] res = SSValbenoSDK.getInstance().getTransaction().enterPin(asActivity(contextRef.get()), pinpadParams);

        if (res != null && res.length > 0) {
            if (res.length >= 16) {
                listener.onPinData(Arrays.copyOfRange(res, res.length - 16, res.length), false);
            }
        } else {
            listener.onError(0);
            onPowerOn();
        }
    }

    /**
     * Only logs the workflow state label, and only when debug logging is on.
     */
    @Override
    public void onKeyRequest(ReaderWorkFlowState state) {
        if (BaseDeviceManager.getFactory().getLogger().isDebugEnabled()) {
            BaseDeviceManager.getFactory().getLogger().debug("[setReaderWorkFlowState]: " + state.getLabel());
        }
    }

    /**
     * Context is ignored; the return value is whatever the SDK reports for cancelling the current
     * transaction.
     */
    @Override
    public boolean canConnect(Context context) {
        return SSValbenoSDK.getInstance().getTransaction().cancelTransaction();
    }

    /**
     * Same cancel call as canConnect.
     */
    @Override
    public boolean canDisconnect(Context context) {
        return canConnect(context);
    }

    /**
     * Aborts the current flow. It drops transactionData and sets the override to 7020, so
     * onTransactionResult takes its silent branch for any error. It then completes a waiting
     * online request with (1, null), which makes that callback throw IllegalArgumentException.
     * Optional.map is used only for its side effect.
     */
    @Override
    public void onPowerOn() {
        transactionData = null;
        overrideResultCode = 7020;
        final CompletableFuture<Pair<Integer, byte[]>> fut =
                pendingPinFuture.getAndSet(null);
        Optional.ofNullable(fut)
                .map(f -> f.complete(Pair.create(1, null)));
    }

    /**
     * A configured timeout of zero or less is replaced by 30 seconds.
     */
    public final int getPinTimeoutSeconds() {
        int timeout = BaseDeviceManager.getFactory().getPinTimeout();
        if (timeout <= 0) {
            return 30;
        } else {
            return timeout;
        }
    }

    @Override
    public boolean supportsPinpad() {
        return true;
    }

    @Override
    public boolean supportsContext(Context context) { return super.supportsContext(context); }

    /**
     * Stores data before starting, so canStartSession reuses it rather than building a new
     * endpoint; its host value becomes the amount. A null data throws NullPointerException.
     */
    @Override
    public boolean canHandleCard(Context context, ServerEndpoint data) {
        transactionData = data;
        return canStartSession(context, data.getHost());
    }

    /**
     * When no transactionData is stored, canStartSession creates one holding just this amount.
     */
    @Override
    public boolean canStartTransaction(Context context, String amount) {
        return canStartSession(context, amount);
    }

    /**
     * Always throws UnsupportedOperationException through unsupported(), so the return statement
     * is never reached.
     */
    @Override
    public boolean supportsContactless() {
        unsupported();
        return false;
    }

    /**
     * Runs in a fixed order. The asActivity check comes first, so a non-Activity context throws
     * before any state changes. overrideResultCode is reset so an earlier onPowerOn does not
     * silence this transaction's errors. Kernel settings are copied only from non-null fields of
     * transactionData. The return value is the SDK's start result; the outcome arrives later
     * through the callbacks below.
     */
    @Override
    public boolean canStartSession(Context context, String realAmount) {
        final Activity activity = asActivity(context);
        contextRef = new WeakReference<>(context);

        int timeout = getPinTimeoutSeconds();

        LinkedHashMap<Integer, Long> selectedLimits = buildCvmLimitMap();

        overrideResultCode = null;

        KernelConfigurationParams kernelConfigurationParams = new KernelConfigurationParams();

        if (selectedLimits != null) {
            kernelConfigurationParams.setTerminalCVMLimit(selectedLimits);
        }

        // An endpoint created here has only host set, so the country, currency, exponent and type
        // setters below are all skipped.
        if (transactionData == null) {
            transactionData = new ServerEndpoint();
            transactionData.setHost(realAmount);
        }

        if (transactionData.getUsername() != null) {
            kernelConfigurationParams.setTerminalCountryCode(transactionData.getUsername());
        }
        if (transactionData.getPassword() != null) {
            kernelConfigurationParams.setTransactionCurrencyCode(transactionData.getPassword());
        }
        if (transactionData.getRealm() != null) {
            kernelConfigurationParams.setTransactionCurrencyExponent(transactionData.getRealm());
        }
        if (transactionData.getProtocol() != null) {
            kernelConfigurationParams.setTransactionType(TransactionType.fromValue(transactionData.getProtocol()));
        }


        TransactionalParams transactionalParams = TransactionalParams.Builder.create()
                .setAmount(realAmount)
                .setAmountOther(transactionData.getPath())
                .setWaitForUserInputTimeout(timeout)
                .setKernelConfig(kernelConfigurationParams)
                .setDebitOptIn(BaseDeviceManager.getFactory().isDebitOptIn())
                .build();

        // Saved for onStatusUpdate, which opens the PIN pad outside this call.
        amount = realAmount;

        return SSValbenoSDK.getInstance().getTransaction().startTransaction(
                activity,
                transactionalParams,
                new Transaction.TransactionEvents() {
                    @Override
                    public void onCardEvent(final int eventId) {
                        // Event 0 reports the start, 4 and 1 report info codes 7060 and 7056, 2
                        // stops the payment, and 3 and -1 report completion. Any other id is
                        // ignored.
                        switch (eventId) {
                            case 0:
                                notifyStarted();
                                break;
                            case 4:
                                onPaymentInfo(
                                        String.valueOf(7060),
                                        ReaderPaymentType.ReaderPaymentTypeContactless);
                                break;
                            case 1:
                                onPaymentInfo(
                                        String.valueOf(7056),
                                        ReaderPaymentType.ReaderPaymentTypeContactless);
                                break;
                            case 2:
                                stopPayment();
                                break;
                            case 3:
                            case -1:
                                notifyComplete();
                                break;
                        }
                    }

                    // Called by the kernel when online authorisation is needed; it blocks until
                    // the host reply arrives. The values are read as ASCII, the KSN and PAN token
                    // are stored in the static fields, and the scheme from DF25 sets the factory
                    // card type. Several checks can abort by submitting a notifier to the executor
                    // and then throwing IllegalStateException. The value in emvIccTags decides
                    // whether a PIN is collected here.
                    @Override
                    public byte[] onTransactionRequestOnlineAuthentication(
                            final byte[] ksn,
                            final Map<String, byte[]> cardDataList
                    ) {
                        String kernelMode = HexUtils.bytesToAscii(cardDataList.get("00E0"), false);
                        String emvTags = HexUtils.bytesToAscii(cardDataList.get("0099"), false);
                        String cryptogramInfo = HexUtils.bytesToAscii(cardDataList.get("D01A"), false);
                        setKsn(HexUtils.bytesToHex(ksn));
                        HexUtils.bytesToAscii(cardDataList.get("9F02"), false);
                        String emvIccTags = HexUtils.bytesToAscii(cardDataList.get("D01E"), false);
                        setPanToken(HexUtils.bytesToAscii(
                                cardDataList.get("D023"), false));
                        String ae5a = HexUtils.bytesToAscii(cardDataList.get("AE5A"), false);
                        String emvMirTags = HexUtils.bytesToAscii(cardDataList.get("9F77"), false);

                        // Leaves the card type unchanged when DF25 is missing. A scheme that is
                        // present but unmapped sets it to null.
                        if (!(cardDataList.get("DF25") == null))
                        {
                            String dtSchemeId = HexUtils.bytesToAscii(cardDataList.get("DF25"), false);
                            if (dtSchemeId == null) {
                                dtSchemeId = "";
                            }

                            CardScheme cardScheme = CardScheme.fromValue(dtSchemeId);
                            BaseDeviceManager.getFactory().setCardType(mapCardScheme(cardScheme));
                        }

                        // Secure mode runs after the card type is set, so the display-name check
                        // below sees the scheme of this card.
                        if (getTransactionData().isSecure()) {
                            BaseDeviceManager.getFactory().getLogger().debug("NETS Form Factor 9F77: " + emvMirTags);

                            // For refunds with a non-empty redirectUri, that value must equal the
                            // last four characters of AE5A. When AE5A is four characters or fewer,
                            // the comparison is against "", so any non-empty redirectUri fails and
                            // a retry is reported.
                            if (getTransactionData().getProtocol().equals(TransactionType.Refund.getValue())) {
                                if (getTransactionData().getRedirectUri() != null &&
                                        getTransactionData().getRedirectUri().length() > 0) {
                                    String checkStr = "";
                                    if (ae5a != null && ae5a.length() > 4) {
                                        checkStr = ae5a.substring(ae5a.length() - 4);
                                    }
                                    if (!getTransactionData().getRedirectUri().equals(checkStr)) {
                                        BaseDeviceManager.getFactory().getExecutor().submit(() -> {
                                            runContactlessRetry();
                                        });
                                        throw new IllegalStateException();
                                    }
                                }
                                // Any non-null value other than "02" becomes "02" for secure
                                // refunds, which forces PIN entry below. For other secure types,
                                // only "01" becomes "02".
                                if (emvIccTags != null && !(emvIccTags.equals("02"))) {
                                    emvIccTags = "02";
                                }
                            } else {
                                if (emvIccTags != null  && emvIccTags.equals("01")) {
                                    emvIccTags = "02";
                                }
                            }
                        }

                        // displayName is a pipe-separated list of accepted card type codes.
                        // Example: "1|3" with a card whose code is 2 is rejected, with info 7060,
                        // when the SDK supports at least two schemes. With fewer supported schemes
                        // than listed codes, the check passes.
                        if (getTransactionData().getDisplayName() != null &&
                                getTransactionData().getDisplayName().length() > 0 &&
                                BaseDeviceManager.getFactory().getCardType() != null) {
                            List<String> displayNames = new ArrayList<>(Arrays.asList(
                                    getTransactionData().getDisplayName().split("\\|")));
                            if (displayNames.size() > 0) {
                                if (SdkManager.getInstance().getSupportedCardSchemes().size() >= displayNames.size() &&
                                        !displayNames.contains(String.valueOf(BaseDeviceManager.getFactory().getCardType().getCode()))) {
                                    BaseDeviceManager.getFactory().getExecutor().submit(() -> {
                                        runPinCancelled();
                                    });
                                    throw new IllegalStateException();
                                }
                            }
                        }

                        // With PIN disabled, any non-null value other than "00" or "04" aborts
                        // with info 7059 before a PIN pad can open.
                        if (BaseDeviceManager.getFactory().isPinDisabled()) {
                            if (emvIccTags != null && !emvIccTags.equals("00") && !emvIccTags.equals("04")) {
                                BaseDeviceManager.getFactory().getExecutor().submit(() -> {
                                    runOnlinePinCancelled();
                                });
                                throw new IllegalStateException();
                            }
                        }

                        // PIN entry happens on this callback's thread, using realAmount from the
                        // enclosing call rather than the amount field.
                        if ("02".equals(emvIccTags)) {
                            BaseDeviceManager.getFactory().getLogger()
                                    .info("[onTransactionRequestOnlineAuthentication] PIN CVM panToken : " + panToken);
                            BaseDeviceManager.getFactory().getLogger()
                                    .error(Long.parseLong(getTransactionData().getHost()) + ", " +
                                            (TextUtil.isNullOrEmpty(getTransactionData().getPath()) ? 0 : Long.parseLong(getTransactionData().getPath())));

                            String condition = String.valueOf(Long.parseLong(getTransactionData().getHost()) +
                                    (!TextUtil.isNullOrEmpty(getTransactionData().getPath()) ? Long.parseLong(getTransactionData().getPath()) : 0));

                            TransactionalPinpadParams pinpadParams = TransactionalPinpadParams.Builder.create()
                                    .setSpannableFormattedAmount(BaseDeviceManager.getFactory().isSpannableAmountEnabled() ? SpannableString.valueOf(formatCurrency(realAmount, true)) : null)
                                    .setFormattedAmount(formatAmount(realAmount))
                                    .setCurrency(BaseDeviceManager.getFactory().getCurrency())
                                    .setCurrencyDisplayBack(BaseDeviceManager.getFactory().getCurrencyDisplayBack())
                                    .setPanToken(HexUtils.hexToBytes(panToken))
                                    .setTimeout(getPinTimeoutSeconds())
                                    .setFallbackMode(BaseDeviceManager.getFactory().getFallbackMode())
                                    .setDrawableBtnOKColor(Color.parseColor(BaseDeviceManager.getFactory().getOkButtonColor()))
                                    .setPlaceholderCount(BaseDeviceManager.getFactory().getPlaceholderCount())
                                    .build();

                            byte[] res = SSValbenoSDK.getInstance().getTransaction().enterPin(activity, pinpadParams);
                            // The PIN result is hex-encoded and trimmed to its last 32 hex
                            // characters, which is 16 bytes, replacing the 0099 value. If no PIN
                            // comes back, null is returned to the kernel and no host request is
                            // made.
                            if (res != null && res.length > 0) {
                                emvTags = HexUtils.bytesToHex(res);
                                BaseDeviceManager.getFactory().getLogger()
                                        .info("[onTransactionRequestOnlineAuthentication] Encrypted PIN Block with KSN received");
                                if (emvTags.length() > 32) {
                                    emvTags = emvTags.substring(emvTags.length() - 32);
                                }
                            } else {
                                return null;
                            }
                        }

                        BaseDeviceManager.getFactory().getLogger()
                                .info("[onTransactionRequestOnlineAuthentication] sendOnlineAuthentication: " +
                                        getKsn() + " : " + cardDataList + " \n" + kernelMode);

                        // Entries 5F20 and 0050 are decoded with the platform charset, and 005A as
                        // hex; missing entries become "". Nothing is written when getEmvSettings
                        // returns null.
                        if (BaseDeviceManager.getFactory().isCardholderDataEnabled()) {
                            byte[] b5f20 = cardDataList.get("5F20");
                            byte[] b005a = cardDataList.get("005A");
                            byte[] b0050 = cardDataList.get("0050");
                            String emv5f20 = b5f20 != null ? new String(b5f20) : "";
                            String emv005a = b005a != null ? HexUtils.bytesToHex(b005a) : "";
                            String emv0050 = b0050 != null ? new String(b0050) : "";
                            ItemDetails details = getEmvSettings();
                            if (details != null) {
                                details.setTitle(emv5f20);
                                if (emv005a != null) {
                                    details.setCode(emv005a);
                                }
                                details.setSummary(emv0050);
                            }
                        }

                        // Carries the request to the listener. Rank is Integer.parseInt of the
                        // D01A text, so that entry must hold decimal digits or
                        // NumberFormatException is thrown here.
                        ListItem item = new ListItem();
                        item.setUrl(kernelMode);
                        if (emvTags != null) {
                            if (emvTags.length() != 0) {
                                item.setThumbnail(emvTags);
                            }
                        }
                        item.setRank(Integer.parseInt(cryptogramInfo));
                        item.setTag(emvIccTags);

                        // The future is installed before the listener task is submitted. That way
                        // a fast onRawResponse always finds it and completes it.
                        final CompletableFuture<Pair<Integer, byte[]>> fut = new CompletableFuture<>();

                        // A still-pending future left by an earlier request is cancelled; any
                        // thread still waiting on it gets CancellationException from get.
                        CompletableFuture<Pair<Integer, byte[]>> old = pendingPinFuture.getAndSet(fut);
                        if (old != null && !old.isDone()) {
                            old.cancel(true);
                        }

                        // Runs on the executor so the listener can send the host request while
                        // this thread waits below.
                        BaseDeviceManager.getFactory().getExecutor().submit(() -> {
                            runOnlineResult(item);
                        });

                        try {
                            long timeoutSeconds = BaseDeviceManager.getFactory().getOnlineTimeout();
                            // Waits up to the configured online timeout. Success returns the data
                            // from onRawResponse to the kernel. A non-zero status, such as the (1,
                            // null) from onPowerOn, throws IllegalArgumentException. Interruption,
                            // failure or timeout is rethrown as IllegalStateException.
                            // pendingPinFuture is cleared in each of these cases.
                            Pair<Integer, byte[]> result = fut.get(timeoutSeconds, TimeUnit.SECONDS);
                            pendingPinFuture.set(null);
                            if (result.first != 0) {
                                throw new IllegalArgumentException();
                            }
                            byte[] data = result.second;
                            return data;
                        } catch (InterruptedException | ExecutionException | TimeoutException ex) {
                            pendingPinFuture.set(null);
                            throw new IllegalStateException(ex);
                        }
                    }
                    @Override
                    public Map<String, byte[]> mapRawOnlineRequest(byte[] requestData) {
                        Map<String, byte[]> map = new HashMap<>();
                        Utils.parseTLVStringMap(requestData, map);
                        return map;
                    }

                    @Override
                    public void onTransactionUIEvent(final int eventId) {
                        // Event 65 reports a payment with an empty EncodeRequest. Events 67 and 69
                        // raise the PIN-entry flag, 66 and 68 lower it, and 23 reports finished.
                        // Other ids are ignored.
                        switch (eventId) {
                            case 65:
                                notifyPayment(new EncodeRequest(), ReaderPaymentType.ReaderPaymentTypeContactless);
                                break;
                            case 67:
                            case 69:
                                setPinEntryFlag(true);
                                break;
                            case 66:
                            case 68:
                                setPinEntryFlag(false);
                                break;
                            case 23:
                                notifyFinished();
                                break;
                        }
                    }

                    @Override
                    public void onTransactionResult(final int resultCode, byte[] responseData) {
                        if (resultCode != 0) {
                            if (resultCode != 16) {
                                int mappedCode = mapErrorCode(resultCode);
                                if (overrideResultCode != null) {
                                    mappedCode = overrideResultCode;
                                }

                                if (responseData != null && mappedCode == 7004) {
                                    notifyResult(buildDeclinedResponse(responseData));
                                } else if (overrideResultCode != null && mappedCode == 7020) {
                                    // Do not have to handle
                                } else if (paymentListener != null) { // the code ends the payment (the controller's onPaymentText)
                                    paymentListener.onPaymentText(NfcCardReader.this, String.valueOf(mappedCode));
                                }
                            } else {
                                notifyIdle();
                            }
                        } else if (responseData != null && responseData.length > 0) {
                            notifyResult(buildApprovedResponse(responseData));
                        }
                        setTransactionData(null);
                    }

                    // The three run helpers below each report a fixed info code; they run on the
                    // executor after the online callback throws.
                    private void runPinCancelled() {
                        onPaymentInfo(
                                String.valueOf(7060),
                                ReaderPaymentType.ReaderPaymentTypeContactless);
                    }

                    private void runOnlinePinCancelled() {
                        onPaymentInfo(
                                String.valueOf(7059),
                                ReaderPaymentType.ReaderPaymentTypeContactless);
                    }

                    // Hands the online request to the listener; the reply is expected back through
                    // onRawResponse.
                    private void runOnlineResult(ListItem item) {
                        notifyCardData(item, ReaderPaymentType.ReaderPaymentTypeContactless);
                    }

                    private void runContactlessRetry() {
                        onPaymentInfo(
                                String.valueOf(7067),
                                ReaderPaymentType.ReaderPaymentTypeContactless);
                    }
                }
        );
    }

    @Override
    public void onSessionStart() {
    }

    /**
     * Cancels any PIN entry through the SdkManager PIN callback.
     */
    @Override
    public void onSessionEnd() {
        SdkManager.getInstance().getPinCallback().cancelPin();
    }

    @Override
    public void onCardEvent(ListItem result) {
    }

    /**
     * Reads D01E into tag and 009B into link with TlvUtil; each missing value leaves that property
     * unset. Visible true is the only difference from buildDeclinedResponse.
     */
    public final ListItem buildApprovedResponse(byte[] bytes) {
        ListItem response = new ListItem();
        response.setVisible(true);
        if (bytes != null) {
            String tmp = TlvUtil.findTlvValue(bytes, "D01E");
            if (tmp != null) {
                response.setTag(tmp);
            }

            tmp = TlvUtil.findTlvValue(bytes, "009B");
            if (tmp != null) {
                response.setLink(tmp);
            }
        }
        return response;
    }

    /**
     * Same extraction as buildApprovedResponse, with visible set to false to mark a decline.
     */
    public final ListItem buildDeclinedResponse(byte[] responseData) {
        ListItem declinedResponse = new ListItem();
        declinedResponse.setVisible(false);
        if (responseData != null) {
            String emvIccTags = TlvUtil.findTlvValue(responseData, "D01E");
            if (emvIccTags != null) {
                declinedResponse.setTag(emvIccTags);
            }

            String ae5a = TlvUtil.findTlvValue(responseData, "009B");
            if (ae5a != null) {
                declinedResponse.setLink(ae5a);
            }
        }
        return declinedResponse;
    }

    /**
     * Forwards PIN-pad open and close events from the UI callback to the base listeners.
     */
    public final void setPinEntryFlag(boolean state) {
        notifyPinRequired(state, this);
    }

    /**
     * 7053, 7055 and 7057 become 7004, 7020 becomes 7024, and every other code, 7056 included,
     * passes through. A non-null override then replaces the result, so after onPowerOn every code
     * becomes 7020, not 7024.
     */
    public final int mapErrorCode(int ret) {
        switch (ret) {
            case 7055:
            case 7057:
                ret = 7004;
                break;
            case 7056:
                ret = 7056;
                break;
            case 7053:
                ret = 7004;
                break;
            case 7020:
                ret = 7024;
                break;
        }

        if (overrideResultCode != null) {
            ret = overrideResultCode;
        }
        return ret;
    }

    /**
     * Fixed string; not read from the SDK.
     */
    @Override
    public String getFirmwareVersion() {
        return "kob";
    }

    /**
     * Fixed serial; no device value is read.
     */
    @Override
    public String getSerial() {
        return "0000000000";
    }

    @Override
    public byte[] encodeFrame(byte[] frame) {
        unsupported();
        return new byte[0];
    }

    @Override
    public byte[] encodeString(String str) {
        unsupported();
        return new byte[0];
    }

    /**
     * Returns the static KSN from the last online-authorisation request, or null before any
     * request.
     */
    @Override
    public String getLabel() {
        return ksn;
    }

    @Override
    public String getProductName() {
        unsupported();
        return null;
    }

    @Override
    public String getAddress() {
        // Fixed address; this reader has no connection address of its own.
        return "01";
    }

    /**
     * Always true, whatever has happened.
     */
    @Override
    public boolean isCancelled() {
        return true;
    }

    /**
     * Cancels the SDK transaction when a context was saved. The context may already be collected,
     * but canConnect does not use it.
     */
    @Override
    public void onWake() {
        if (contextRef != null) {
            Context context = contextRef.get();
            canConnect(context);
        }
    }

    @Override
    public void onDetach() {
    }

    /**
     * Delivers the host reply. It clears transactionData, then completes the waiting future with
     * (0, data), so the blocked online callback returns data to the kernel. With no request
     * waiting, only the clearing takes effect.
     */
    @Override
    public void onRawResponse(byte[] data) {
        setTransactionData(null);
        final CompletableFuture<Pair<Integer, byte[]>> fut =
                pendingPinFuture.getAndSet(null);
        Optional.ofNullable(fut)
                .map(f -> f.complete(Pair.create(0, data)));
    }

    /**
     * These static accessors reach the same fields as every instance, so a change through one
     * reader is seen by all.
     */
    public static void setTransactionData(ServerEndpoint data) {
        transactionData = data;
    }

    public static ServerEndpoint getTransactionData() {
        return transactionData;
    }

    public static String getKsn() {
        return ksn;
    }

    public static void setKsn(String ksn) {
        NfcCardReader.ksn = ksn;
    }

    public static String getPanToken() {
        return panToken;
    }

    public static void setPanToken(String panToken) {
        NfcCardReader.panToken = panToken;
    }

    /**
     * Any non-Activity context, null included, throws IllegalArgumentException, because the SDK's
     * startTransaction and enterPin calls are given an Activity.
     */
    public final Activity asActivity(Context context) {
        if (!(context instanceof Activity)) {
            throw new IllegalArgumentException();
        }
        return (Activity)context;
    }

    /**
     * Turns an amount into a display value for the pinpad. Commas and dots are removed first to
     * get a digit string. With custom decimals, the last n digits are cut off instead of divided,
     * e.g. "12345" with n = 2 gives 123. When the string is not longer than n, the result is 0.
     * Otherwise the value is divided by 100, e.g. "12345" gives 123.45, formatted with flag true.
     */
    public static String formatAmount(String amount) {
        if (amount == null || amount.isEmpty()) {
            amount = "0";
        }
        if (amount.contains(",") || amount.contains(".")) {
            String withoutCommas = amount.replace(",","");
            // withoutCommas is empty only when the input held commas alone.
            if (withoutCommas.isEmpty()) {
                amount = amount.replace(".","");
            } else {
                amount = withoutCommas.replace(".","");
            }
        }

        if (BaseDeviceManager.getFactory().isCustomDecimalEnabled()) {
            int decimal = Integer.parseInt(BaseDeviceManager.getFactory().getDecimalDigits());
            if (decimal > 0) {
                return TextUtil.formatDoubleWithFlag(amount.length() > decimal ? Double.parseDouble(amount.substring(0, amount.length() - decimal)) : 0, false);
            } else {
                return TextUtil.formatDoubleWithFlag(Double.parseDouble(amount), false);
            }
        } else {
            return TextUtil.formatDoubleWithFlag(Double.parseDouble(amount) / 100, true);
        }
    }

    /**
     * Shared by the members that this reader does not implement; it always throws
     * UnsupportedOperationException.
     */
    public static void unsupported() {
        throw new UnsupportedOperationException();
    }
}
