package uicomponent;

import android.content.Context;

import app.logfactory.LoggerFactory;

/**
 * The UI components' logger and the application context it was configured with.
 */
public final class ComponentLogger {

    private static final String TAG = "SSMobileUIComponent";

    private ComponentLogger() {
    }

    public static app.logging.Logger getInstance() {
        return LoggerFactory.getLogger(TAG);
    }

    public static Context getAppContext() {
        return LoggerFactory.appContext;
    }
}
