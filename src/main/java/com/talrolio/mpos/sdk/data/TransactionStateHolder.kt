/*
 * Holds one TransactionData snapshot behind TransactionStateView, and the getters always read
 * whichever snapshot is current. readRecords(TransactionData) swaps in a rebuilt snapshot, while
 * clear empties the current one in place. matches tests the snapshot against
 * TearingRecoveryMatchingData. readRecords(ProcessingRecordStore) copies stored responses into a
 * caller's records by request cid.
 */
package com.talrolio.mpos.sdk.data

import com.talrolio.mpos.sdk.core.emv.tlv.Tlv
import com.talrolio.mpos.sdk.data.TransactionData.TransactionDataBuilder
import com.talrolio.mpos.sdk.transaction.processing.record.ProcessingRecordStore

class TransactionStateHolder private constructor(
    private var state: TransactionData
) : TransactionStateView {

    private constructor(builder: TransactionDataBuilder) : this(builder.build())

    constructor() : this(
        TransactionDataBuilder(
            ProcessingRecordStore(null), 0
        )
    )

    override val sequence: Int
        get() = state.sequence

    override val records: ProcessingRecordStore
        get() = state.records

    override val tlv: Tlv?
        get() = state.tlv

    /**
     * The state is blank only when there are no records, no candidate AID and no content in either
     * record.
     */
    override val isBlank: Boolean
        get() = with(state) {
            records.records.isEmpty()
                    && candidateAid.isNullOrEmpty()
                    && firstRecord.content == null
                    && secondRecord.content == null
        }

    override fun clear() {
        with(state) {
            firstRecord.clear()
            secondRecord.clear()
            records.clear()
            tlv?.clear()
            candidateAid = null
            sequence = 0
        }
    }

    override fun readRecords(b: TransactionData) {
        val candidateAid = b.candidateAid

        val fr = b.firstRecord.content
        val sr = b.secondRecord.content


        // The snapshot is replaced rather than merged, so later getter calls see only the data
        // rebuilt from b.
        state = b.let {
            TransactionDataBuilder(it)
                .build()
        }
    }

    override fun matches(matchingData: TearingRecoveryMatchingData): Boolean {
        with(matchingData) {
            val aidEquals = candidateAid == this@TransactionStateHolder.state.candidateAid
            val descriptorBytes = cardFeatureDescriptor?.toByteArray()
            val firstContent = state.firstRecord.content
            val versionBytes = cardVersionNumber?.toByteArray()
            val secondBytes = state.secondRecord.toByteArray()
            // This is true only when the AIDs match and the first record holds bytes equal to the
            // descriptor's bytes; a null on either side fails.
            val cfdEquals = aidEquals
                    && state.firstRecord.content != null
                    && cardFeatureDescriptor != null
                    && state.firstRecord.content!!.contentEquals(cardFeatureDescriptor.toByteArray())
            // A missing second-record content is compared as an empty array, while a null version
            // number or null version content gives false.
            val cvnEquals = cfdEquals
                    && cardVersionNumber?.content?.contentEquals(state.secondRecord.content ?: byteArrayOf()) == true

            return cvnEquals
        }
    }

    override fun readRecords(records: ProcessingRecordStore) {
        records.forEach { record ->
            val request = record.request.cid
            val response = state.records[request]
            // A request cid absent from state sets the response to null. Found responses are
            // copied, so clearing state later won't alter them.
            record.response = response?.response?.copyOf()
        }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is TransactionStateHolder) return false

        if (state != other.state) return false

        return true
    }

    override fun hashCode(): Int {
        return state.hashCode()
    }

    override fun toString(): String {
        return state.toString()
    }
}
