package com.talrolio.mpos.sdk.core.debug

import com.talrolio.mpos.sdk.core.emv.EmvData

/**
 * Keeps debug values of a transaction as text under a key.
 */
interface DebugDataStorage {
    fun clear()

    fun get(key: String): String

    fun put(key: String, data: EmvData)

    fun put(key: String, data: ByteArray?)

    fun put(key: String, data: Boolean)
}
