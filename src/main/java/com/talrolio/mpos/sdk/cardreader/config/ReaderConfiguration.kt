package com.talrolio.mpos.sdk.cardreader.config

/**
 * The reader's whole configuration: the terminal, its IFD serial number and the combinations it
 * supports for each transaction type.
 */
data class ReaderConfiguration(
    val terminalConfiguration: TerminalConfiguration,
    val ifdSerialNumber: String,
    val transactionTypeConfiguration: List<TransactionTypeConfiguration>
)
