/*
 * Counts attempts in a lazily created shared instance, but only while the session reports a first
 * run, and compares that count with the session count as a limit.
 */
package app.attestation;

import app.config2.UserSession;

public class RetryCounter {

    public static RetryCounter instance;
    public int pendingCount = 0;
    public int attemptCount = 0;

    public static RetryCounter getInstance() {
        if (instance == null) {
            instance = new RetryCounter();
        }
        return instance;
    }

    public void recordAttempt() {
        if (UserSession.getInstance().isFirstRun()) {
            attemptCount++;
        }
    }

    /**
     * Not a first run, or a session count of 0, means no limit; for example, a session count of 3
     * returns true after three recorded attempts.
     */
    public boolean isLimitReached() {
        if (UserSession.getInstance().isFirstRun() && UserSession.getInstance().getSessionCount() != 0) {
            return attemptCount >= UserSession.getInstance().getSessionCount();
        }
        return false;
    }

    public void reset() {
        attemptCount = 0;
        pendingCount = 0;
    }
}
