/*
 * Holds a five-byte EMV bit field and exposes four of its bytes by position. Its methods read or
 * change single bits in the first and second bytes.
 */
package com.talrolio.mpos.sdk.transaction.processing.verification

import com.talrolio.mpos.sdk.core.data.ByteInfo
import com.talrolio.mpos.sdk.core.emv.EmvByteInfoList

class VerificationResults : EmvByteInfoList(size = 5) {
    private var firstIndex = 0
    private val secondIndex = 1
    private val thirdIndex = 2
    private val fourthIndex = 3
    private val fifthIndex = 4

    val firstByte: ByteInfo = byteInfoList[firstIndex]

    val secondByte: ByteInfo = byteInfoList[secondIndex]

    val thirdByte: ByteInfo = byteInfoList[thirdIndex]

    private val fifthByte: ByteInfo = byteInfoList[fifthIndex]

    val fourthByte: ByteInfo = byteInfoList[fourthIndex]

    /**
     * This method can clear the bit as well as set it, unlike setThirdBit and setSixthBit, which
     * only ever set their bits to true.
     */
    fun setEighthBit(value: Boolean) {
        firstByte.setBitValue(ByteInfo.BitIndex.EIGHTH, value)
    }

    /**
     * Reads bit five of the first byte without changing it.
     */
    fun isFifthBit(): Boolean {
        return firstByte.getBitValue(ByteInfo.BitIndex.FIFTH)
    }

    fun setThirdBit() {
        firstByte.setBitValue(ByteInfo.BitIndex.THIRD, true)
    }

    fun setSixthBit() {
        firstByte.setBitValue(ByteInfo.BitIndex.SIXTH, true)
    }

    /**
     * Works on the second byte, which secondByte also exposes directly.
     */
    fun setSecondByteFifthBit(value: Boolean) {
        secondByte.setBitValue(ByteInfo.BitIndex.FIFTH, value)
    }
}
