/*
 * Runs ServiceEngine over HTTP against a BackendServer on a free local port, and checks its key
 * exchange, its sealed requests and the error codes its answer checks raise. Each test gets a
 * fresh server and engine from start. exchangeKeys must run before any sealed call, since it
 * trades the engine's key for the server's; login then sends a sealed LOGIN. The tests read the
 * primary info of ReaderException to tell which check failed.
 */
package app.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import app.config.ServiceSettings;
import app.logging.NoOpLogger;
import client.ClientConfig;
import error.ErrorType;
import error.ReaderException;
import handler.ServiceHandlerKeyType;
import handler.ServiceHandlerType;
import http.HttpHandler;
import http.HttpHandlerType;
import my.com.elnefen.SSMobileServiceEngine.dao.BaseServiceDAO;

import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.HashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import stubs.backend.BackendServer;

/** The engine against the backend stand-in: sealed calls, the answer's checks and their error codes. */
public class ServiceEngineTest {
    public static class InitDAO extends BaseServiceDAO {
        public String pkXML;
    }

    public static class LoginDAO extends BaseServiceDAO {
        public String userID;
        public String userPIN;
        public String MID;
    }

    private BackendServer server;
    private String url;
    private ServiceEngine engine;

    @Before
    public void start() throws Exception {
        // Port 0 lets the server pick a free port, which getPort reads back for the URL.
        server = new BackendServer(0, Paths.get("stubs/backend/merchants.json"));
        server.start();
        url = "http://127.0.0.1:" + server.getPort();
        HttpHandler http = HttpHandler.create(new ClientConfig(HttpHandlerType.HttpHandlerTypeDefault, 10000, false, new NoOpLogger()));
        ServiceSettings settings = new ServiceSettings(new NoOpLogger(), new NoOpLogger(), http, () -> null,
                false, true, null, null, new HashMap<>());
        settings.setServerIdentifier(server.getDefaultPublicKey());
        engine = new ServiceEngine(settings, ServiceHandlerType.ServiceHandlerTypeOnlineSessionBased, new SecureRandom());
        engine.setPersistent(true);
    }

    @After
    public void stop() {
        server.stop();
    }

    private void exchangeKeys() throws ReaderException {
        InitDAO init = new InitDAO();
        init.pkXML = engine.fetchToken();
        // The engine's own key goes out as pkXML, and the server's key that comes back in pkXML is
        // handed to forward; the logins below depend on this step.
        engine.forward(((InitDAO) engine.invoke(url + "/init", init)).pkXML);
    }

    private LoginDAO login(String pin) throws ReaderException {
        LoginDAO login = new LoginDAO();
        login.setServiceName("LOGIN");
        login.userID = "seri01";
        login.userPIN = pin;
        return (LoginDAO) engine.invokeFlagged(url + "/login", login, true);
    }

    @Test
    public void sealedCallsRoundTripAndOnlyTheKeyHolderOpensThem() throws Exception {
        exchangeKeys();
        LoginDAO answer = login("246810");
        assertNull(answer.getError());
        assertEquals("000000123456001", answer.MID);
        assertNotNull(answer.getSessionKey());

        String sealed = engine.cryptoHandler.encrypt(ServiceHandlerKeyType.ServiceHandlerKeyTypeDefault, "{\"userPIN\":\"246810\"}");
        assertEquals(-1, sealed.indexOf("246810"));
        // A second KeyManager with its own keys plays another client: it cannot open text sealed
        // for this engine, and it reports 9994.
        KeyManager otherClient = new KeyManager(engine.settings, new SecureRandom());
        otherClient.getPublicKey();
        try {
            otherClient.decryptResponse(sealed);
            fail();
        } catch (ReaderException e) {
            assertEquals("9994", e.getPrimaryInfo());
        }
    }

    @Test
    public void callsBeforeTheKeyExchangeAndUnknownKeysFail() throws Exception {
        try {
            // No key exchange has run yet, so the sealed login fails with 9999.
            login("246810");
            fail();
        } catch (ReaderException e) {
            assertEquals("9999", e.getPrimaryInfo());
        }
        exchangeKeys();
        // Forwarding some other client's public key in place of the server's makes the next login
        // fail with 9996.
        engine.forward(new KeyManager(engine.settings, new SecureRandom()).getPublicKey());
        try {
            login("246810");
            fail();
        } catch (ReaderException e) {
            assertEquals("9996", e.getPrimaryInfo());
        }
    }

    @Test
    public void answersMustRenewTheSessionKey() throws Exception {
        LoginDAO repeated = new LoginDAO();
        repeated.setSessionKey("k1");
        // An answer that carries the same session key the engine already holds is rejected with
        // 9999, while one with a new key is returned.
        engine.sessionKey = "k1";
        try {
            engine.validateResponse(repeated, false);
            fail();
        } catch (ReaderException e) {
            assertEquals("9999", e.getPrimaryInfo());
        }
        LoginDAO renewed = new LoginDAO();
        renewed.setSessionKey("k2");
        assertEquals(renewed, engine.validateResponse(renewed, false));
    }

    @Test
    public void anExpiredSessionIsRejected() throws Exception {
        exchangeKeys();
        LoginDAO answer = login("246810");
        // Ages every server session by 16 minutes, so the LOGOUT sent with the login's session key
        // is refused with 5020 and typed as an application error.
        server.idleSessions(16 * 60 * 1000L);
        LoginDAO logout = new LoginDAO();
        logout.setServiceName("LOGOUT");
        logout.userID = "seri01";
        logout.setSessionKey(answer.getSessionKey());
        try {
            engine.invokeFlagged(url + "/logout", logout, true);
            fail();
        } catch (ReaderException e) {
            assertEquals("5020", e.getPrimaryInfo());
            assertEquals(ErrorType.SSErrorTypeApplication, e.getErrorType());
        }
    }
}
