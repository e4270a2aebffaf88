/*
 * Tests offline data authentication recovery against certificates made within each test.
 * SdaVerifier gets a CA modulus and an issuer certificate through OdaKeyRetrievalConfig, then
 * recovers and checks the issuer key. SignedDataContext recovers signed dynamic data that is
 * assembled byte by byte here. Every test creates new RSA keys with rsa(), so a certificate can
 * only be expected to verify against the modulus of its own signer.
 */
package com.talrolio.mpos.sdk.cardreader.kernel.flow.sda2

import com.talrolio.mpos.sdk.cardreader.kernel.flow.oda.OdaKeyRetrievalConfig
import com.talrolio.mpos.sdk.cardreader.kernel.flow.sda.verify.SdaVerifier
import com.talrolio.mpos.sdk.cardreader.kernel.flow.verification.TagMatcher
import com.talrolio.mpos.sdk.core.emv.tlv.Tag
import com.talrolio.mpos.sdk.core.emv.tlv.Tlv
import com.talrolio.mpos.sdk.core.extensions.hexToByteArray
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import com.talrolio.mpos.sdk.EmvCertificates.certificate
import com.talrolio.mpos.sdk.EmvCertificates.rsa
import com.talrolio.mpos.sdk.EmvCertificates.sha1
import com.talrolio.mpos.sdk.EmvCertificates.sign
import com.talrolio.mpos.sdk.EmvCertificates.unsigned
import java.security.interfaces.RSAPublicKey

/**
 * Issuer public key recovery (SdaVerifier) and signed dynamic data recovery (SignedDataContext),
 * on certificates signed here with fresh RSA keys as EMV Book 2 lays them out.
 */
class OfflineDataAuthenticationTest {
    /**
     * This PAN's leading digits 543210 match the issuer identifiers passed to certificate() below.
     */
    private val pan = "5432101234567890".hexToByteArray()

    /**
     * The CA modulus is taken as unsigned bytes of bit length / 8, which is 128 for a 1024-bit
     * key. Exponent 3 is used both for recovery and in the hash, the remainder is empty, and
     * TagMatcher(2) pairs with the format 2 passed to certificate().
     */
    private fun verifier(ca: RSAPublicKey, certificate: ByteArray) = SdaVerifier(
        OdaKeyRetrievalConfig(
            key = unsigned(ca.modulus, ca.modulus.bitLength() / 8),
            certificate = Tlv(Tag.ISSUER_PUBLIC_KEY_CERTIFICATE.tag, certificate),
            exponentUsedInDataRecovering = Tlv("", "03"),
            exponentUsedInHash = Tlv(Tag.ISSUER_PUBLIC_KEY_EXPONENT.tag, "03"),
            reminder = Tlv(Tag.ISSUER_PUBLIC_KEY_REMAINDER.tag),
            panTrack2 = pan,
            panLength = 4,
            validator = TagMatcher(2)
        )
    )

    @Test
    fun recoversAndChecksTheIssuerPublicKey() {
        val (caPublic, caPrivate) = rsa(1024)
        // A 704-bit issuer modulus is 88 bytes, which fits wholly within a 128-byte CA block, so
        // no remainder is needed.
        val (issuerPublic, _) = rsa(704)
        val verifier = verifier(caPublic, certificate(caPrivate, 2, "543210FF", "1249", issuerPublic))
        assertTrue(verifier.hasCertificate())
        assertTrue(verifier.isValid())
        assertTrue(verifier.verifyHash(byteArrayOf()))
        assertTrue(verifier.matchesRid())
        assertTrue(verifier.isExpiryValid())
        assertTrue(verifier.isCompliant())
        // The hash input is exactly the 88-byte issuer modulus.
        assertArrayEquals(unsigned(issuerPublic.modulus, 88), verifier.buildHashInput())
        // an issuer identifier of all eight digits, with no FF padding
        assertTrue(verifier(caPublic, certificate(caPrivate, 2, "54321012", "1249", issuerPublic)).matchesRid())
    }

    @Test
    fun refusesTamperedExpiredOrForeignCertificates() {
        val (caPublic, caPrivate) = rsa(1024)
        val (issuerPublic, _) = rsa(704)
        // One byte of the signed certificate is changed after signing, so either recovery or the
        // hash check must fail.
        val tampered = certificate(caPrivate, 2, "543210FF", "1249", issuerPublic).also { it[40] = (it[40] + 1).toByte() }
        val recovered = verifier(caPublic, tampered)
        assertFalse(recovered.isValid() && recovered.verifyHash(byteArrayOf()))
        // Expiry 0120 fails isExpiryValid, where 1249 passed above.
        assertFalse(verifier(caPublic, certificate(caPrivate, 2, "543210FF", "0120", issuerPublic)).isExpiryValid())
        val (otherPublic, _) = rsa(1024)
        // A CA key other than the signer yields no valid certificate.
        assertFalse(verifier(otherPublic, certificate(caPrivate, 2, "543210FF", "1249", issuerPublic)).isValid())
    }

    @Test
    fun recoversSignedDynamicDataAndItsHash() {
        // A 768-bit ICC key makes the signed block 96 bytes.
        val (iccPublic, iccPrivate) = rsa(768)
        val unpredictableNumber = "11223344".hexToByteArray()
        val dynamicNumber = "0102030405060708".hexToByteArray()
        // The dynamic data is length 8, the 8-byte dynamic number, 0x80, eight bytes of 7 and
        // twenty of 9: 38 bytes in all.
        val dynamicData = byteArrayOf(dynamicNumber.size.toByte()) + dynamicNumber + byteArrayOf(0x80.toByte()) +
            ByteArray(8) { 7 } + ByteArray(20) { 9 }
        // Format 5, algorithm 1 and the length 38 lead the fields. The 0xBB padding is 96 - 25 -
        // 38 = 33 bytes, where 25 covers these three bytes, the 6A header, the 20-byte SHA-1 and
        // the BC trailer.
        val fields = byteArrayOf(5, 1, dynamicData.size.toByte()) + dynamicData +
            ByteArray(96 - 25 - dynamicData.size) { 0xBB.toByte() }
        // The hash covers the fields followed by the unpredictable number, and the same number is
        // given to SignedDataContext.
        val signed = sign(iccPrivate, byteArrayOf(0x6A) + fields + sha1(fields + unpredictableNumber) + byteArrayOf(0xBC.toByte()))
        val context = SignedDataContext(
            Tlv(Tag.SIGNED_DYNAMIC_APPLICATION_DATA.tag, signed), Tlv("", "03"), Tlv(Tag.CRYPTOGRAM_INFORMATION_DATA.tag),
            unsigned(iccPublic.modulus, 96), unpredictableNumber, TagMatcher(5), byteArrayOf(), listOf(), false
        )
        // The processor built with TagMatcher(5) accepts the recovered block, and its footer
        // equals the lazily computed hash.
        val recovered = context.getRecoveredCert()
        assertTrue(context.getProcessor().matches(recovered))
        assertArrayEquals(recovered.footer, context.hashLazy)
        // The recovered data begins with the dynamic data, whose first byte gives the length of
        // the dynamic number.
        assertArrayEquals(dynamicNumber, context.getRecoveredData().bodyBytesForTest())
    }

    /**
     * Reads the length byte at index 0 and returns that many bytes after it.
     */
    private fun RecordLayout.bodyBytesForTest(): ByteArray = data.copyOfRange(1, 1 + data[0])
}
