/*
 * Holds one card type code paired with its contactless CVM-required limit, both marked as response
 * fields; the ints read 0 until a value is set.
 */
package my.com.elnefen.SSMobileMPOSCore.service.dao;

import annotation.ResponseField;

public class ContactlessCVMLimitDAO {

    @ResponseField
    private int cardType;
    @ResponseField
    private int contactlessCvmRequiredLimit;

    public int getCardType() {
        return cardType;
    }

    public int getContactlessCvmRequiredLimit() {
        return contactlessCvmRequiredLimit;
    }

    public void setCardType(int cardType) {
        this.cardType = cardType;
    }

    public void setContactlessCvmRequiredLimit(int contactlessCvmRequiredLimit) {
        this.contactlessCvmRequiredLimit = contactlessCvmRequiredLimit;
    }
}
