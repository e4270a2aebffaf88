package common;

import error.ReaderException;

/**
 * Receives the outcome of a fingerprint authentication from FingerprintChecker.
 */
public interface FingerprintListener {
    void onFingerprintSucceeded();

    void onFingerprintFailed(ReaderException exception);

    void onFingerprintError(ReaderException exception);

    void onFingerprintHelp(ReaderException exception);
}
