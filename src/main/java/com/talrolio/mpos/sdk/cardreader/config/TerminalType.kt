package com.talrolio.mpos.sdk.cardreader.config

/**
 * Terminal Type (tag 9F35) values: operational control (financial institution, merchant,
 * cardholder) and attended/unattended, online/offline capability.
 */
enum class TerminalType(val value: String) {
    FINANCIAL_ATTENDED_ONLINE_ONLY("11"),
    FINANCIAL_ATTENDED_OFFLINE_WITH_ONLINE("12"),
    FINANCIAL_ATTENDED_OFFLINE_ONLY("13"),
    FINANCIAL_UNATTENDED_ONLINE_ONLY("14"),
    FINANCIAL_UNATTENDED_OFFLINE_WITH_ONLINE("15"),
    FINANCIAL_UNATTENDED_OFFLINE_ONLY("16"),
    MERCHANT_ATTENDED_ONLINE_ONLY("21"),
    MERCHANT_ATTENDED_OFFLINE_WITH_ONLINE("22"),
    MERCHANT_ATTENDED_OFFLINE_ONLY("23"),
    MERCHANT_UNATTENDED_ONLINE_ONLY("24"),
    MERCHANT_UNATTENDED_OFFLINE_WITH_ONLINE("25"),
    MERCHANT_UNATTENDED_OFFLINE_ONLY("26"),
    CARDHOLDER_UNATTENDED_ONLINE_ONLY("34"),
    CARDHOLDER_UNATTENDED_OFFLINE_WITH_ONLINE("35"),
    CARDHOLDER_UNATTENDED_OFFLINE_ONLY("36");

    /** A terminal with no online capability. */
    val isOfflineOnly: Boolean
        get() = name.endsWith("OFFLINE_ONLY")

    companion object {
        /** The type of a 9F35 value given as hex text; throws for a value outside the table. */
        fun getEnumByValue(value: String): TerminalType =
            values().firstOrNull { it.value == value }
                ?: throw IllegalArgumentException("Unknown terminal type $value")
    }
}
