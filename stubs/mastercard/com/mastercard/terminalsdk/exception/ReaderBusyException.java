// Stand-in for the Mastercard terminal SDK (com.mastercard.terminalsdk), which no registry serves:
// only the members the app calls, doing the real work.
package com.mastercard.terminalsdk.exception;

/** A transaction is still running on the reader. */
public class ReaderBusyException extends Exception {
    public ReaderBusyException(String message) {
        super(message);
    }
}
