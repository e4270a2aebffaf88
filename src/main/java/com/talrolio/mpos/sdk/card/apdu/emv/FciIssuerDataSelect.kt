/*
 * Holds an identifier TLV plus a list of further TLVs, with clear passing on to every one and
 * toString going through toJSONString.
 */
package com.talrolio.mpos.sdk.card.apdu.emv

import com.talrolio.mpos.sdk.core.emv.Clearable
import com.talrolio.mpos.sdk.core.emv.tlv.Tlv
import com.talrolio.mpos.sdk.core.extensions.toJSONString

data class FciIssuerDataSelect(
    var identifier: Tlv,
    val dataElements: List<Tlv>
) : Clearable {
    override fun clear() {
        identifier.clear()
        // An empty list clears only the identifier.
        for (element in dataElements) {
            element.clear()
        }
    }

    override fun toString(): String = toJSONString(this)
}
