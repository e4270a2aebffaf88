// Stand-in for the Mastercard terminal SDK (com.mastercard.terminalsdk), which no registry serves:
// only the members the app calls, doing the real work.
package com.mastercard.terminalsdk.listeners;

public interface TransactionProcessLogger {
    void logDebug(String message);

    void logVerbose(String message);

    void logError(String message);

    void logWarning(String message);

    void logInfo(String message);

    void logTlvParsing(String message);

    void logApduExchange(String message);

    void logStage(String message);

    void logInternalOperation(String message);

    void logCryptoOperations(String message);
}
