package com.talrolio.mpos.sdk.cardreader.entrypoint.filter

import com.talrolio.mpos.sdk.core.extensions.hexToByteArray

/**
 * The kernel an application gets when its directory entry names none (EMV Book B, default kernel
 * by registered application provider identifier).
 */
enum class DefaultKernel(private val rid: String, @JvmField val kernelIdentifier: ByteArray) {
    MASTERCARD("A000000004", "02".hexToByteArray()),
    VISA("A000000003", "03".hexToByteArray()),
    AMERICAN_EXPRESS("A000000025", "04".hexToByteArray()),
    JCB("A000000065", "05".hexToByteArray()),
    DISCOVER("A000000152", "06".hexToByteArray()),
    UNIONPAY("A000000333", "07".hexToByteArray()),
    NONE("", byteArrayOf());

    companion object {
        /** The default kernel of the AID's RID (its first five bytes); NONE, with no identifier, for other RIDs. */
        fun fromAid(aid: String): DefaultKernel =
            values().firstOrNull { it.rid.isNotEmpty() && aid.startsWith(it.rid, ignoreCase = true) } ?: NONE
    }
}
