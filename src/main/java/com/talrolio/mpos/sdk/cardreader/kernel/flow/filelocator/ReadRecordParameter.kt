package com.talrolio.mpos.sdk.cardreader.kernel.flow.filelocator

/**
 * One AFL entry as READ RECORD needs it: P2 (SFI with the record-number flag), the first and last
 * record, the SFI, and how many records from the first take part in offline data authentication.
 */
data class ReadRecordParameter(
    val referenceControl: Int,
    val firstRecord: Int,
    val lastRecord: Int,
    val sfi: Int,
    val odaRecordCount: Int
)
