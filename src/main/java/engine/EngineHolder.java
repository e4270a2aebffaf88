/*
 * Static holder for the context and loggers the whole engine uses, filled by initEngine.
 * initEngine marks the engine initialized and configures LoggerFactory with the flags and timeout.
 * It then takes a primary and a secondary logger under one tag, stores the context and configures
 * LocationTracker with maxItem and priorityLevel. The getters return null until initEngine has
 * run.
 */
package engine;

import android.content.Context;

import app.location.LocationTracker;
import app.logfactory.LoggerFactory;
import app.logging.Logger;

public final class EngineHolder {
    public static boolean initialized;
    public static Context context;

    public static String engineName;
    public static Logger engine;
    public static Logger secondaryEngine;

    public static Context getContext() {
        return context;
    }

    public static String getEngineName() {
        return engineName;
    }

    public static Logger getEngine() {
        return engine;
    }

    public static void initEngine(Context context, boolean isDebuggable, boolean loggingEnabled,
            boolean issueId, boolean encryptionEnabled, boolean performance, boolean issueTag,
            int timeoutSeconds, long maxItem, int priorityLevel) {

        // Set before any configuration step, so isInitialized reports true even if a later step
        // throws.
        initialized = true;

        // Here context is the method parameter, which shadows the static field, so LoggerFactory
        // receives the new context.
        LoggerFactory.configure(isDebuggable, loggingEnabled, issueId, encryptionEnabled, performance,
                issueTag, timeoutSeconds, context);

        engine = LoggerFactory.getLogger("SSMobileAndroidUtilEngine");
        secondaryEngine = LoggerFactory.getSecondaryLogger("SSMobileAndroidUtilEngine");

        EngineHolder.context = context;

        LocationTracker.configure(context, maxItem, priorityLevel);
    }

    public static boolean isInitialized() {
        return initialized;
    }

    /**
     * Independent of the logger tag used in initEngine; getEngineName returns null until this is
     * called.
     */
    public static void setEngineName(String engineName) {
        EngineHolder.engineName = engineName;
    }

}
