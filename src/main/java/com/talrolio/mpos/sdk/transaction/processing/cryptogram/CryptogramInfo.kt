/*
 * Holds a two-byte EMV bit field and exposes its first byte, in which one method switches the
 * seventh bit on.
 */
package com.talrolio.mpos.sdk.transaction.processing.cryptogram

import com.talrolio.mpos.sdk.core.data.ByteInfo
import com.talrolio.mpos.sdk.core.emv.EmvByteInfoList

class CryptogramInfo : EmvByteInfoList(size = 2) {

    val cryptogramByte: ByteInfo = byteInfoList[0]

    fun setSeventhBit() {
        cryptogramByte.setBitValue(ByteInfo.BitIndex.SEVENTH, true)
    }

}
