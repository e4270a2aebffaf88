// Stand-in for the Mastercard terminal SDK (com.mastercard.terminalsdk), which no registry serves:
// only the members the app calls, doing the real work.
package com.mastercard.terminalsdk.listeners;

import com.mastercard.terminalsdk.utility.ByteArrayWrapper;

import java.util.HashMap;

/** The transaction's data objects (amount, type, currency...), keyed by EMV tag number. */
public interface PaymentDataProvider {
    HashMap<Integer, ByteArrayWrapper> getPaymentDataMap();

    void setPaymentDataEntry(Integer tag, ByteArrayWrapper value);
}
