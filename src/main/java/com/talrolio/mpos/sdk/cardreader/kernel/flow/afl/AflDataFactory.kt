package com.talrolio.mpos.sdk.cardreader.kernel.flow.afl

import com.talrolio.mpos.sdk.cardreader.kernel.flow.filelocator.ReadRecordData
import com.talrolio.mpos.sdk.core.emv.tlv.Tag
import com.talrolio.mpos.sdk.core.emv.tlv.Tlv
import com.talrolio.mpos.sdk.transaction.flow.RequestFactory
import com.talrolio.mpos.sdk.transaction.flow.TransactionStep

/**
 * The data the AFL chain runs over, from the GET PROCESSING OPTIONS response's data objects that
 * the step running AflStep holds: its AFL and all of them (which records may not give again).
 */
class AflDataFactory : RequestFactory<ReadRecordData> {
    @Suppress("UNCHECKED_CAST")
    override fun create(step: TransactionStep<*>): ReadRecordData {
        val gpoTlvs = step.data as List<Tlv>
        return ReadRecordData(aflTlv = gpoTlvs.firstOrNull { it.tag == Tag.APPLICATION_FILE_LOCATOR_AFL.tag }, gpoTlvs = gpoTlvs)
    }
}
