/*
 * Runs a ConnectionStrategy over the OkHttp handler against a local BackendServer. One post comes
 * back 200 with the merchant's MID, and an unknown service comes back 404. A post to a port with
 * no listener is expected to throw a ReaderException whose primary info is -1004.
 */
package app.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import app.logging.NoOpLogger;
import app.service.ConnectionStrategy;
import client.ClientConfig;
import error.ReaderException;
import http.HttpHandler;
import http.HttpHandlerType;

import java.net.ServerSocket;
import java.nio.file.Paths;

import org.junit.Test;

import stubs.backend.BackendServer;

/** The OkHttp handler as the engine's connection: a post reaches the server, its status comes back. */
public class HttpRequestServiceTest {
    private static ConnectionStrategy connection() {
        return new ConnectionStrategy(HttpHandler.create(
                new ClientConfig(HttpHandlerType.HttpHandlerTypeOKHttp, 5000, false, new NoOpLogger())));
    }

    @Test
    public void aPostReachesTheServerAndItsStatusComesBack() throws Exception {
        // Port 0 lets the server take a free port, which getPort reports.
        BackendServer server = new BackendServer(0, Paths.get("stubs/backend/merchants.json"));
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getPort();
            ConnectionStrategy connection = connection();
            connection.connect();
            String answer = connection.post(url + "/login",
                    "{\"serviceName\":\"LOGIN\",\"userID\":\"seri01\",\"userPIN\":\"246810\"}");
            assertEquals(200, connection.getStatusCode());
            assertTrue(answer, answer.contains("\"MID\":\"000000123456001\""));

            connection.post(url + "/stl", "{\"serviceName\":\"NO_SUCH_SERVICE\"}");
            assertEquals(404, connection.getStatusCode());
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            server.stop();
        }
    }

    @Test
    public void aRefusedConnectionIsANetworkError() throws Exception {
        int port;
        // Opening and then closing a socket on a free port leaves a port with no listener, so the
        // post is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        try {
            connection().post("http://127.0.0.1:" + port + "/login", "{}");
            fail();
        } catch (Exception e) {
            assertTrue(e instanceof ReaderException);
            assertEquals("-1004", ((ReaderException) e).getPrimaryInfo());
        }
    }
}
