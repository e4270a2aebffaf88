// Stand-in for the Mastercard terminal SDK (com.mastercard.terminalsdk), which no registry serves:
// only the members the app calls, doing the real work.
package com.mastercard.terminalsdk.listeners;

import java.io.IOException;

/** The contactless link to the card: one command APDU out, its response APDU back. */
public interface CardCommunicationProvider {

    /** Names the interface, for ConfigurationInterface.setInterface. */
    String getDescription();

    /** Milliseconds the last exchange took; 0 when none was made. */
    long getPreviousCommandExecutionTime();

    byte[] sendReceive(byte[] commandApdu) throws IOException;
}
