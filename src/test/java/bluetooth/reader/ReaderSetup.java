package bluetooth.reader;

import android.content.Context;
import android.util.Pair;

import app.reader.CardReaderBase;
import app.reader.MobileReaderEngine;
import app.session.RequestConfig;
import cardreader.BaseDeviceManager;
import engine.EngineHolder;
import payment.ConfigurationMode;
import payment.ReaderHandlerType;
import payment.ReaderIOType;

/**
 * The reader engine as the app sets it up (BaseDeviceManager.getInstance(config) makes the
 * MobileReaderEngine): its settings give the reader code its logger, context and reader name.
 * ReaderCommand asks the engine which reader type builds the frames, UsbHandlerManager.open asks
 * its active reader for the USB vendor id (getFirmwareLevelOrZero).
 */
final class ReaderSetup {
    static void configure(Context context, String readerName) {
        EngineHolder.initialized = true; // the app's start sets up the logging engine first
        RequestConfig config = new RequestConfig();
        config.context = context;
        config.readerName = readerName;
        config.configurationMode = ConfigurationMode.ConfigurationDefault;
        config.channels = new ReaderHandlerType[]{ReaderHandlerType.ReaderHandlerTypeLanvario};
        BaseDeviceManager.config = config;
        BaseDeviceManager.instance = null;
        MobileReaderEngine.readersByKey.clear();
        BaseDeviceManager.getInstance(config);
    }

    /** A USB reader with this vendor id, registered as the engine's only reader. */
    static void usbVendorId(final int vendorId) {
        final CardReaderBase usbReader = new CardReaderBase() {
            @Override
            public ReaderIOType getIoType() {
                return ReaderIOType.ReaderIOTypeUsb;
            }

            @Override
            public int getPinLength() {
                return vendorId;
            }
        };
        MobileReaderEngine.readersByKey.clear();
        BaseDeviceManager.getFactory().channels = new ReaderHandlerType[0];
        MobileReaderEngine.getInstance3().registerReaderTypes(() -> Pair.create(ReaderHandlerType.ReaderHandlerTypeK50, usbReader));
    }
}
