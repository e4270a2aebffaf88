package com.talrolio.mpos.sdk.cardreader.kernel.flow.filelocator

import com.talrolio.mpos.sdk.cardreader.kernel.flow.afl.check.RecordParser
import com.talrolio.mpos.sdk.core.emv.tlv.Tlv

/**
 * Stores parsed AFL data and the GPO response TLVs.
 */
data class ReadRecordData (
    var aflTlv: Tlv? = null,
    var readRecordParameters: List<ReadRecordParameter> = listOf(),
    val parser: RecordParser = RecordParser(),
    val gpoTlvs: List<Tlv> = listOf()
)
