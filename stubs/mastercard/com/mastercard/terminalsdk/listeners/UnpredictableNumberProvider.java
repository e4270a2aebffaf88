// Stand-in for the Mastercard terminal SDK (com.mastercard.terminalsdk), which no registry serves:
// only the members the app calls, doing the real work.
package com.mastercard.terminalsdk.listeners;

public interface UnpredictableNumberProvider {
    byte[] generateRandomBytes(int length);
}
