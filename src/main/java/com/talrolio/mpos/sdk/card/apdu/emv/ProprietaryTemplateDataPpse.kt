/*
 * Wraps an optional FciIssuerDataPpse, and clear passes on to it, then sets the field to null.
 */
package com.talrolio.mpos.sdk.card.apdu.emv

import com.talrolio.mpos.sdk.core.emv.Clearable

data class ProprietaryTemplateDataPpse(
    var fciIssuerData: FciIssuerDataPpse?
) : Clearable {
    private constructor() : this(null)

    override fun clear() {
        fciIssuerData?.clear()
        fciIssuerData = null
    }
}
