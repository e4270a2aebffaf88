// Stand-in for the Mastercard terminal SDK (com.mastercard.terminalsdk), which no registry serves:
// only the members the app calls, doing the real work.
package com.mastercard.terminalsdk;

import com.mastercard.terminalsdk.listeners.PaymentDataProvider;

/** Runs one card transaction at a time; the outcome goes to the TransactionOutcomeObserver. */
public interface TransactionInterface {

    /** Starts the transaction on the library's own thread and returns at once. */
    void proceedWithMastercardTransaction(PaymentDataProvider paymentData, byte[] authenticationData);

    /** Stops a running transaction after its current card exchange; no outcome follows. */
    void abortTransaction();

    /** Forgets the last transaction's data. */
    void clean();
}
