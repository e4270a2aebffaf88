/*
 * Abstract source of ItemDetails looked up by name; getInstance returns whatever
 * CardReaderEngine.getInstance2() supplies.
 */
package cardreader;

import app.reader.CardReaderEngine;
import model.ItemDetails;

public abstract class ConnectionFactory {
    public abstract ItemDetails createConnection(String name);

    public abstract ItemDetails createSecondaryConnection(String name);

    public static ConnectionFactory getInstance(){
        return CardReaderEngine.getInstance2();
    }
}
