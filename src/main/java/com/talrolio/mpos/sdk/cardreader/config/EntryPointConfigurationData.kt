/*
 * Holds the optional entry-point limits and flags for one combination. Every field is nullable, so
 * an unset value stays distinct from false or zero.
 */
package com.talrolio.mpos.sdk.cardreader.config

import com.talrolio.mpos.sdk.core.data.Amount
import com.talrolio.mpos.sdk.core.extensions.toJSONString

data class EntryPointConfigurationData(
    val statusCheckSupported: Boolean?,
    val zeroAmountAllowed: Boolean?,
    val zeroAmountAllowedForOfflineAllowed: Boolean?,
    val readerContactlessTransactionLimit: Amount?,
    val readerContactlessFloorLimit: Amount?,
    val readerCvmRequiredLimit: Amount?,
    val terminalFloorLimit: Amount?,
    val terminalTransactionQualifiers: TerminalTransactionQualifiers?,
    val extendedSelectionSupportFlag: Boolean?
) {
    /**
     * Overrides the generated toString so logs show JSON.
     */
    override fun toString(): String = toJSONString(this)
}
