package app.network;

import http.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * The HTTP handler on HttpURLConnection: sends the body as text/plain, keeps the HTTP status in
 * retryCount and gives the answer's body, also for an error status. Failures are thrown as
 * ReaderException with the network codes of HttpRequestService.
 */
public final class DefaultHttpHandler extends HttpHandler {
    public HttpURLConnection connection;

    @Override
    public void release() {
        if (connection != null) {
            connection.disconnect();
            connection = null;
        }
    }

    @Override
    public String sendRequest(String url, String body, boolean post) {
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(config.getTimeout());
            connection.setReadTimeout(config.getTimeout());
            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            if (post) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "text/plain; charset=utf-8");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            this.retryCount = connection.getResponseCode();
            InputStream in = retryCount >= 400 ? connection.getErrorStream() : connection.getInputStream();
            if (in == null) return null;
            try (InputStream stream = in) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = stream.read(buffer)) > 0; ) bytes.write(buffer, 0, n);
                return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
            }
        } catch (SocketTimeoutException e) {
            throw sneakyThrow(buildError(e.getClass().getName(), null, "-1001"));
        } catch (ConnectException e) {
            throw sneakyThrow(buildError(e.getClass().getName(), null, "-1004"));
        } catch (IOException e) {
            throw sneakyThrow(buildError(e.getClass().getName(), e.getLocalizedMessage(), "-1004"));
        }
    }

    // Rethrows the error as is, also when it is a checked exception
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
