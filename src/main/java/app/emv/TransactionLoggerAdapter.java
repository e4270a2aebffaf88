/*
 * Maps each kernel logging callback onto the session logger, which is fetched from NfcSession on
 * every call. Error, warning, info and verbose go to their matching levels. All other categories
 * go to debug: TLV parsing, APDU exchange, stages, internal operations and crypto.
 */
package app.emv;

import app.nfc.NfcSession;

import com.mastercard.terminalsdk.listeners.TransactionProcessLogger;

// Forwards the kernel's log output to the session logger
public class TransactionLoggerAdapter implements TransactionProcessLogger {

    /**
     * Each call passes the fixed string as Logger's format argument and the kernel message as its
     * only format argument.
     */
    @Override
    public void logDebug(String msg) {
        NfcSession.getInstance().getLogger().debug("TransactionProcessLogger", msg);
    }

    @Override
    public void logVerbose(String msg) {
        NfcSession.getInstance().getLogger().verbose("TransactionProcessLogger", msg);
    }

    @Override
    public void logError(String msg) {
        NfcSession.getInstance().getLogger().error("TransactionProcessLogger", msg);
    }

    @Override
    public void logWarning(String msg) {
        NfcSession.getInstance().getLogger().warn("TransactionProcessLogger", msg);
    }

    @Override
    public void logInfo(String msg) {
        NfcSession.getInstance().getLogger().info("TransactionProcessLogger", msg);
    }

    @Override
    public void logTlvParsing(String tlvString) {
        // TLV and APDU traces share the debug level and the tag string with plain debug messages,
        // so level and tag alone cannot tell them apart.
        NfcSession.getInstance().getLogger().debug("TransactionProcessLogger", tlvString);
    }

    @Override
    public void logApduExchange(String command) {
        NfcSession.getInstance().getLogger().debug("TransactionProcessLogger", command);
    }

    @Override
    public void logStage(String msg) {
        NfcSession.getInstance().getLogger().debug("TransactionProcessLogger", msg);
    }

    @Override
    public void logInternalOperation(String msg) {
        NfcSession.getInstance().getLogger().debug("TransactionProcessLogger", msg);
    }

    @Override
    public void logCryptoOperations(String msg) {
        NfcSession.getInstance().getLogger().debug("TransactionProcessLogger", msg);
    }
}
