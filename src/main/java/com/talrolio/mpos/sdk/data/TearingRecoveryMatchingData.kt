/*
 * Carries the candidate AID, card feature descriptor and card version number that
 * TransactionStateHolder.matches checks against its held state. Equality is by value over these
 * three fields.
 */
package com.talrolio.mpos.sdk.data

import com.talrolio.mpos.sdk.cardreader.kernel.flow.cardinfo.model.CardIdInfo
import com.talrolio.mpos.sdk.core.emv.tlv.Tlv

class TearingRecoveryMatchingData(
    internal val candidateAid: String?,
    internal val cardFeatureDescriptor: CardIdInfo?,
    internal val cardVersionNumber: Tlv?
) {

    /**
     * Each field compares with its own equals, and two nulls count as equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is TearingRecoveryMatchingData) return false

        if (candidateAid != other.candidateAid) return false
        if (cardFeatureDescriptor != other.cardFeatureDescriptor) return false
        if (cardVersionNumber != other.cardVersionNumber) return false

        return true
    }

    override fun hashCode(): Int {
        // A null field hashes as 0 and each step multiplies by 31, which matches equals so that
        // equal instances hash alike.
        var result = candidateAid?.hashCode() ?: 0
        result = 31 * result + (cardFeatureDescriptor?.hashCode() ?: 0)
        result = 31 * result + (cardVersionNumber?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "TearingRecoveryLogMatchingData(" +
            "candidateAid=$candidateAid, " +
            "cardFeatureDescriptor=$cardFeatureDescriptor, " +
            "cardVersionNumber=$cardVersionNumber)"
    }
}
