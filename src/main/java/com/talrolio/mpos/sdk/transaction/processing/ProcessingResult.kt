package com.talrolio.mpos.sdk.transaction.processing

import com.talrolio.mpos.sdk.cardreader.config.TerminalTransactionQualifiers

/**
 * Entry point pre-processing indicators of one combination (EMV Book B 3.1.1): its copy of the
 * terminal transaction qualifiers and the flags the amount and configuration set.
 */
data class ProcessingResult @JvmOverloads constructor(
    var terminalTransactionQualifiers: TerminalTransactionQualifiers? = null,
    var statusCheckRequestedFlag: Boolean = false,
    var zeroAmountFlag: Boolean = false,
    var contactlessApplicationNotAllowedFlag: Boolean = false,
    var readerCVMRequiredLimitExceeded: Boolean = false,
    var readerContactlessFloorLimitExceeded: Boolean = false
)
