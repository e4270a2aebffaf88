package com.talrolio.mpos.sdk.data.external

import com.talrolio.mpos.sdk.cardreader.config.TerminalTransactionQualifiers

/**
 * Entry point pre-processing indicators (EMV Book B 3.1.1) the caller already worked out for the
 * candidate it hands over.
 */
class PreProcessingIndicatorData(var terminalTransactionQualifiers: TerminalTransactionQualifiers?) {
    var readerContactlessFloorLimitExceeded: Boolean = false
    var readerCvmRequiredLimitExceeded: Boolean = false
    var contactlessApplicationNotAllowed: Boolean = false
}
