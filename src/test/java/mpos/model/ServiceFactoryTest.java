/*
 * Runs the core's shared ServiceHandler from ServiceFactory against a local BackendServer under
 * Robolectric. It first does the init key exchange, then logs in with a right and a wrong PIN. It
 * also checks how CoreServiceType maps to and from ServiceType, and that ConnectivityChecker
 * reports an error once no active network is set. Each test starts its own server and initializes
 * ConfigFacade for production before any call.
 */
package mpos.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import android.content.Context;
import android.net.ConnectivityManager;

import error.ReaderException;
import facade.ConfigFacade;
import handler.ServiceHandler;
import my.com.elnefen.SSMobileMPOSCore.common.SSMobileCoreEnumType.ServiceType;
import settings.Environment;
import util.ConnectivityChecker;

import java.nio.file.Paths;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.service.ServiceEngineTest.InitDAO;
import app.service.ServiceEngineTest.LoginDAO;
import stubs.backend.BackendServer;

/**
 * The core's shared handler from the settings: its init is sealed for the server key that the
 * settings name, and the service names of the core service types are the ones the server routes;
 * the service types a caller names, and the network check made before a call is queued.
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceFactoryTest {
    /**
     * Started before and stopped after each test, so no state is kept between tests.
     */
    private BackendServer server;
    /**
     * Built from the port the server reports after start, so the requests follow whatever port it
     * bound.
     */
    private String url;

    @Before
    public void start() throws Exception {
        server = new BackendServer(0, Paths.get("stubs/backend/merchants.json"));
        server.start();
        url = "http://127.0.0.1:" + server.getPort();
        ConfigFacade.initialize(RuntimeEnvironment.getApplication(), Environment.production);
    }

    @After
    public void stop() {
        server.stop();
    }

    /**
     * Converts the caller-facing ServiceType to its CoreServiceType, which supplies both the
     * service name set on the request and the URL path. The call is made with invokeFlagged
     * passing true.
     */
    private LoginDAO login(ServiceHandler handler, ServiceType serviceType, String pin) throws ReaderException {
        CoreServiceType coreServiceType = CoreServiceType.fromServiceType(serviceType);
        LoginDAO login = new LoginDAO();
        login.setServiceName(coreServiceType.getServiceName());
        login.userID = "seri01";
        login.userPIN = pin;
        return (LoginDAO) handler.invokeFlagged(url + coreServiceType.getPath(), login, true);
    }

    @Test
    public void logInByPinThroughTheSharedHandler() throws Exception {
        ServiceHandler handler = ServiceFactory.getServiceHandler();
        // Init must run before login: fetchToken supplies the request's pkXML, and the reply's
        // pkXML is forwarded into the same handler.
        handler.setPersistent(true);
        InitDAO init = new InitDAO();
        init.pkXML = handler.fetchToken();
        handler.forward(((InitDAO) handler.invoke(url + CoreServiceType.CoreServiceTypeInit.getPath(), init)).pkXML);

        // The stub server accepts PIN 246810 for seri01 and returns the merchant's MID and a
        // session key.
        LoginDAO answer = login(handler, ServiceType.ServiceTypeLogin, "246810");
        assertNull(answer.getError());
        assertEquals("000000123456001", answer.MID);
        assertNotNull(answer.getSessionKey());

        // A wrong PIN comes back as a reply carrying error code 5010, not as a thrown exception.
        assertEquals("5010", login(handler, ServiceType.ServiceTypeLogin, "000000").getError().getCode());
    }

    @Test
    public void aFlowStepTellsItsFlowAndATypeGivesTheFlowItself() {
        // A flow step's event code is the ServiceType of the flow it belongs to.
        assertEquals(ServiceType.ServiceTypePaymentReaderKernel,
                CoreServiceType.CoreServiceTypePaymentReaderKernelHostCallV2.getEventCode());
        assertEquals(CoreServiceType.CoreServiceTypePaymentReaderKernel,
                CoreServiceType.fromServiceType(ServiceType.ServiceTypePaymentReaderKernel));
        // The mapping is not by name: the void payment type maps to the confirm-void core type.
        assertEquals(CoreServiceType.CoreServiceTypeConfirmVoidPayment,
                CoreServiceType.fromServiceType(ServiceType.ServiceTypeVoidPayment));
    }

    @Test
    public void aCallWithoutNetworkFailsBeforeItIsSent() {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With Robolectric's default network, the check passes and returns null.
        assertNull(ConnectivityChecker.checkConnectivity(RuntimeEnvironment.getApplication()));
        Shadows.shadowOf(manager).setActiveNetworkInfo(null);
        // With the active network cleared, the check returns an error whose primary info is -1009.
        assertEquals("-1009", ConnectivityChecker.checkConnectivity(RuntimeEnvironment.getApplication()).getPrimaryInfo());
    }
}
