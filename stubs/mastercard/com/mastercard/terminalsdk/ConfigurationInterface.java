// Stand-in for the Mastercard terminal SDK (com.mastercard.terminalsdk), which no registry serves:
// only the members the app calls, doing the real work.
package com.mastercard.terminalsdk;

import com.mastercard.terminalsdk.exception.ConfigurationException;
import com.mastercard.terminalsdk.exception.LibraryCheckedException;
import com.mastercard.terminalsdk.exception.ReaderBusyException;
import com.mastercard.terminalsdk.iso8825.BerTlv;
import com.mastercard.terminalsdk.listeners.CardCommunicationProvider;
import com.mastercard.terminalsdk.listeners.DisplayProvider;
import com.mastercard.terminalsdk.listeners.ResourceProvider;
import com.mastercard.terminalsdk.listeners.TransactionOutcomeObserver;
import com.mastercard.terminalsdk.listeners.TransactionProcessLogger;
import com.mastercard.terminalsdk.listeners.UnpredictableNumberProvider;

public interface ConfigurationInterface {
    ConfigurationInterface withLogger(TransactionProcessLogger logger);

    ConfigurationInterface withCardCommunication(CardCommunicationProvider cardCommunication);

    ConfigurationInterface withTransactionObserver(TransactionOutcomeObserver observer);

    ConfigurationInterface withResourceProvider(ResourceProvider resources);

    ConfigurationInterface withUnpredictableNumberProvider(UnpredictableNumberProvider numbers);

    ConfigurationInterface withMessageDisplayProvider(DisplayProvider display);

    /** Checks that every provider is set and reads the profiles; fails while a transaction runs. */
    TransactionInterface initializeLibrary() throws LibraryCheckedException, ReaderBusyException;

    void setInterface(String description) throws ConfigurationException;

    /** Picks the profile whose reader data the next transactions use. */
    void selectProfile(String name) throws ConfigurationException;

    /** Takes terminal data objects: the value holds BER-TLV objects (e.g. 9F1A country code). */
    void update(BerTlv data) throws ConfigurationException;
}
