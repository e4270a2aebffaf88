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
import app.reader.MobileReaderEngine;
import app.session.RequestConfig;
import cardreader.BaseDeviceManager;
import facade.ConfigFacade;
import mpos.model.AppConfig;
import mpos.model.ServiceFactory;
import settings.Environment;
import settings.SettingsStore;
import stubs.backend.BackendServer;

/**
 * The setup a test needs to call the server the way the app does: the backend stand-in on a free port, the settings
 * re-read with that port, the device key store in memory, the reader engine set up and AppConfig's context.
 */
public final class Backend {
    private Backend() {
    }

    /** Starts the backend stand-in and points the app at it; the caller stops the returned server. */
    public static BackendServer start() throws Exception {
        BackendServer server = new BackendServer(0, Paths.get("stubs/backend/merchants.json"));
        server.start();
        Application app = RuntimeEnvironment.getApplication();
        ConfigFacade.initialize(app, Environment.production);
        Properties settings = new Properties();
        try (InputStream in = new FileInputStream("src/main/res/raw/production.properties")) {
            settings.load(in);
        }
        settings.setProperty("SERVER_PORT", String.valueOf(server.getPort()));
        settings.setProperty("COUPON_SERVER_IP", "http://127.0.0.1:" + server.getPort()); // the coupon server too
        ServiceFactory.getSettings();
        new ConfigReader(new SettingsStore(settings)); // the settings all ConfigReaders read: this server's port
        AppConfig.setContext(app);
        // Bluetooth allowed (the printer link asks for it on each screen)
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        SoftAndroidKeyStore.install();
        KeystoreStorage.ensureKeyPair(app);
        RequestConfig reader = new RequestConfig();
        reader.context = app;
        BaseDeviceManager.instance = null;
        MobileReaderEngine.readersByKey.clear();
        BaseDeviceManager.getInstance(reader);
        return server;
    }
}
