/*
 * Builds OfflineDataAuthenticationData for a transaction step. It reads the ODA tags from the
 * processing TLV list and looks up the terminal CA public key by the shortened AID and the card's
 * CA key index.
 */
package com.talrolio.mpos.sdk.cardreader.kernel.flow.oda

import com.talrolio.mpos.sdk.core.emv.tlv.Tag
import com.talrolio.mpos.sdk.core.emv.tlv.Tlv
import com.talrolio.mpos.sdk.core.extensions.toHexString
import com.talrolio.mpos.sdk.transaction.flow.RequestFactory
import com.talrolio.mpos.sdk.transaction.flow.TransactionStep

class OfflineDataAuthenticationDataBuilder : RequestFactory<OfflineDataAuthenticationData> {
    private var aidOffset: Int = 0
    private val aidMaxLength: Int = 10

    /**
     * A missing tag becomes a tag-only Tlv, so absent card data does not stop construction, though
     * caPublicKey may still be null.
     */
    override fun create(step: TransactionStep<*>): OfflineDataAuthenticationData {
        val processingData = step.processing

        // Keeps the first ten characters of the AID, so "A0000000031010" gives "A000000003"; a
        // shorter AID is kept whole, and with no selected application the result is an empty
        // string.
        val aid = processingData.selectedApplication?.let {
            it.aid.substring(aidOffset, Integer.min(it.aid.length, aidMaxLength))
        } ?: ""

        // The CA index content is hex-encoded for the lookup, and null content becomes an empty
        // string.
        return processingData.tlvs.findByTag(Tag.CERTIFICATION_AUTHORITY_PUBLIC_KEY_INDEX_CARD).let { caPkIndex ->
            OfflineDataAuthenticationData(
                    processingData = step.processing,
                    issuerPKCertificate = processingData.tlvs.findByTag(Tag.ISSUER_PUBLIC_KEY_CERTIFICATE),
                    issuerPKExponent = processingData.tlvs.findByTag(Tag.ISSUER_PUBLIC_KEY_EXPONENT),
                    issuerPKReminder = processingData.tlvs.findByTag(Tag.ISSUER_PUBLIC_KEY_REMAINDER),
                    iccPKCertificate = processingData.tlvs.findByTag(Tag.INTEGRATED_CIRCUIT_CARD_ICC_PUBLIC_KEY_CERTIFICATE),
                    iccPKExponent = processingData.tlvs.findByTag(Tag.INTEGRATED_CIRCUIT_CARD_ICC_PUBLIC_KEY_EXPONENT),
                    caPkIndex = caPkIndex,
                    rid = aid,
                    caPublicKey = step.findCaPublicKey(aid, caPkIndex.content?.toHexString() ?: "")
            )
        }
    }

    /**
     * Returns the first TLV with a matching tag, so when tags repeat only the earliest is used.
     */
    private fun List<Tlv>.findByTag(tag: Tag) = find { it.tag == tag.tag }
            ?: Tlv(tag.tag)

}
