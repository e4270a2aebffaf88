/*
 * Holds an optional list of DirectoryEntry items, and clear clears each one, then drops the list.
 */
package com.talrolio.mpos.sdk.card.apdu.emv

import com.talrolio.mpos.sdk.core.emv.Clearable

data class FciIssuerDataPpse(
    var directoryEntries: List<DirectoryEntry>?
) : Clearable {
    private constructor() : this(null)

    override fun clear() {
        directoryEntries?.forEach { it.clear() }
        // Once null, a second clear skips the loop.
        directoryEntries = null
    }
}
