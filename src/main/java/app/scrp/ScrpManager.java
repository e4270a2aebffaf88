/*
 * Wires the Zenvira reader handler into the card-reader device layer through one shared manager.
 * init builds the instance, hands the device factory a supplier for the fixed handler-type and
 * reader pair, and subscribes to connection events. A connect event starts attestation on the
 * ELNOZO service, and a disconnect event resets its SCRP id.
 */
package app.scrp;

import app.zenvira.reader.ZenviraReaderHandler;

import android.content.Context;
import android.util.Pair;

import cardreader.BaseDeviceManager;
import cardreader.ConnectionListener;
import cardreader.PairProvider;

import app.reader.CardReaderBase;

import payment.ReaderHandlerType;

import elnozo.SCRPAdapter;
import elnozo.ELNOZOService;

public final class ScrpManager {
    public final Pair<ReaderHandlerType, CardReaderBase> readerPair = Pair.create(ReaderHandlerType.ReaderHandlerTypeZenvira, ZenviraReaderHandler.getInstance());
    public static ScrpManager instance;
    public static boolean initialized;
    /**
     * Each call to the supplier returns the same readerPair object.
     */
    public final PairProvider pairSupplier = this::getPair;

    public static ScrpManager getInstance() {
        // getInstance throws until init has finished, so it cannot be called from inside
        // registerListeners.
        if (!initialized) {
            throw new IllegalStateException();
        }
        return instance;
    }

    public static ScrpManager init(Context context) {
        instance = new ScrpManager();
        instance.registerListeners(context);
        // The flag is set only after listener registration returns.
        initialized = true;
        return instance;
    }

    public static void handleAction(Context context, ConnectionListener.ConnectionEvent event) {
        switch (event) {
            case connect:
                ELNOZOService.getInstance().attest(context, null, true);
                break;
            case disconnect:
                ELNOZOService.getInstance().resetScrpID();
                break;
            default:
                break;
        }
    }
    private Pair getPair() {
        return readerPair;
    }

    public SCRPAdapter getAdapter() {
        // Throws ClassCastException unless the Zenvira handler implements SCRPAdapter.
        return (SCRPAdapter) readerPair.second;
    }

    public final void registerListeners(Context context) {
        BaseDeviceManager.getFactory().setPairSupplier(pairSupplier);
        // The listener lives on after this call, so it keeps the application context, not the
        // caller's.
        Context appContext = context.getApplicationContext();
        // Attest on connect, reset the SCRP id on disconnect
        BaseDeviceManager.getInstance().addListener(ce -> ScrpManager.handleAction(appContext, ce));
    }
}
