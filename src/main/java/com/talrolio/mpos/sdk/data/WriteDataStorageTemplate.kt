/*
 * Wraps raw bytes and parses them once, at construction, into TLVs, and keeps the ones tagged
 * DATA_STORE in a separate list. A parse that throws leaves both lists empty. valid is true only
 * for non-empty bytes that yield at least one TLV.
 */
package com.talrolio.mpos.sdk.data

import com.talrolio.mpos.sdk.core.emv.ClearableEmvData
import com.talrolio.mpos.sdk.core.emv.tlv.Tag
import com.talrolio.mpos.sdk.core.emv.tlv.Tlv
import com.talrolio.mpos.sdk.core.extensions.tlv.clear
import com.talrolio.mpos.sdk.core.extensions.tlv.split

class WriteDataStorageTemplate(private val content: ByteArray) : ClearableEmvData {
    val format = 1

    constructor() : this(byteArrayOf())

    val tlvs: List<Tlv> = content
        .runCatching { split() }
        .getOrDefault(emptyList())

    val dataStoreTlvs: List<Tlv> = tlvs
        .filter { it.tag == Tag.DATA_STORE.tag }

    /**
     * This is fixed at construction, so clear changes neither valid nor the TLV lists.
     */
    val valid: Boolean = content.isNotEmpty() && tlvs.isNotEmpty()

    override fun clear() {
        content.clear()
    }

    /**
     * @return instance content
     */
    override fun toByteArray(): ByteArray {
        // The held array itself is returned, not a copy, so writes to it change this instance.
        return content
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as WriteDataStorageTemplate

        if (!content.contentEquals(other.content)) return false
        if (valid != other.valid) return false

        return true
    }

    override fun hashCode(): Int {
        var result = content.contentHashCode()
        result = 31 * result + valid.hashCode()
        return result
    }

    override fun toString(): String {
        return "WriteDataStorageTemplate(content=${content.contentToString()})"
    }
}
