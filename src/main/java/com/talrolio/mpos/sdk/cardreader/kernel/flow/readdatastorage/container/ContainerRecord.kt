/*
 * Gives fixed-offset views of one record: bytes 0–3 as headerBytes, byte 4 as headerByte, byte 5
 * as flag, bytes 6–7 as valueBytes and byte 8 onward as tailBytes. Each array view is copied out
 * of bytes on first read, and clear() wipes both the source array and those copies.
 */
package com.talrolio.mpos.sdk.cardreader.kernel.flow.readdatastorage.container

import com.talrolio.mpos.sdk.core.emv.Clearable
import com.talrolio.mpos.sdk.core.extensions.tlv.clear
import com.talrolio.mpos.sdk.core.extensions.unsafeLazy

class ContainerRecord : Clearable {
    private val headerEnd = 4
    private val flagIndex = 5
    private val valueStart = 6
    private val valueEnd = 8

    internal val bytes: ByteArray
    val headerBytes by unsafeLazy { bytes.copyOfRange(0, headerEnd) }
    val headerByte by unsafeLazy { bytes[headerEnd] }
    val flag by unsafeLazy { bytes[flagIndex] }
    val valueBytes by unsafeLazy { bytes.copyOfRange(valueStart, valueEnd) }
    val tailBytes by unsafeLazy { bytes.copyOfRange(valueEnd, bytes.size) }

    constructor(bytes: ByteArray) {
        this.bytes = bytes
    }

    override fun clear() {
        bytes.clear()
        headerBytes.clear()
        valueBytes.clear()
        tailBytes.clear()
    }
}
