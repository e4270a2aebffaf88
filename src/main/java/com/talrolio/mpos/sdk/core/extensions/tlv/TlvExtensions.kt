package com.talrolio.mpos.sdk.core.extensions.tlv

import com.talrolio.mpos.sdk.core.emv.tlv.Tlv
import com.talrolio.mpos.sdk.core.extensions.toHexString

/** Wipes the bytes in place. */
fun ByteArray.clear() {
    fill(0)
}

/**
 * Parses the bytes as a sequence of BER-TLV data objects (one level; the value of a constructed
 * object is kept as its bytes). Padding bytes 00 and FF between objects are skipped. Throws
 * IllegalArgumentException when a tag or a length runs past the end of the data.
 */
fun ByteArray.split(): List<Tlv> {
    val tlvs = mutableListOf<Tlv>()
    var index = 0
    while (index < size) {
        val first = this[index].toInt() and 0xFF
        if (first == 0x00 || first == 0xFF) {
            index++
            continue
        }
        val tagStart = index
        index++
        if (first and 0x1F == 0x1F) {
            while (true) {
                require(index < size) { "Truncated tag" }
                val next = this[index++].toInt() and 0xFF
                if (next and 0x80 == 0) break
            }
        }
        val tag = copyOfRange(tagStart, index).toHexString()
        require(index < size) { "Missing length for tag $tag" }
        var length = this[index++].toInt() and 0xFF
        if (length and 0x80 != 0) {
            val count = length and 0x7F
            require(count in 1..3 && index + count <= size) { "Bad length for tag $tag" }
            length = 0
            repeat(count) { length = (length shl 8) or (this[index++].toInt() and 0xFF) }
        }
        require(index + length <= size) { "Value of tag $tag runs past the data" }
        tlvs.add(Tlv(tag, copyOfRange(index, index + length)))
        index += length
    }
    return tlvs
}

/** Appends byte arrays (null ones are skipped) into one array. */
class ByteArrayBuilder {
    private val bytes = java.io.ByteArrayOutputStream()

    fun append(vararg parts: ByteArray?): ByteArrayBuilder {
        parts.forEach { part -> part?.let { bytes.write(it) } }
        return this
    }

    /** Appends the encoded form of each TLV. */
    fun append(tlvs: List<Tlv>): ByteArrayBuilder {
        tlvs.forEach { bytes.write(it.toByteArray()) }
        return this
    }

    fun build(): ByteArray = bytes.toByteArray()
}
