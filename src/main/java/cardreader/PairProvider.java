/*
 * Single-method supplier that pairs a ReaderHandlerType with the CardReaderBase that handles it.
 */
package cardreader;

import android.util.Pair;

import app.reader.CardReaderBase;
import payment.ReaderHandlerType;

public interface PairProvider {
    Pair<ReaderHandlerType, CardReaderBase> provide();
}
