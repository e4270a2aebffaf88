/*
 * Groups one entry's name, kernel and selection TLVs with its CardApplication, and clear passes on
 * to each of them.
 */
package com.talrolio.mpos.sdk.card.apdu.emv

import com.talrolio.mpos.sdk.core.emv.Clearable
import com.talrolio.mpos.sdk.core.emv.tlv.Tlv

data class DirectoryEntry(
    @JvmField val adfName: Tlv,
    @JvmField val cardApplication: CardApplication,
    @JvmField val kernelIdentifier: Tlv,
    @JvmField val extendedSelection: Tlv,
    private val orderInData: Int
) : Clearable {
    /**
     * orderInData is a plain Int and is left unchanged.
     */
    override fun clear() {
        adfName.clear()
        cardApplication.clear()
        kernelIdentifier.clear()
        extendedSelection.clear()
    }
}
