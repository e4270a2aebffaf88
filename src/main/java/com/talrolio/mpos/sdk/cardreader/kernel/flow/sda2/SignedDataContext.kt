/*
 * Holds a card-supplied certificate, exponent and hash together with a modulus, static data and
 * TLV list, and derives from them what a verification step compares. The certificate is recovered
 * by RSA (modPow) inside a lazy value, so recovery runs only when something first reads it. The
 * recovered record, its layout and hashLazy all depend on that recovery, while concatHashLazy
 * hashes the concatenated input plus dataListLazy. TLVs with no content become empty arrays rather
 * than nulls.
 */
package com.talrolio.mpos.sdk.cardreader.kernel.flow.sda2

import com.talrolio.mpos.sdk.cardreader.kernel.flow.verification.TagMatcher
import com.talrolio.mpos.sdk.core.data.SafeIndexBasedExtractor
import com.talrolio.mpos.sdk.core.emv.tlv.Tag
import com.talrolio.mpos.sdk.core.emv.tlv.Tlv
import com.talrolio.mpos.sdk.core.extensions.tlv.ByteArrayBuilder
import com.talrolio.mpos.sdk.core.extensions.unsafeLazy
import com.talrolio.mpos.sdk.security.DefaultHashFunction
import com.talrolio.mpos.sdk.security.HashFunction
import java.math.BigInteger

class SignedDataContext private constructor(
    certificateTlv: Tlv,
    exponentTlv: Tlv,
    hashTlv: Tlv,
    private val modulus: ByteArray,
    private val staticData: ByteArray,
    private val processor: TagMatcher,
    private val concatenatedInput: ByteArray,
    private val tlvList: List<Tlv>,
    private val enforceChecks: Boolean,
    private val hashFunction: HashFunction
) {

    /**
     * Public constructor that fills in DefaultHashFunction; the private one lets a different
     * HashFunction be supplied.
     */
    constructor(
        certificateTlv: Tlv,
        exponentTlv: Tlv,
        hashTlv: Tlv,
        modulus: ByteArray,
        staticData: ByteArray,
        processor: TagMatcher,
        concatenatedInput: ByteArray,
        tlvList: List<Tlv>,
        enforceChecks: Boolean
    ) : this(
        enforceChecks = enforceChecks,
        hashFunction =  DefaultHashFunction(),
        certificateTlv = certificateTlv,
        exponentTlv = exponentTlv,
        hashTlv = hashTlv,
        modulus = modulus,
        staticData = staticData,
        processor = processor,
        concatenatedInput = concatenatedInput,
        tlvList =  tlvList
    )

    fun getModulus() = modulus
    fun getStaticData() = staticData
    fun getProcessor() = processor
    fun getConcatenatedInput() = concatenatedInput
    fun getTlvList() = tlvList
    fun getHashFunction() = hashFunction

    /**
     * An empty exponent reads as BigInteger zero, so modPow yields 1 for any valid modulus.
     */
    private val exponent = exponentTlv.content ?: ByteArray(0)

    val certificate: ByteArray = certificateTlv.content ?: ByteArray(0)
    val hash: ByteArray = hashTlv.content ?: ByteArray(0)

    private val recoveredCertLazy = unsafeLazy { recoverCert() }

    /**
     * Hashes tag byte, length byte, length prefix, layout data, body, then static data, in that
     * order. Reading it triggers certificate recovery first. SignedDataStep compares the result
     * with the recovered footer.
     */
    val hashLazy by unsafeLazy {
        hashFunction.hash(
            ByteArrayBuilder()
                .append(getRecoveredCert().tagByte)
                .append(getRecoveredCert().lengthByte)
                .append(getRecoveredCert().lengthPrefix)
                .append(getRecoveredCert().layout.data)
                .append(getRecoveredCert().body)
                .append(staticData)
                .build()
        )
    }

    // All TLVs that carry content, except the signed dynamic application data itself
    val dataListLazy by unsafeLazy {
        ByteArrayBuilder().append(tlvList.filter {
            it.tag != Tag.SIGNED_DYNAMIC_APPLICATION_DATA.tag && it.content != null
        }).build()
    }

    val concatHashLazy by unsafeLazy {
        // Hash input is concatenatedInput followed by the filtered TLV bytes; SignedDataStep
        // compares the result with the layout's signatureBytes.
        hashFunction.hash(concatenatedInput + dataListLazy)
    }

    /**
     * Shares the record produced by the single recovery instead of parsing again.
     */
    private val recoveredDataLazy = unsafeLazy { getRecoveredCert().layout }

    fun getRecoveredCert() = recoveredCertLazy.value
    fun getRecoveredData() = recoveredDataLazy.value

    // RSA recovery of the signed data; any failure yields a record built from an empty array
    fun recoverCert(): RecordTemplate {
        // Any exception, such as modPow throwing when the modulus is empty (zero), is caught and
        // replaced by an empty array.
        return kotlin.runCatching {
            // Signum 1 reads each array as an unsigned magnitude, so a leading byte 0x80 means
            // 128, not a negative number.
            val mod = BigInteger(1, modulus)
            val exp = BigInteger(1, exponent)
            val encrypted = BigInteger(1, certificate)

            var decrypted = encrypted.modPow(exp, mod).toByteArray()
            // toByteArray adds a zero sign byte when the top bit is set: 0x80 becomes [0x00, 0x80]
            // and is trimmed back to [0x80]. A zero result, [0x00], becomes empty.
            if (decrypted[0] == 0.toByte()) decrypted = decrypted.copyOfRange(1, decrypted.size)
            decrypted
        }.getOrDefault(ByteArray(0))
            .let { RecordTemplate(it, SafeIndexBasedExtractor(), enforceChecks) }
    }
}
