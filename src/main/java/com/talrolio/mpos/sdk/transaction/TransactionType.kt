package com.talrolio.mpos.sdk.transaction

/**
 * Transaction Type (tag 9C) values the reader is configured for.
 */
enum class TransactionType(val value: String) {
    PURCHASE("00"),
    CASH("01"),
    PURCHASE_WITH_CASHBACK("09"),
    REFUND("20");

    companion object {
        /** The type of a 9C value given as hex text; throws for a value the reader doesn't know. */
        fun getEnumByValue(value: String): TransactionType =
            values().firstOrNull { it.value.equals(value, ignoreCase = true) }
                ?: throw IllegalArgumentException("Unknown transaction type $value")
    }
}
