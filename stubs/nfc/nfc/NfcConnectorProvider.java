// Stand-in for the NFC card connector (nfc.NfcConnectorProvider, part of the tap-to-pay SDK, which no
// registry serves): the card that is on the phone's antenna, as the kernels talk to it.
package nfc;

import com.mastercard.terminalsdk.listeners.CardCommunicationProvider;
import com.talrolio.mpos.sdk.card.connectors.CardConnector;

import java.io.IOException;

/**
 * Holds the contactless card in the field. The reader side attaches it when a card is tapped
 * (on a device from NfcAdapter reader mode: IsoDep::transceive; in a run, a card stand-in) and
 * detaches it when the card leaves.
 */
public final class NfcConnectorProvider {

    /** One command APDU to the card, its response APDU back. */
    public interface Transceiver {
        byte[] transceive(byte[] commandApdu) throws IOException;
    }

    private static volatile Transceiver card;
    private static volatile long previousCommandExecutionTime;

    private NfcConnectorProvider() {
    }

    public static void attach(Transceiver tappedCard) {
        card = tappedCard;
        previousCommandExecutionTime = 0;
    }

    public static void detach() {
        card = null;
    }

    public static boolean isCardPresent() {
        return card != null;
    }

    /** Sends one APDU to the card in the field and times the exchange. */
    public static byte[] transceive(byte[] commandApdu) throws IOException {
        Transceiver current = card;
        if (current == null) {
            throw new IOException("no card in the field");
        }
        long start = System.nanoTime();
        byte[] response = current.transceive(commandApdu);
        previousCommandExecutionTime = Math.max(1, (System.nanoTime() - start) / 1_000_000);
        return response;
    }

    /** The card as the Mastercard kernel's communication provider; null when NFC has no card. */
    public static CardCommunicationProvider getProvider() {
        if (card == null) {
            return null;
        }
        return new CardCommunicationProvider() {
            @Override
            public String getDescription() {
                return "NFC";
            }

            @Override
            public long getPreviousCommandExecutionTime() {
                return previousCommandExecutionTime;
            }

            @Override
            public byte[] sendReceive(byte[] commandApdu) throws IOException {
                return transceive(commandApdu);
            }
        };
    }

    /** The card as the contactless kernel's card connector; null when NFC has no card. */
    public static CardConnector getConnector() {
        if (card == null) {
            return null;
        }
        return new CardConnector() {
            @Override
            public long getExecutionTime() {
                return previousCommandExecutionTime;
            }

            @Override
            public byte[] transceive(byte[] command) {
                try {
                    return NfcConnectorProvider.transceive(command);
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
            }
        };
    }
}
