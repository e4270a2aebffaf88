package app.payment2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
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
import app.service.ServiceCallback;
import app.service.ServiceInvoker;
import error.ReaderException;
import facade.ConfigFacade;
import mpos.model.AppConfig;
import mpos.model.ServiceFactory;
import my.com.elnefen.SSMobileMPOSCore.common.SSMobileCoreEnumType.ServiceType;
import my.com.elnefen.SSMobileMPOSCore.service.dao.modelDAO.LoginModelDAO;
import settings.Environment;
import settings.SettingsStore;
import stubs.backend.BackendServer;
import testing.SoftAndroidKeyStore;

/**
 * A service call the way the screens make it: ServiceInvoker queues it on the core's online task, which opens
 * the session with the server and sends the call, and the answer comes back on the main thread.
 */
@RunWith(RobolectricTestRunner.class)
public class CoreServiceTaskTest {
    private BackendServer server;
    private final Object[] answer = new Object[1];

    @Before
    public void start() throws Exception {
        server = new BackendServer(0, Paths.get("stubs/backend/merchants.json"));
        server.start();
        Application app = RuntimeEnvironment.getApplication();
        ConfigFacade.initialize(app, Environment.production);
        Properties settings = new Properties();
        try (InputStream in = new FileInputStream("src/main/res/raw/production.properties")) {
            settings.load(in);
        }
        settings.setProperty("SERVER_PORT", String.valueOf(server.getPort()));
        ServiceFactory.getSettings();
        new ConfigReader(new SettingsStore(settings)); // the settings all ConfigReaders read: this server's port
        AppConfig.setContext(app);
        SoftAndroidKeyStore.install();
        KeystoreStorage.ensureKeyPair(app);
        RequestConfig reader = new RequestConfig();
        reader.context = app;
        BaseDeviceManager.instance = null;
        MobileReaderEngine.readersByKey.clear();
        BaseDeviceManager.getInstance(reader);
    }

    @After
    public void stop() {
        server.stop();
    }

    private Object call(ServiceType serviceType, Object request) throws InterruptedException {
        answer[0] = null;
        ServiceInvoker.invoke(RuntimeEnvironment.getApplication(), serviceType, request, new ServiceCallback() {
            @Override
            public void onSuccess(ServiceType type, Object response) {
                answer[0] = response;
            }

            @Override
            public void onError(ServiceType type, ReaderException error) {
                answer[0] = error;
            }
        });
        for (int i = 0; i < 200 && answer[0] == null; i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        return answer[0];
    }

    @Test
    public void logInByPinThroughTheOnlineTask() throws Exception {
        LoginModelDAO login = new LoginModelDAO();
        login.setUserID("seri01");
        login.setUserPIN("246810");

        Object result = call(ServiceType.ServiceTypeLogin, login);

        if (result instanceof ReaderException) throw new AssertionError(((ReaderException) result).getPrimaryInfo() + " " + ((ReaderException) result).getMessage() + " " + ((ReaderException) result).getDescription());
        assertTrue(String.valueOf(result), result instanceof LoginModelDAO);
        assertEquals("000000123456001", ((LoginModelDAO) result).getMID());
    }
}
