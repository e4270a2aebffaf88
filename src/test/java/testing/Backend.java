package testing;

import android.Manifest;
import android.app.Application;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Paths;
import java.util.Properties;

import app.config2.ConfigReader;
import app.device.KeystoreStorage;
import app.payment2.OnBoardPaymentController;
import app.reader.MobileReaderEngine;
import app.setup.AppInitializer;
import cardreader.BaseDeviceManager;
import mpos.model.ServiceFactory;
import my.com.elnefen.mpos.SSMPOSApp;
import my.com.elnefen.mpos.common.Enums;
import settings.SettingsStore;
import stubs.backend.BackendServer;

/**
 * The setup a test needs to call the server the way the app does: the backend stand-in on a free port, the app's
 * start as in a new process (its reader engine built again by AppInitializer, the launcher's first-start and
 * tap-to-pay flags unset), the settings re-read with that port and the device key store in memory.
 */
public final class Backend {
    private static Properties settings;

    private Backend() {
    }

    /** Starts the backend stand-in and points the app at it; the caller stops the returned server. */
    public static BackendServer start() throws Exception {
        BackendServer server = new BackendServer(0, Paths.get("stubs/backend/merchants.json"));
        server.start();
        Application app = RuntimeEnvironment.getApplication();
        // what an earlier test left in the process-wide singletons goes, as in a new process
        BaseDeviceManager.instance = null;
        MobileReaderEngine.readersByKey.clear();
        SSMPOSApp.Companion.updateAlertShown(false);
        SSMPOSApp.Companion.updateTapToPayEnabled(false);
        AppInitializer.INSTANCE.initialize(app);
        if (OnBoardPaymentController.instance != null) { // the payment controller (and the core it reports to) outlive it here:
            BaseDeviceManager.getInstance().setCallback(OnBoardPaymentController.instance); // it listens to the new one
        }
        settings = new Properties();
        try (InputStream in = new FileInputStream("src/main/res/raw/production.properties")) {
            settings.load(in);
        }
        settings.setProperty("COUPON_SERVER_IP", "http://127.0.0.1:" + server.getPort()); // the coupon server too
        ServiceFactory.getSettings();
        setting("SERVER_PORT", String.valueOf(server.getPort())); // the settings the app reads: this server's port
        // Bluetooth allowed (the printer link asks for it on each screen)
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        SoftAndroidKeyStore.install();
        KeystoreStorage.ensureKeyPair(app);
        return server;
    }

    /** Loads the settings again with this one set, as the app reads them from its start (DEBUG_MODE=true for tap on the phone). */
    public static void setting(String name, String value) {
        settings.setProperty(name, value);
        new ConfigReader(new SettingsStore(settings));
        AppInitializer.INSTANCE.setConfiguration2(new app.setup.AppConfig(new SettingsStore(settings)));
        Enums.AppFeature.setSupportedFeatures(AppInitializer.INSTANCE.getConfiguration2().getSupportedFeatures());
    }

    /** The setting's value as shipped, or as a test set it. */
    public static String setting(String name) {
        return settings.getProperty(name);
    }
}
