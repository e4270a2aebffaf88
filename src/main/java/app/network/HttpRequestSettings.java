package app.network;

import app.logging.Logger;
import app.logging.NoOpLogger;

/**
 * What the HTTP handlers log to, whether the session cookie is sent by hand (Cookie header from
 * the engine) instead of through the cookie jar, and the certificate pins (comma separated).
 */
public final class HttpRequestSettings {
    public static Logger logger = new NoOpLogger();
    public static Logger timingLogger = new NoOpLogger();
    public static boolean sessionActive = false;
    public static String pinnedCertificates = null;

    private HttpRequestSettings() {
    }

    public static Logger getLogger() {
        return logger;
    }

    public static Logger getTimingLogger() {
        return timingLogger;
    }

    public static boolean isSessionActive() {
        return sessionActive;
    }

    public static String getPinnedCertificates() {
        return pinnedCertificates;
    }
}
