/*
 * Keeps one process-wide SDK manager in static fields. One of the two initialize methods must run
 * first: it creates the manager, starts the SDK and attaches a PIN callback built from the SDK's
 * attestation object. Until one of them has run, getInstance throws. The manager fixes an NFC
 * reader pair at construction and hands it out through a provider. It also turns the SDK's
 * supported-scheme bit mask into CardScheme values and wraps the SDK's info in SdkInfo.
 */
package valbeno.wrapper;

import android.content.Context;
import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

import app.reader.CardReaderBase;
import app.reader.nfc.AttestationWrapper;
import app.reader.nfc.NfcCardReader;
import my.com.elnefen.ssfasstapsdk.ValbenoSDKInfo;
import my.com.elnefen.ssfasstapsdk.SSValbenoSDK;
import payment.ReaderHandlerType;
import cardreader.PairProvider;

/**
 * This class manages SDK's initialization and access.
 */
public final class SdkManager {

    public WrapperSdkConfig configuration;

    /**
     * Replaced on every initialize call, so repeated initialization discards the earlier manager.
     */
    public static SdkManager instance;

    /**
     * Set only after the SDK init call returns, so an init that throws leaves getInstance failing
     * if no earlier initialization succeeded.
     */
    public static boolean initialized;

    public final Pair<ReaderHandlerType, CardReaderBase> readerHandlerPair;

    public final PairProvider pairSupplier;

    public PinCallback pinCallback;

    public SdkManager() {
        // One NfcCardReader is created per manager and reused for every transaction that asks for
        // the pair.
        readerHandlerPair = Pair.create(ReaderHandlerType.ReaderHandlerTypeNFCReader, new NfcCardReader());
        // Returns the same pair object on every call rather than building a new reader.
        pairSupplier = () -> getReaderHandlerPair();
    }

    /**
     * Returns the initialized SDK manager
     * */
    public static SdkManager getInstance() {
        // Throws IllegalStateException, with no message, until an initialize method has completed.
        if (initialized) {
            return instance;
        }
        throw new IllegalStateException();
    }

    /**
     * Initializes the Valbeno Payment SDK. It must be called before using any method.
     *
     * @param applicationContext The application context
     * @param config             SDK configuration
     */
    public static SdkManager initialize(Context applicationContext, WrapperSdkConfig config) {


        if (applicationContext == null || config == null) {
            throw new IllegalArgumentException("All arguments cannot be null");
        }
        // The new manager is stored before the SDK starts, so the attestation wrapper below can be
        // attached to it.
        instance = new SdkManager();
        SSValbenoSDK.init(applicationContext, config.getConfiguration());
        // Must follow SDK init, because it reads the attestation object from the now-initialized
        // SDK singleton.
        instance.pinCallback = new AttestationWrapper(SSValbenoSDK.getInstance().getAttestationPog());
        initialized = true;
        instance.configuration = config;
        return instance;
    }

    /**
     * Initializes the Valbeno Payment SDK. It must be called before using any method.
     *
     * @param applicationContext The application context
     * @param config             SDK configuration
     * @param model              The encryption model to use
     */
    public static SdkManager initializeWithEncryption(Context applicationContext, WrapperSdkConfig config, SSValbenoSDK.EncryptionModel model) {
        if (applicationContext == null || config == null || model == null) {
            throw new IllegalArgumentException("All arguments cannot be null");
        }
        instance = new SdkManager();
        // Same sequence as initialize, but starts the SDK with the chosen encryption model.
        SSValbenoSDK.init(applicationContext, config.getConfiguration(), model);
        instance.pinCallback = new AttestationWrapper(SSValbenoSDK.getInstance().getAttestationPog());
        initialized = true;
        instance.configuration = config;
        return instance;
    }

    private Pair getReaderHandlerPair() {
        return readerHandlerPair;
    }

    /**
     * Get all card schemes supported by the SDK
     */
    public List<CardScheme> getSupportedCardSchemes() {

        List<CardScheme> list = new ArrayList<>();

        // Each supported scheme is one bit. For example, 22 (0x16) has bits 2, 4 and 16 set and
        // yields Visa, Master and Amex. The list follows the order of the checks below, not bit
        // order. A value of 0 gives an empty list, and bits above 0x800 are ignored.
        int schemes = SSValbenoSDK.getInstance().getCardSchemeSupported();

        if ((schemes & 2) == 2) {
            list.add(CardScheme.WrapperCardSchemeVisa);
        }

        if ((schemes & 4) == 4) {
            list.add(CardScheme.WrapperCardSchemeMaster);
        }

        if ((schemes & 1) == 1) {
            list.add(CardScheme.WrapperCardSchemeMccs);
        }

        if ((schemes & 8) == 8) {
            list.add(CardScheme.WrapperCardSchemeJcb);
        }

        if ((schemes & 0x10) == 0x10) {
            list.add(CardScheme.WrapperCardSchemeAmex);
        }

        if ((schemes & 0x20) == 0x20) {
            list.add(CardScheme.WrapperCardSchemeCup);
        }

        if ((schemes & 0x40) == 0x40) {
            list.add(CardScheme.WrapperCardSchemeVccs);
        }

        if ((schemes & 0x80) == 0x80) {
            list.add(CardScheme.WrapperCardSchemeDiscover);
        }

        if ((schemes & 0x100) == 0x100) {
            list.add(CardScheme.WrapperCardSchemeMada);
        }

        if ((schemes & 0x200) == 0x200) {
            list.add(CardScheme.WrapperCardSchemeJcbdc);
        }
        if ((schemes & 0x400) == 0x400) {
            list.add(CardScheme.WrapperCardSchemeMeldedex);
        }
        if ((schemes & 0x800) == 0x800) {
            list.add(CardScheme.WrapperCardSchemeNETS);
        }

        return list;
    }

    /**
     * Method to get SDK information
     */
    public SdkInfo getSdkInfo(Context context) {

        ValbenoSDKInfo valbenoSDKInfo = SSValbenoSDK.getInstance().getValbenoSDKInfo(context);

        return SdkInfo.from(valbenoSDKInfo);
    }

    /**
     * Get the PinCallback for setup PIN operation
     */
    public PinCallback getPinCallback() {
        // Reads the static instance rather than this object, so it returns the callback of the
        // most recently initialized manager.
        return SdkManager.instance.pinCallback;
    }

    /**
     * Get the reader handler pair for transaction
     */
    public PairProvider getPairSupplier() {
        return pairSupplier;
    }


    /**
     * Each code equals the bit tested for that scheme in getSupportedCardSchemes. That method uses
     * literal masks rather than these codes, so changing a code here does not change the decoding.
     */
    public enum CardScheme {
        WrapperCardSchemeVisa(2),
        WrapperCardSchemeMaster(4),
        WrapperCardSchemeMccs(1),
        WrapperCardSchemeJcb(8),
        WrapperCardSchemeAmex(16),
        WrapperCardSchemeCup(32),
        WrapperCardSchemeVccs(64),
        WrapperCardSchemeDiscover(128),
        WrapperCardSchemeMada(256),
        WrapperCardSchemeJcbdc(512),
        WrapperCardSchemeMeldedex(1024),
        WrapperCardSchemeNETS(2048);

        public int code;

        CardScheme(int i) {
            this.code = i;
        }
    }
}
