package client;

import app.logging.Logger;
import http.HttpHandlerType;

/**
 * Settings of one HTTP client: which handler carries the calls, its timeout in milliseconds,
 * whether TLS certificates go unchecked (secure), and its logger.
 */
public final class ClientConfig {
    public final HttpHandlerType httpHandlerType;
    public final int timeout;
    public final boolean secure;
    public final Logger logger;

    public ClientConfig(HttpHandlerType httpHandlerType, int timeout, boolean secure, Logger logger) {
        this.httpHandlerType = httpHandlerType;
        this.timeout = timeout;
        this.secure = secure;
        this.logger = logger;
    }

    public HttpHandlerType getHttpHandlerType() {
        return httpHandlerType;
    }

    public int getTimeout() {
        return timeout;
    }

    public boolean isSecure() {
        return secure;
    }

    public Logger getLogger() {
        return logger;
    }
}
