package app.service;

import app.codec.ResultProvider;
import app.config.ServiceSettings;
import app.logging.Logger;

import java.util.HashMap;

/**
 * What the service engine reads from the settings of the running handler: its connection,
 * loggers, headers, the error that stops calls, and whether calls are encrypted, gzip-flagged
 * and session based.
 */
public final class EngineFacade {
    public static ServiceSettings settings;
    public static boolean gzipEnabled = false;
    private static ConnectionStrategy connection;

    private EngineFacade() {
    }

    public static ConnectionStrategy getConnection() {
        if (connection == null || connection.handler != settings.getBaseService()) {
            connection = new ConnectionStrategy(settings.getBaseService());
        }
        return connection;
    }

    /** Gives the error that stops calls before they are sent, or null. */
    public static ResultProvider getLastError() {
        return settings.getLogger();
    }

    public static Logger getLogger() {
        return settings.getPrimaryConfig();
    }

    public static Logger getPerformanceLogger() {
        return settings.getSecondaryConfig();
    }

    public static HashMap<String, String> getCustomHeaders() {
        return settings.getHeaders();
    }

    public static boolean isEncryptionEnabled() {
        return settings.isSecure();
    }

    public static boolean isGzipEnabled() {
        return gzipEnabled;
    }

    public static boolean isSessionBased() {
        return settings.isEnabled();
    }
}
