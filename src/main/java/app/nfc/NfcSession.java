package app.nfc;

import app.logfactory.LoggerFactory;
import app.logging.Logger;

import java.security.SecureRandom;

/**
 * What the tap-to-pay kernels share during a session: their logger and the random source of the
 * unpredictable numbers.
 */
public final class NfcSession {

    private static NfcSession instance;

    private final SecureRandom random = new SecureRandom();
    private Logger logger;
    private boolean loggerBeforeConfigure;

    private NfcSession() {
    }

    public static synchronized NfcSession getInstance() {
        if (instance == null) {
            instance = new NfcSession();
        }
        return instance;
    }

    /** A logger asked for before the loggers are configured is replaced once they are. */
    public synchronized Logger getLogger() {
        if (logger == null || (loggerBeforeConfigure && LoggerFactory.configured)) {
            loggerBeforeConfigure = !LoggerFactory.configured;
            logger = LoggerFactory.getLogger("NfcSession");
        }
        return logger;
    }

    public SecureRandom getRandom() {
        return random;
    }
}
