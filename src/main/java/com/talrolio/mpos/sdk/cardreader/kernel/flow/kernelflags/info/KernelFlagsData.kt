package com.talrolio.mpos.sdk.cardreader.kernel.flow.kernelflags.info

import com.talrolio.mpos.sdk.transaction.TransactionType

/**
 * What processing restrictions (EMV Book 3 10.4) look at: the card's application usage control
 * and issuer country, the terminal's country, the transaction type, and the application version
 * numbers of card and terminal.
 */
class KernelFlagsData(
    @JvmField val flagsInfo: KernelFlagsInfo,
    @JvmField val issuerCountryCode: ByteArray?,
    @JvmField val countryCode: String,
    @JvmField val transactionType: TransactionType,
    @JvmField val cardApplicationVersionNumber: String,
    @JvmField val terminalApplicationVersionNumber: String
)
