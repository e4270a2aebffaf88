/*
 * Recovers an issuer certificate with RSA, using the issuer key and the recovery exponent taken
 * from the configuration. It then offers checks on the recovered fields: validator match,
 * identifier against PAN, expiry, algorithm indicator and hash. Every check reads the shared lazy
 * value recovered, so recovery runs once, on first use. verifyHash rebuilds the hashed data from
 * the recovered fields, the remainder, the exponent and the given AIP. It stores the SHA-1 digest
 * in computedHash before comparing it with the recovered hash result.
 */
package com.talrolio.mpos.sdk.cardreader.kernel.flow.sda.verify

import com.talrolio.mpos.sdk.cardreader.kernel.flow.oda.OdaKeyRetrievalConfig
import com.talrolio.mpos.sdk.cardreader.kernel.flow.oda.ResponseTemplate
import com.talrolio.mpos.sdk.cardreader.kernel.flow.verification.TagMatcher
import com.talrolio.mpos.sdk.core.data.SafeIndexBasedExtractor
import com.talrolio.mpos.sdk.core.extensions.hexToByteArray
import com.talrolio.mpos.sdk.core.extensions.lastDayOfMonth
import com.talrolio.mpos.sdk.core.extensions.tlv.ByteArrayBuilder
import com.talrolio.mpos.sdk.core.extensions.toHexString
import com.talrolio.mpos.sdk.core.extensions.unsafeLazy
import java.math.BigInteger
import java.security.MessageDigest
import java.util.Calendar

class SdaVerifier(config: OdaKeyRetrievalConfig) {

    val certificate: ByteArray = config.certificate.content ?: "".toByteArray()
    val remainder: ByteArray = config.reminder.content ?: "".toByteArray()
    val exponent: ByteArray = config.exponentUsedInHash.content ?: "".toByteArray()
    val issuerModulus: ByteArray = config.key
    private val panLength: Int = config.panLength
    private val validator: TagMatcher = config.validator
    private val recoveryExponent: ByteArray = config.exponentUsedInDataRecovering.content ?: "".toByteArray()
    /**
     * Holds config.panTrack2, the bytes that matchesRid compares against; the RSA modulus is
     * issuerModulus.
     */
    val modulus: ByteArray = config.panTrack2

    /**
     * Set only by verifyHash, so reading it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var computedHash: ByteArray
    val recovered: ResponseTemplate by unsafeLazy { recoverCertificate() }
    val hashInput: ByteArray by unsafeLazy { buildHashInput() }


    /**
     * Recovery is attempted only when the certificate is as long as the key; for example, a
     * 128-byte key needs a 128-byte certificate.
     */
    fun hasCertificate() =
        certificate.isNotEmpty() && certificate.size == issuerModulus.size

    // RSA recovery of the certificate; a leading zero byte of the result is dropped
    fun recoverCertificate(): ResponseTemplate =
        try {
            // A signum of 1 reads every byte array as an unsigned magnitude, so a leading byte
            // such as 0x9F is not taken as negative.
            val modulusInteger = BigInteger(1, issuerModulus)
            val publicExponentInteger = BigInteger(1, recoveryExponent)
            val certificateInteger = BigInteger(1, certificate)

            // BigInteger.toByteArray prepends a 0x00 sign byte when the top bit is set, which is
            // why a leading zero is removed here.
            certificateInteger.modPow(publicExponentInteger, modulusInteger)
                .toByteArray()
                .let { if (it[0].toInt() == 0x00) it.copyOfRange(1, it.size) else it }
        } catch (e: NumberFormatException) {
            // A failed parse still produces a ResponseTemplate, built over an empty array.
            ByteArray(0)
        }.run {
            ResponseTemplate(
                this,
                SafeIndexBasedExtractor(),
                panLength
            )
        }

    fun isValid() =
        validator.matches(recovered)

    fun buildHashInput(): ByteArray =
        recovered.publicKeyDigits + remainder

    // The identifier digits before the 0xFF padding must match the start of the PAN
    fun matchesRid(): Boolean {
        // As a byte, -1 is 0xFF; indexOf returns -1 when there is no padding, and that case is
        // replaced by the full size.
        val index = recovered.issuerIdentifier.indexOf((-1).toByte())
            .let { if (it < 0) recovered.issuerIdentifier.size else it }
        // Without padding the whole identifier is used. Only a positive index is accepted; zero means no match.
        if (index > 0) {
            // For example, the identifier 0x45 0x12 0xFF 0xFF gives index 2. Because the size
            // check runs first, copyOfRange never reads past the end of modulus.
            val identifier = recovered.issuerIdentifier.copyOfRange(0, index)
            // The first index bytes of the PAN are compared with the identifier.
            if (identifier.size <= modulus.size && identifier.contentEquals(modulus.copyOfRange(0, index))) {
                return true
            }
        }
        return false
    }

    fun isExpiryValid(): Boolean =
        with(recovered.expirationDate) {
            // The date is MMYY. Each byte's hex text is read as decimal, so 0x12 0x25 gives month 12
            // of year 25; a digit above 9 makes toInt throw.
            val year = "${this[1].toHexString()}".toInt()
            val month = "${this[0].toHexString()}".toInt()
            val monthLastDay = Calendar.getInstance().lastDayOfMonth(year, month)
            val currentDate = Calendar.getInstance()

            // The check passes only while the month's last day, as returned by lastDayOfMonth, is
            // strictly after the current moment.
            monthLastDay.after(currentDate)
        }

    /**
     * first() throws NoSuchElementException on an empty indicator.
     */
    fun isCompliant() =
        1 == recovered.publicKeyAlgorithmIndicator.first().toInt()

    /**
     * Fields are listed in the same order that verifyHash appends them.
     */
    fun getRecoveredFields(): Array<ByteArray?> =
        arrayOf(
            recovered.format,
            recovered.issuerIdentifier,
            recovered.expirationDate,
            recovered.serialNumber,
            recovered.hashAlgorithmIndicator,
            recovered.publicKeyAlgorithmIndicator,
            recovered.publicKeyLength,
            recovered.publicKeyExponentLength,
            recovered.leftmostDigits
        )



    fun verifyHash(aip: ByteArray): Boolean {
        // Hashed order: the nine recovered fields, then remainder, then exponent, then aip, which
        // is joined after build.
        val hashInput = ByteArrayBuilder()
            .append(recovered.format)
            .append(recovered.issuerIdentifier)
            .append(recovered.expirationDate)
            .append(recovered.serialNumber)
            .append(recovered.hashAlgorithmIndicator)
            .append(recovered.publicKeyAlgorithmIndicator)
            .append(recovered.publicKeyLength)
            .append(recovered.publicKeyExponentLength)
            .append(recovered.leftmostDigits)
            .append(remainder)
            .append(exponent)
            .build() + aip

        // SHA-1 always yields 20 bytes, and the digest is kept for callers to read after this
        // call.
        computedHash = MessageDigest.getInstance("SHA-1")
            .digest(hashInput)

        // contentEquals requires equal length and equal bytes, so a hash result of any size other
        // than 20 bytes never matches.
        return recovered.hashResult.contentEquals(computedHash)
    }
}
