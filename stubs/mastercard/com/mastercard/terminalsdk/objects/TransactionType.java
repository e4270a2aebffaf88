// Stand-in for the Mastercard terminal SDK (com.mastercard.terminalsdk), which no registry serves:
// only the members the app calls, doing the real work.
package com.mastercard.terminalsdk.objects;

/** Transaction types with their EMV 9C codes as text. */
public enum TransactionType {
    TRANSACTION_TYPE_PURCHASE("00"),
    TRANSACTION_TYPE_CASH("01"),
    TRANSACTION_TYPE_PURCHASE_WITH_CASHBACK("09"),
    TRANSACTION_TYPE_REFUND("20");

    private final String code;

    TransactionType(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
