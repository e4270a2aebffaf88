package bluetooth.reader;

import android.content.Context;

import app.session.RequestConfig;
import cardreader.BaseDeviceManager;

/**
 * What the reader code reads from the reader engine's configuration (BaseDeviceManager.getFactory():
 * logger, context, reader name). The tests in src/test/pending move to src/test/java once
 * bluetooth/reader compiles (it waits for cardreader.BaseDeviceManager, app.session.RequestConfig,
 * app.reader.MobileReaderEngine and app.crypto.CryptoHelper); they passed against a local scaffold
 * of those with the members named here. With the real engine, ReaderCommand.create needs
 * BaseDeviceManager.getInstance(config) to have made the MobileReaderEngine, and UsbHandlerManager.open
 * takes the vendor id from its active reader (getFirmwareLevelOrZero): set both up here then.
 */
final class ReaderSetup {
    static void configure(Context context, String readerName) {
        RequestConfig config = new RequestConfig();
        config.context = context;
        config.readerName = readerName;
        BaseDeviceManager.config = config;
    }

    /** The USB vendor id of the reader that UsbHandlerManager.open looks for. */
    static void usbVendorId(int vendorId) {
        app.reader.MobileReaderEngine.engine.vendorId = vendorId;
    }
}
