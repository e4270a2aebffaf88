package com.talrolio.mpos.sdk

import com.talrolio.mpos.sdk.core.extensions.hexToByteArray
import java.math.BigInteger
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.interfaces.RSAPrivateKey
import java.security.interfaces.RSAPublicKey
import java.security.spec.RSAKeyGenParameterSpec

/**
 * Test keys and EMV public key certificates (Book 2, tables 6 and 14) made with fresh RSA keys
 * (exponent 3).
 */
object EmvCertificates {
    fun rsa(bits: Int): Pair<RSAPublicKey, RSAPrivateKey> {
        // the JDK's own provider: one that Robolectric installs rounds the size down to a multiple of 128 bits
        val generator = KeyPairGenerator.getInstance("RSA", "SunRsaSign")
        generator.initialize(RSAKeyGenParameterSpec(bits, RSAKeyGenParameterSpec.F0))
        val pair = generator.generateKeyPair()
        return pair.public as RSAPublicKey to pair.private as RSAPrivateKey
    }

    fun unsigned(value: BigInteger, size: Int): ByteArray {
        val bytes = value.toByteArray()
        return if (bytes.size > size) bytes.copyOfRange(bytes.size - size, bytes.size) else ByteArray(size - bytes.size) + bytes
    }

    fun modulus(key: RSAPublicKey): ByteArray = unsigned(key.modulus, (key.modulus.bitLength() + 7) / 8)

    fun sign(key: RSAPrivateKey, data: ByteArray): ByteArray =
        unsigned(BigInteger(1, data).modPow(key.privateExponent, key.modulus), data.size)

    fun sha1(data: ByteArray): ByteArray = MessageDigest.getInstance("SHA-1").digest(data)

    /**
     * A certificate (format 02 issuer, 04 ICC) over a public key that fits in the signer's key,
     * for the given identifier (issuer identifier or PAN, F-padded), expiry MMYY, and static data.
     */
    fun certificate(
        signer: RSAPrivateKey, format: Int, identifier: String, expiry: String, key: RSAPublicKey, staticData: ByteArray = byteArrayOf()
    ): ByteArray {
        val signerLength = (signer.modulus.bitLength() + 7) / 8
        val keyModulus = modulus(key)
        val identifierBytes = identifier.hexToByteArray()
        val fields = byteArrayOf(format.toByte()) + identifierBytes + expiry.hexToByteArray() + "000001".hexToByteArray() +
            byteArrayOf(1, 1, keyModulus.size.toByte(), 1) + keyModulus +
            ByteArray(signerLength - 32 - identifierBytes.size - keyModulus.size) { 0xBB.toByte() }
        val hash = sha1(fields + byteArrayOf(3) + staticData)
        return sign(signer, byteArrayOf(0x6A) + fields + hash + byteArrayOf(0xBC.toByte()))
    }
}
