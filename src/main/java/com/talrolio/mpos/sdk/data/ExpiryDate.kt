/*
 * Decodes a two- or three-byte expiry field into a Date that is built on first read and cached.
 * Each byte is read as its hex digits: a year after 2000, a month, then an optional day. Any other
 * length gives a null date. clear wipes the cached Date and the bytes, and toByteArray returns a
 * copy, or an empty array when there are no bytes.
 */
package com.talrolio.mpos.sdk.data

import com.talrolio.mpos.sdk.core.emv.ClearableEmvData
import com.talrolio.mpos.sdk.core.extensions.hexToByteArray
import com.talrolio.mpos.sdk.core.extensions.toHexString
import com.talrolio.mpos.sdk.core.extensions.unsafeLazy
import com.talrolio.mpos.sdk.core.extensions.tlv.clear
import java.util.Calendar
import java.util.Date

class ExpiryDate(internal val data: ByteArray?) : ClearableEmvData {
    /**
     * Year 25 and month 12 format to "2512" and become bytes 0x25 0x12, which read back as 2025
     * and Calendar month 11.
     */
    constructor(year: Int, month: Int) : this(String.format("%02d%02d", year, month).hexToByteArray())

    val date: Date?
        get() = lazyDate.value

    private val lazyDate = unsafeLazy {
        val size = data?.size

        when (size) {
            // With three bytes the third byte is the day, so 0x31 reads as day 31.
            fullLength -> createCalendar().apply {
                set(Calendar.DAY_OF_MONTH, data!![dayIndex].toHexString().toInt())
            }
            // With two bytes the date is the last day of the month. Day 1 is set first so that a
            // current day of 31 can't roll February into March before the maximum is taken.
            shortLength -> createCalendar().apply {
                set(Calendar.DAY_OF_MONTH, 1)
                set(Calendar.DAY_OF_MONTH, getActualMaximum(Calendar.DAY_OF_MONTH))
            }
            else -> null
        }?.time
    }

    internal val fullLength: Int = 3
    internal val shortLength: Int = 2

    private val yearIndex = 0
    private val monthIndex = 1
    internal val dayIndex = 2

    private val yearBase = 2000
    private val monthOffset = 1

    internal fun createCalendar(): Calendar = Calendar.getInstance().apply {
        set(Calendar.YEAR, data!![yearIndex].toHexString().toInt() + yearBase)
        set(Calendar.MONTH, data[monthIndex].toHexString().toInt() - monthOffset)
    }

    override fun clear() {
        // This changes the cached Date itself, so anyone already holding it also sees epoch zero.
        date?.time = 0L
        data?.clear()
    }

    override fun toByteArray(): ByteArray {
        return data?.copyOf(data.size) ?: byteArrayOf()
    }
}
