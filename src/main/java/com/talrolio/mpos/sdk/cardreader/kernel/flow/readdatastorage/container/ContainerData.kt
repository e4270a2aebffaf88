/*
 * Splits a raw byte array into an 8-byte header and a run of 10-byte ContainerRecord entries, each
 * built only when first read. The header and records are cut from rawData through the injected
 * extractor, and recordBytes is taken from the parsed records. clear() wipes rawData and auxData,
 * then reads header, records and recordBytes so that their derived arrays are wiped too.
 */
package com.talrolio.mpos.sdk.cardreader.kernel.flow.readdatastorage.container

import com.talrolio.mpos.sdk.core.data.SafeIndexBasedExtractor
import com.talrolio.mpos.sdk.core.emv.ClearableEmvData
import com.talrolio.mpos.sdk.core.extensions.tlv.clear
import com.talrolio.mpos.sdk.core.extensions.unsafeLazy

class ContainerData : ClearableEmvData {
    private val headerLength = 8
    private val recordLength = 10

    val header by unsafeLazy {
        if (rawData.isNotEmpty()) {
            extractor.extractDataSafely(rawData, 0, headerLength)
        } else {
            ByteArray(0)
        }
    }

    // The data following the header is split into fixed-length records.
    val records: List<ContainerRecord> by unsafeLazy {
        val list = mutableListOf<ContainerRecord>()
        if (rawData.isNotEmpty()) {
            val recordsRaw = extractor.extractDataSafely(
                rawData,
                headerLength,
                rawData.size
            )
            // Steps through whole records only. For example, 25 remaining bytes give starts 0 and
            // 10, so 2 records, and the last 5 bytes are dropped. Fewer than 10 bytes give an
            // empty range and no records.
            for (start in 0..(recordsRaw.size - recordLength) step recordLength) {
                val end = start + recordLength
                val bytes = recordsRaw.copyOfRange(start, end)
                list.add(ContainerRecord(bytes))
            }
        }
        list
    }

    /**
     * Holds the first four bytes of each record, in record order.
     */
    val recordBytes by unsafeLazy { records.map { it.headerBytes } }

    private val rawData: ByteArray
    internal val auxData: ByteArray
    private val extractor: SafeIndexBasedExtractor

    constructor(rawData: ByteArray, auxData: ByteArray, extractor: SafeIndexBasedExtractor) {
        this.rawData = rawData
        this.auxData = auxData
        this.extractor = extractor
    }

    /**
     * Returns a copy, so a caller that changes or clears it leaves rawData untouched.
     */
    fun copyRawData(): ByteArray = rawData.copyOf()

    override fun toByteArray(): ByteArray {
        return rawData.copyOf()
    }

    override fun clear() {
        rawData.clear()
        auxData.clear()
        header.clear()
        records.forEach { it.clear() }
        recordBytes.forEach { it.clear() }
    }
}
