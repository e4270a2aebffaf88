/*
 * Keeps debug values as strings in a map, with EMV data and bytes as hex and booleans as text; a
 * later put under the same key replaces the earlier value.
 */
package com.talrolio.mpos.sdk.core.debug

import com.talrolio.mpos.sdk.core.emv.EmvData
import com.talrolio.mpos.sdk.core.extensions.toHexString

class DefaultDebugDataStorage(
    private val storage: MutableMap<String, String> = mutableMapOf()
) : DebugDataStorage {
    override fun clear() = storage.clear()

    /**
     * A missing key and a stored null array both read back as an empty string.
     */
    override fun get(key: String): String = storage[key].orEmpty()

    override fun put(key: String, data: EmvData) {
        storage[key] = data.toHexString()
    }

    override fun put(key: String, data: ByteArray?) {
        storage[key] = data?.toHexString().orEmpty()
    }

    override fun put(key: String, data: Boolean) {
        storage[key] = data.toString()
    }
}
