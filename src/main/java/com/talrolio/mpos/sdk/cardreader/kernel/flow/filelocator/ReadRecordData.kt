package com.talrolio.mpos.sdk.cardreader.kernel.flow.filelocator

import com.talrolio.mpos.sdk.cardreader.kernel.flow.afl.check.RecordParser
import com.talrolio.mpos.sdk.core.emv.tlv.Tlv

/**
 * Stores parsed AFL data and the GPO response TLVs.
 */
data class ReadRecordData (
    @JvmField var aflTlv: Tlv? = null,
    @JvmField var readRecordParameters: List<ReadRecordParameter> = listOf(),
    @JvmField val parser: RecordParser = RecordParser(),
    @JvmField val gpoTlvs: List<Tlv> = listOf()
)
