package app.service;

import error.ReaderException;
import http.HttpHandler;

/**
 * The engine's HTTP connection: posts a body (or fetches a URL) through the configured handler and
 * gives the HTTP status of the last answer.
 */
public final class ConnectionStrategy {
    public final HttpHandler handler;

    public ConnectionStrategy(HttpHandler handler) {
        this.handler = handler;
    }

    public void connect() {
        handler.connect();
    }

    public void disconnect() {
        handler.disconnect();
    }

    public void addHeader(String key, String value) throws ReaderException {
        handler.putHeader(key, value);
    }

    public String post(String url, String body) {
        return handler.requestWithOption(url, body);
    }

    public String fetch(String url) {
        return handler.requestOnce(url);
    }

    public int getStatusCode() {
        return handler.getRetryCount();
    }
}
