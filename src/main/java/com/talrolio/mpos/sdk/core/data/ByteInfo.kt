package com.talrolio.mpos.sdk.core.data

/**
 * One byte of an EMV bit field. Bits are numbered as in the EMV books: FIRST is b1, the least
 * significant bit, EIGHTH is b8.
 */
data class ByteInfo(var value: Byte) {

    fun getBitValue(index: BitIndex): Boolean = (value.toInt() shr index.ordinal) and 1 == 1

    fun setBitValue(index: BitIndex, bit: Boolean) {
        val mask = 1 shl index.ordinal
        value = (if (bit) value.toInt() or mask else value.toInt() and mask.inv()).toByte()
    }

    enum class BitIndex { FIRST, SECOND, THIRD, FOURTH, FIFTH, SIXTH, SEVENTH, EIGHTH }
}
