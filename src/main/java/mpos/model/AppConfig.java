package mpos.model;

import android.content.Context;

import app.config2.ConfigReader;
import app.config2.UserSession;
import facade.ConfigFacade;
import app.logfactory.LoggerFactory;
import app.logging.Logger;

/**
 * The core's view of the running app: its context (set by the application when it starts), the
 * settings of its environment, the core's logger, the user session, and the modes a payment runs in.
 */
public final class AppConfig {
    private static AppConfig instance;
    private static Context context;
    private static CoreLogger logger;
    private static app.setup.AppConfig config;
    /** What the payment in progress has gathered; a payment flow's reset clears it. */
    private static final java.util.Map<String, Object> transactionState = new java.util.HashMap<>();

    /** The settings screen's selected row. */
    public int currentIndex = 0;
    /** Payments are only handed on (no session check, the result is dispatched to the caller). */
    public boolean dispatchMode = false;
    /** A payment completes right after the host's answer, without waiting for the card. */
    public boolean immediateCompletion = false;
    public int permissionState = 0;

    private AppConfig() {
    }

    public static synchronized AppConfig getInstance() {
        if (instance == null) {
            instance = new AppConfig();
        }
        return instance;
    }

    public static void setContext(Context appContext) {
        context = appContext.getApplicationContext();
    }

    public static Context getContext() {
        return context;
    }

    /** The app's configuration, read once from the environment's settings. */
    public static synchronized app.setup.AppConfig getConfig() {
        if (config == null) {
            config = new app.setup.AppConfig(ConfigFacade.getConfiguration());
        }
        return config;
    }

    /** The settings of the environment the app runs against. */
    public static ConfigReader getSettings() {
        return ServiceFactory.getSettings();
    }

    public static synchronized CoreLogger getLogger() {
        if (logger == null) {
            logger = new CoreLogger(LoggerFactory.getLogger("SSMobileMPOSCore"));
        }
        return logger;
    }

    public static java.util.Map<String, Object> getTransactionState() {
        return transactionState;
    }

    public static UserSession getUserSession() {
        return UserSession.getInstance();
    }

    public int getApplicationIdentifier() {
        return getSettings().getAppLabelType();
    }

    public String getPlatform() {
        return getSettings().getProduct();
    }

    public boolean isDispatchMode() {
        return dispatchMode;
    }

    public boolean isImmediateCompletion() {
        return immediateCompletion;
    }

    public boolean isPerformanceTest() {
        return getSettings().isPerformanceTestEnabled();
    }

    public int getPermissionState() {
        return permissionState;
    }

    /** The core's logger: the leveled calls, and plain messages while information is logged. */
    public static final class CoreLogger implements Logger {
        private final Logger logger;

        CoreLogger(Logger logger) {
            this.logger = logger;
        }

        public boolean isEnabled() {
            return logger.isInfoEnabled();
        }

        public void log(String format, Object... args) {
            logger.info(format, args);
        }

        @Override
        public boolean isVerboseEnabled() {
            return logger.isVerboseEnabled();
        }

        @Override
        public void verbose(String format, Object... args) {
            logger.verbose(format, args);
        }

        @Override
        public boolean isDebugEnabled() {
            return logger.isDebugEnabled();
        }

        @Override
        public boolean isInfoEnabled() {
            return logger.isInfoEnabled();
        }

        @Override
        public void debug(String format, Object... args) {
            logger.debug(format, args);
        }

        @Override
        public void info(String format, Object... args) {
            logger.info(format, args);
        }

        @Override
        public void warn(String format, Object... args) {
            logger.warn(format, args);
        }

        @Override
        public boolean isErrorEnabled() {
            return logger.isErrorEnabled();
        }

        @Override
        public void error(String format, Object... args) {
            logger.error(format, args);
        }

        @Override
        public void logThrowable(Throwable throwable, String format, Object... args) {
            logger.logThrowable(throwable, format, args);
        }
    }
}
