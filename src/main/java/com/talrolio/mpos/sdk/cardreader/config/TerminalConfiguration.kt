/*
 * Holds terminal settings as read-only values; exceptionFile defaults to an empty list, and the
 * tax, merchant category and merchant name fields default to null.
 */
package com.talrolio.mpos.sdk.cardreader.config

import com.talrolio.mpos.sdk.core.extensions.toJSONString

data class TerminalConfiguration(
    val countryCode: String,
    val capabilities: TerminalCapabilitiesQualifiers,
    val terminalType: TerminalType,
    val terminalId: String,
    val applicationVersionNumber: String,
    val exceptionFile: List<String> = listOf(),
    val valueAddedTax1: String? = null,
    val valueAddedTax2: String? = null,
    val merchantCategoryCode: String? = null,
    val merchantNameAndLocation: String? = null
) {
    /**
     * Gives the JSON form from toJSONString instead of the data class default.
     */
    override fun toString(): String {
        return toJSONString(this)
    }
}
