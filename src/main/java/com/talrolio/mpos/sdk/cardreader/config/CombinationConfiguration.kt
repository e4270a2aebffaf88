/*
 * Holds per-application contactless kernel settings. The flags are stored directly, while the
 * entry-point values are read through from an optional nested EntryPointConfigurationData. Each
 * read-through property returns null when that block is absent.
 */
package com.talrolio.mpos.sdk.cardreader.config

import com.talrolio.mpos.sdk.core.data.Amount
import com.talrolio.mpos.sdk.core.extensions.toJSONString

/**
 * kernelId is the only var, and data class equals and hashCode include it, so changing it after
 * storing the instance in a hash-based collection breaks lookup. ByteArray entries in
 * dataContainerReadList compare by reference in equals.
 */
data class CombinationConfiguration(
    val applicationIdentifier: String,
    var kernelId: String,
    val entryPointConfigurationData: EntryPointConfigurationData?,

    val deferredAuthorizationSupported: Boolean,
    val dataStorageSupported: Boolean,
    val extendedLoggingSupported: Boolean,
    val tearingRecoverySupported: Boolean,
    val dataContainerReadList: List<ByteArray>?
) {
    val statusCheckSupported: Boolean?
        get() = entryPointConfigurationData?.statusCheckSupported

    val zeroAmountAllowed: Boolean?
        get() = entryPointConfigurationData?.zeroAmountAllowed

    val zeroAmountAllowedForOfflineAllowed: Boolean?
        get() = entryPointConfigurationData?.zeroAmountAllowedForOfflineAllowed

    val readerContactlessTransactionLimit: Amount?
        get() = entryPointConfigurationData?.readerContactlessTransactionLimit

    val readerContactlessFloorLimit: Amount?
        get() = entryPointConfigurationData?.readerContactlessFloorLimit

    val readerCvmRequiredLimit: Amount?
        get() = entryPointConfigurationData?.readerCvmRequiredLimit

    val terminalFloorLimit: Amount?
        get() = entryPointConfigurationData?.terminalFloorLimit

    val terminalTransactionQualifiers: TerminalTransactionQualifiers?
        get() = entryPointConfigurationData?.terminalTransactionQualifiers

    val extendedSelectionSupportFlag: Boolean?
        get() = entryPointConfigurationData?.extendedSelectionSupportFlag

    /**
     * Renders JSON through the shared extension instead of the data class default format.
     */
    override fun toString(): String = toJSONString(this)
}
