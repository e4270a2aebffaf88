package com.talrolio.mpos.sdk.core.emv

import com.talrolio.mpos.sdk.core.data.ByteInfo

/**
 * A fixed-size EMV bit-field data element (TVR, TTQ, terminal capabilities...). Bytes missing from
 * the given list are zero; bytes beyond the size are dropped.
 */
open class EmvByteInfoList(byteInfoList: List<ByteInfo> = listOf(), size: Int) : EmvData {
    val byteInfoList: List<ByteInfo> =
        List(size) { index -> byteInfoList.getOrNull(index) ?: ByteInfo(0) }

    constructor(bytes: ByteArray?, size: Int) : this(bytes?.map { ByteInfo(it) } ?: listOf(), size)

    override fun toByteArray(): ByteArray = ByteArray(byteInfoList.size) { byteInfoList[it].value }

    override fun equals(other: Any?): Boolean =
        other is EmvByteInfoList && javaClass == other.javaClass && toByteArray().contentEquals(other.toByteArray())

    override fun hashCode(): Int = toByteArray().contentHashCode()

    override fun toString(): String = toHexString()
}
