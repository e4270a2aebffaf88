package com.talrolio.mpos.sdk.data.external.readdatarecord

import com.talrolio.mpos.sdk.core.emv.tlv.Tlv
import com.talrolio.mpos.sdk.transaction.processing.record.ProcessingRecord

/**
 * The data objects the kernel sends the card (tag and value, its processing records), with the
 * values the application gives for some of them in its answer to a data storage request.
 */
class PdolUpdate(records: List<ProcessingRecord>) {
    /** The tags of the data objects the kernel sends. */
    val tags: List<String> = records.map { it.request.cid }

    private val updates = LinkedHashMap<String, ByteArray>()

    /** Gives the data object a new value. */
    fun update(tag: String, value: ByteArray) {
        updates[tag] = value.copyOf()
    }

    /** The data objects given new values, in the order they were given. */
    fun export(): List<Tlv> = updates.map { (tag, value) -> Tlv(tag, value.copyOf()) }

    fun updatedTags(): List<String> = updates.keys.toList()
}
