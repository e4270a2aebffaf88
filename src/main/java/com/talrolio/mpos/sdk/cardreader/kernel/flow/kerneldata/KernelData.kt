/*
 * Holds card-selection results that the label checks read: optional TLVs, the parsed select
 * response and a final flag, all defaulting to null or false.
 */
package com.talrolio.mpos.sdk.cardreader.kernel.flow.kerneldata

import com.talrolio.mpos.sdk.card.apdu.emv.ProprietaryTemplateDataSelect
import com.talrolio.mpos.sdk.core.emv.tlv.Tlv
import com.talrolio.mpos.sdk.core.extensions.toJSONString

internal data class KernelData(
    val dfName: Tlv? = null,
    val response: ProprietaryTemplateDataSelect? = null,
    val applicationLabel: Tlv? = null,
    val processingOptions: Tlv? = null,
    val isFinal: Boolean = false
) {
    override fun toString(): String {
        return toJSONString(this)
    }
}
