package com.talrolio.mpos.sdk.data

import com.talrolio.mpos.sdk.core.emv.tlv.Tlv
import com.talrolio.mpos.sdk.transaction.processing.record.ProcessingRecordStore

/**
 * Read access to a kept transaction state, and the operations of tearing recovery on it.
 */
interface TransactionStateView {
    val sequence: Int
    val records: ProcessingRecordStore
    val tlv: Tlv?
    val isBlank: Boolean

    fun clear()

    fun readRecords(b: TransactionData)

    fun readRecords(records: ProcessingRecordStore)

    fun matches(matchingData: TearingRecoveryMatchingData): Boolean
}
