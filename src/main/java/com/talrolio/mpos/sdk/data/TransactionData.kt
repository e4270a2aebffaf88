package com.talrolio.mpos.sdk.data

import com.talrolio.mpos.sdk.core.emv.tlv.Tlv
import com.talrolio.mpos.sdk.transaction.processing.record.ProcessingRecordStore

/**
 * The state a kernel keeps of one card session for tearing recovery: the records exchanged, the
 * candidate AID, and the two records (card feature descriptor, card version number) it is matched on.
 */
data class TransactionData(
    var records: ProcessingRecordStore,
    var sequence: Int,
    var tlv: Tlv?,
    var candidateAid: String?,
    val firstRecord: Tlv,
    val secondRecord: Tlv
) {
    class TransactionDataBuilder(private val records: ProcessingRecordStore, private val sequence: Int) {
        var tlv: Tlv? = null
        var candidateAid: String? = null
        var firstRecord: Tlv = Tlv("")
        var secondRecord: Tlv = Tlv("")

        constructor(data: TransactionData) : this(data.records, data.sequence) {
            tlv = data.tlv
            candidateAid = data.candidateAid
            firstRecord = data.firstRecord
            secondRecord = data.secondRecord
        }

        fun build(): TransactionData = TransactionData(records, sequence, tlv, candidateAid, firstRecord, secondRecord)
    }
}
