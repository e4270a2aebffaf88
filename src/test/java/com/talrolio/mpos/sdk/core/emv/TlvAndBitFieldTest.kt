/*
 * Tests the byte-level building blocks against literal hex: splitting and serialising TLV data,
 * the TVR bit setters and the TTQ flag accessors.
 */
package com.talrolio.mpos.sdk.core.emv

import com.talrolio.mpos.sdk.cardreader.config.TerminalTransactionQualifiers
import com.talrolio.mpos.sdk.core.emv.tlv.Tag
import com.talrolio.mpos.sdk.core.emv.tlv.Tlv
import com.talrolio.mpos.sdk.core.extensions.hexToByteArray
import com.talrolio.mpos.sdk.core.extensions.tlv.split
import com.talrolio.mpos.sdk.core.extensions.toHexString
import com.talrolio.mpos.sdk.transaction.processing.verification.VerificationResults
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class TlvAndBitFieldTest {
    @Test
    fun parsesTwoByteTagsLongLengthsAndSkipsPadding() {
        val value = ByteArray(130) { 0x11 }
        // The 00 and FF bytes between objects are padding and yield no TLV.
        val data = "9F2608 0102030405060708 00 FF 82 02 1980".replace(" ", "").hexToByteArray() +
            "9F4B8182".hexToByteArray() + value
        val tlvs = data.split()
        assertEquals(listOf("9F26", "82", "9F4B"), tlvs.map { it.tag })
        assertEquals("0102030405060708", tlvs[0].content!!.toHexString())
        assertEquals(130, tlvs[2].length)
    }

    @Test
    fun buildsWhatItParses() {
        val tlv = Tlv(Tag.APPLICATION_FILE_LOCATOR_AFL.tag, "08010100".hexToByteArray())
        // One-byte tag 94 with short length 04.
        assertEquals("940408010100", tlv.toByteArray().toHexString())
        val long = Tlv(Tag.SIGNED_DYNAMIC_APPLICATION_DATA.tag, ByteArray(200))
        // 200 bytes need the long form, 81 C8.
        assertEquals("9F4B81C8", long.toByteArray().copyOf(4).toHexString())
        // The concatenated output splits back into equal TLVs.
        assertEquals(listOf(tlv, long), (tlv.toByteArray() + long.toByteArray()).split())
    }

    @Test(expected = IllegalArgumentException::class)
    fun refusesValueRunningPastTheData() {
        "9F260801020304".hexToByteArray().split()
    }

    @Test
    fun terminalVerificationResultsBits() {
        val tvr = VerificationResults()
        tvr.setSixthBit()
        tvr.setThirdBit()
        tvr.setSecondByteFifthBit(true)
        // The sixth and third bits of byte 1 give 0x20 + 0x04 = 0x24, and the fifth bit of byte 2
        // gives 0x10.
        assertEquals("2410000000", tvr.toHexString())
        // isFifthBit reads byte 1, where bit 5 was never set.
        assertFalse(tvr.isFifthBit())
        // Setting and then clearing byte 1 bit 8 leaves the value as it was.
        tvr.setEighthBit(true)
        tvr.setEighthBit(false)
        assertEquals("2410000000", tvr.toHexString())
    }

    @Test
    fun transactionQualifiersReadAndSetTheirBits() {
        val ttq = TerminalTransactionQualifiers("36000000")
        assertTrue(ttq.isEmvModeSupported)
        assertTrue(ttq.isOnlinePinSupported)
        assertFalse(ttq.isMsModeSupported)
        ttq.isCvmRequired = true
        ttq.isOnlineCryptogramRequired = true
        // The two setters add 0xC0 to the second byte, turning 00 into C0, while the first byte 36
        // stays as it was.
        assertEquals("36C00000", ttq.toHexString())
        // A default TTQ has no CVM requirement, and copy() keeps that.
        assertFalse(TerminalTransactionQualifiers().copy().isCvmRequired)
    }
}
