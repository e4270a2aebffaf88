package com.talrolio.mpos.sdk.transaction.processing.record

import com.talrolio.mpos.sdk.core.emv.Clearable

/**
 * A card command sent during processing (identified by its command id) and the card's response.
 */
class ProcessingRecord(val request: Request, var response: ByteArray?) : Clearable {
    data class Request(val cid: String, val data: ByteArray)

    override fun clear() {
        request.data.fill(0)
        response?.fill(0)
        response = null
    }
}

/**
 * The records kept for a transaction, in the order they were added.
 */
class ProcessingRecordStore(records: List<ProcessingRecord>?) : Clearable {
    val records: MutableList<ProcessingRecord> = records.orEmpty().toMutableList()

    operator fun get(cid: String): ProcessingRecord? = records.firstOrNull { it.request.cid == cid }

    fun add(record: ProcessingRecord) {
        records.add(record)
    }

    fun forEach(action: (ProcessingRecord) -> Unit) = records.forEach(action)

    override fun clear() {
        records.forEach { it.clear() }
        records.clear()
    }
}
