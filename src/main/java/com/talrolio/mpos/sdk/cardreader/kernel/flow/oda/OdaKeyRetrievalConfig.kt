package com.talrolio.mpos.sdk.cardreader.kernel.flow.oda

import com.talrolio.mpos.sdk.cardreader.kernel.flow.verification.TagMatcher
import com.talrolio.mpos.sdk.core.emv.tlv.Tlv

/**
 * this model represents the EMV tags that will be used for key retrieval of ICC or Issuer public key
 *
 * key : Public key used for recovering - CA public key modulus or Issuer public key
 * certificate : Certificate tag from which the issuer or icc public key is recovered
 * exponentUsedInDataRecovering: CA or issuer public key exponent applied when recovering the certificate data
 * exponentUsedInHash: issuer or ICC public key exponent that is part of the hash input
 * reminder: issuer or ICC public key remainder that is part of the hash input
 * panTrack2: PAN bytes that are part of the hash input
 * panLength: length of the PAN used in the check
 * validator: matcher used to check the recovered data
 */
data class OdaKeyRetrievalConfig(
    val key: ByteArray,
    val certificate: Tlv,
    val exponentUsedInDataRecovering: Tlv,
    val exponentUsedInHash: Tlv,
    val reminder: Tlv,
    val panTrack2: ByteArray,
    val panLength: Int,
    val validator: TagMatcher
)
