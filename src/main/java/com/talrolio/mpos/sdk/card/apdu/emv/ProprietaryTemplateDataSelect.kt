/*
 * Holds six optional parts: a CardApplication, four TLVs and a FciIssuerDataSelect. Clear passes
 * on to whichever parts are present, and toString renders through toJSONString.
 */
package com.talrolio.mpos.sdk.card.apdu.emv

import com.talrolio.mpos.sdk.core.emv.Clearable
import com.talrolio.mpos.sdk.core.emv.tlv.Tlv
import com.talrolio.mpos.sdk.core.extensions.toJSONString

data class ProprietaryTemplateDataSelect(
    var cardApplication: CardApplication?,
    var applicationLabel: Tlv?,
    var processingOptions: Tlv?,
    var languagePreference: Tlv?,
    var issuerCodeTableIndex: Tlv?,
    var fciIssuerDataSelect: FciIssuerDataSelect?
) : Clearable {
    /**
     * The no-argument form starts every part as null.
     */
    private constructor() : this(null, null, null, null, null, null)

    override fun clear() {
        cardApplication?.clear()
        applicationLabel?.clear()
        processingOptions?.clear()
        languagePreference?.clear()
        issuerCodeTableIndex?.clear()
        // The fields stay set after clearing, so a later clear reaches the same objects again.
        fciIssuerDataSelect?.clear()
    }

    override fun toString(): String = toJSONString(this)
}
