/*
 * Carries one surcharge setting from a service response: a card type code plus a surcharge amount
 * and percentage, both kept as text; LoginModelDAO holds a list of these.
 */
package my.com.elnefen.SSMobileMPOSCore.service.dao;

import annotation.ResponseField;

public class SurchargeDAO {

    @ResponseField
    private int cardType;
    @ResponseField
    private String surchargeAmount;
    @ResponseField
    private String surchargePercentage;

    public SurchargeDAO() {
        resetCardType();
    }

    /**
     * Final because the constructor calls it, so no subclass override can run before the subclass
     * is built; 0 is also the value an int field has by default.
     */
    public final void resetCardType() {
        cardType = 0;
    }

    public int getCardType() {
        return cardType;
    }

    public String getSurchargeAmount() {
        return surchargeAmount;
    }

    public String getSurchargePercentage() {
        return surchargePercentage;
    }

    public void setCardType(int cardType) {
        this.cardType = cardType;
    }

    public void setSurchargeAmount(String surchargeAmount) {
        this.surchargeAmount = surchargeAmount;
    }

    public void setSurchargePercentage(String surchargePercentage) {
        this.surchargePercentage = surchargePercentage;
    }
}
