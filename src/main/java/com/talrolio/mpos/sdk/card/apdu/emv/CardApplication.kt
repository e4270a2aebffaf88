/*
 * Pairs an application's label and priority TLVs, and clear passes on to both.
 */
package com.talrolio.mpos.sdk.card.apdu.emv

import com.talrolio.mpos.sdk.core.emv.Clearable
import com.talrolio.mpos.sdk.core.emv.tlv.Tlv

data class CardApplication(
    val applicationLabel: Tlv,
    @JvmField val applicationPriority: Tlv
) : Clearable {
    override fun clear() {
        applicationLabel.clear()
        applicationPriority.clear()
    }

}
