/*
 * Gathers the card's ODA tags, the processing data and the terminal CA key, and builds three
 * lazily created verifier inputs from them. caKeyConfig pairs the CA key with the issuer
 * certificate. issuerKeyConfig pairs issuerPublicKey with the ICC certificate. iccDataConfig pairs
 * iccPublicKey with the signed dynamic data. Each is built on the first read of its value, so the
 * matching lateinit key must be assigned before then.
 */
package com.talrolio.mpos.sdk.cardreader.kernel.flow.oda

import com.talrolio.mpos.sdk.cardreader.kernel.flow.verification.TagMatcher
import com.talrolio.mpos.sdk.cardreader.kernel.flow.sda2.SignedDataContext
import com.talrolio.mpos.sdk.cardreader.kernel.flow.sda.verify.SdaVerifier
import com.talrolio.mpos.sdk.core.emv.tlv.Tag
import com.talrolio.mpos.sdk.core.emv.tlv.Tlv
import com.talrolio.mpos.sdk.core.extensions.hexToByteArray
import com.talrolio.mpos.sdk.core.extensions.unsafeLazy
import com.talrolio.mpos.sdk.data.external.TerminalCAPublicKey
import com.talrolio.mpos.sdk.transaction.processing.ProcessingData

/**
 * The builder passes a missing card tag as a Tlv that carries only its tag, never as null;
 * caPublicKey is null when no terminal key was found.
 */
data class OfflineDataAuthenticationData(
        val processingData: ProcessingData,
        @JvmField val issuerPKCertificate: Tlv,
        @JvmField val issuerPKExponent: Tlv,
        val issuerPKReminder: Tlv,
        @JvmField val iccPKCertificate: Tlv,
        @JvmField val iccPKExponent: Tlv,
        @JvmField val caPkIndex: Tlv,
        @JvmField val rid: String,
        @JvmField val caPublicKey: TerminalCAPublicKey?
) {
        /**
         * Must be assigned before issuerKeyConfig.value is first read, or that read throws
         * UninitializedPropertyAccessException; assigning it after the verifier exists does not
         * change the verifier.
         */
        lateinit var issuerPublicKey: ByteArray
        /**
         * The same rule holds for iccDataConfig, which takes its modulus from this field on first
         * access.
         */
        lateinit var iccPublicKey: ByteArray

        @JvmField var placeholder: ByteArray = byteArrayOf()

        /**
         * The PAN is read from processingData once and shared by both key configs.
         */
        private val cachedBytes = unsafeLazy { processingData.pan() }

        fun getCachedBytes(): ByteArray {
                return cachedBytes.value
        }

        /**
         * With no CA key, key is an empty array and the recovery exponent Tlv gets a null
         * exponent, so building this config does not throw.
         */
        val caKeyConfig: Lazy<SdaVerifier> = unsafeLazy {
                SdaVerifier(
                        OdaKeyRetrievalConfig(
                                key = caPublicKey?.publicKeyModulus?.hexToByteArray() ?: byteArrayOf(),
                                certificate = issuerPKCertificate,
                                exponentUsedInDataRecovering = Tlv("", caPublicKey?.exponentInHex),
                                exponentUsedInHash = issuerPKExponent,
                                reminder = issuerPKReminder,
                                panTrack2 = getCachedBytes(),
                                panLength = 4,
                                validator = TagMatcher(
                                        2
                                )
                        )
                )
        }

        /**
         * The remainder is looked up in processingData rather than taken from a constructor field,
         * and falls back to a tag-only Tlv when the card did not send it.
         */
        val issuerKeyConfig: Lazy<SdaVerifier> = unsafeLazy {
                SdaVerifier(
                        OdaKeyRetrievalConfig(
                                key = issuerPublicKey,
                                certificate = iccPKCertificate,
                                exponentUsedInDataRecovering = issuerPKExponent,
                                exponentUsedInHash = iccPKExponent,
                                reminder = processingData.getTlv(Tag.INTEGRATED_CIRCUIT_CARD_ICC_PUBLIC_KEY_REMAINDER.tag)
                                        ?: Tlv(Tag.INTEGRATED_CIRCUIT_CARD_ICC_PUBLIC_KEY_REMAINDER.tag),
                                panTrack2 = getCachedBytes(),
                                panLength = 10,
                                validator = TagMatcher(
                                        4
                                )
                        )
                )
        }

        /**
         * Combines the ICC key with the signed dynamic application data, the cryptogram
         * information data, the unpredictable number, the signed command data and the response
         * TLVs; enforceChecks follows whether CDA was requested.
         */
        val iccDataConfig: Lazy<SignedDataContext> = unsafeLazy {
                SignedDataContext(
                        certificateTlv = processingData.getTlv(Tag.SIGNED_DYNAMIC_APPLICATION_DATA.tag)
                                ?: Tlv(Tag.SIGNED_DYNAMIC_APPLICATION_DATA.tag),
                        exponentTlv = iccPKExponent,
                        hashTlv = processingData.getTlv(Tag.CRYPTOGRAM_INFORMATION_DATA.tag)
                                ?: Tlv(Tag.CRYPTOGRAM_INFORMATION_DATA.tag),
                        modulus = iccPublicKey,
                        staticData = processingData.unpredictableNumber,
                        processor = TagMatcher(5),
                        concatenatedInput = processingData.signedCommandData,
                        tlvList = processingData.processedCommand?.response?.tlvs ?: emptyList(),
                        enforceChecks = processingData.cdaRequested
                )
        }
}
