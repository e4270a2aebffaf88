/*
 * Pairs one read-record parameter with the APDU responses read for it, and iterates over those
 * responses. Equality, hash and text use only the parameter, so two locators with equal parameters
 * are equal whatever records they hold.
 */
package com.talrolio.mpos.sdk.cardreader.kernel.flow.filelocator

import com.talrolio.mpos.sdk.card.apdu.response.ApduResponse
import com.talrolio.mpos.sdk.core.emv.Clearable

class ApplicationFileLocator(val readRecordParameter: ReadRecordParameter) :
    Clearable, Iterable<ApduResponse> {

    val records: MutableList<ApduResponse> = mutableListOf()

    override fun clear() {
        records.forEach(ApduResponse::clear)
        records.clear()
    }

    override fun equals(other: Any?): Boolean {
        return if (this === other) true
        else other is ApplicationFileLocator &&
                readRecordParameter == other.readRecordParameter
    }

    override fun hashCode(): Int {
        return readRecordParameter.hashCode()
    }

    /**
     * Returns the live list's iterator, not a copy.
     */
    override fun iterator(): Iterator<ApduResponse> {
        return records.iterator()
    }

    override fun toString(): String {
        return "ApplicationFileLocator(readRecordParameter=$readRecordParameter)"
    }

}
