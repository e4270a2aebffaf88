/*
 * Pairs a DF name TLV with an optional proprietary template of any Clearable type.
 */
package com.talrolio.mpos.sdk.card.apdu.emv

import com.talrolio.mpos.sdk.core.emv.Clearable
import com.talrolio.mpos.sdk.core.emv.tlv.Tlv

data class FciTemplate<out T : Clearable>(
    val dfName: Tlv,
    @JvmField val proprietaryTemplate: T?
)
