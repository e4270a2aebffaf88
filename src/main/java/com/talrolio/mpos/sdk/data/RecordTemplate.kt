/*
 * Holds a hex-decoded record whose bytes before the first 0x0d form content, and whose bytes after
 * it give a year and month for an ExpiryDate. Both views are computed lazily on first access. With
 * no delimiter, content is empty and parts is null.
 */
package com.talrolio.mpos.sdk.data

import com.talrolio.mpos.sdk.core.emv.Clearable
import com.talrolio.mpos.sdk.core.extensions.hexToByteArray
import com.talrolio.mpos.sdk.core.extensions.secNumToInt
import com.talrolio.mpos.sdk.core.extensions.toJSONString
import com.talrolio.mpos.sdk.core.extensions.unsafeLazy
import com.talrolio.mpos.sdk.core.extensions.tlv.clear

class RecordTemplate(bs: String?) : Clearable {
    internal val bytes: ByteArray = bs?.hexToByteArray() ?: byteArrayOf()

    private val contentLazy: Lazy<ByteArray> = unsafeLazy {
        val index = bytes.indexOf(delimiter)
        index
            .takeIf { it >= 0 }
            ?.let { bytes.copyOfRange(0, it) }
            ?: byteArrayOf()
    }

    val content: ByteArray
        get() = contentLazy.value

    val parts = unsafeLazy {
        // an expiry date follows the delimiter
        val i = bytes.indexOf(delimiter) + 1
        // With no delimiter indexOf returns -1, so i is 0 and takeIf yields null.
        i
            .takeIf { it > 0 }
            ?.let { ePosition ->
                val secondLength = 3
                val firstLength = 2

                ExpiryDate(
                    bytes.secNumToInt(ePosition, ePosition + 1),
                    bytes.secNumToInt(ePosition + firstLength, ePosition + secondLength)
                )
            }
    }

    internal val delimiter = 0x0d.toByte()

    override fun clear() {
        // content is a separate array from copyOfRange, so it is cleared apart from bytes, and
        // reading it here builds it first if needed.
        content.clear()
        bytes.clear()
    }

    override fun toString() = toJSONString(this)
}
