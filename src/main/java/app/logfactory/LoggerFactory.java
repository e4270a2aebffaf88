package app.logfactory;

import android.content.Context;

import app.log.LeveledLogger;
import app.logging.Logger;
import app.logging.NoOpLogger;

/**
 * Builds the loggers from the settings given to configure: a debuggable build logs at the verbose
 * level to logcat, a release build at the error level; with logging enabled the log file is written
 * as well. Loggers asked for before configure log nothing.
 */
public final class LoggerFactory {

    public static boolean configured;
    public static boolean debuggable;
    public static boolean loggingEnabled;
    public static Context appContext;

    public static void configure(boolean isDebuggable, boolean loggingEnabled, boolean issueId,
            boolean encryptionEnabled, boolean performance, boolean issueTag, int timeoutSeconds,
            Context context) {
        LoggerFactory.debuggable = isDebuggable;
        LoggerFactory.loggingEnabled = loggingEnabled;
        LoggerFactory.appContext = context;
        LoggerFactory.configured = true;
    }

    public static Logger getLogger(String tag) {
        if (!configured) {
            return new NoOpLogger();
        }
        return new LeveledLogger(debuggable ? 5 : 1, tag, true, loggingEnabled, appContext);
    }

    /**
     * Logcat only, and only in a debuggable build.
     */
    public static Logger getSecondaryLogger(String tag) {
        if (!configured || !debuggable) {
            return new NoOpLogger();
        }
        return new LeveledLogger(5, tag, true, false, appContext);
    }
}
