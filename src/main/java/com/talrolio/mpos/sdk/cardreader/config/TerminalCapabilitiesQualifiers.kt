/*
 * Wraps a three-byte terminal capabilities value and exposes named flags read from single bits.
 * Each constructor ends in the primary one: a hex string is decoded to bytes, each byte is wrapped
 * in a ByteInfo, and the list goes to EmvByteInfoList with a length of 3. Byte 0 holds card data
 * input flags, byte 1 CVM flags and byte 2 security flags.
 */
package com.talrolio.mpos.sdk.cardreader.config

import com.talrolio.mpos.sdk.core.data.ByteInfo
import com.talrolio.mpos.sdk.core.emv.EmvByteInfoList
import com.talrolio.mpos.sdk.core.extensions.hexToByteArray

class TerminalCapabilitiesQualifiers(byteInfoList: List<ByteInfo> = listOf()) :
    EmvByteInfoList(byteInfoList, 3) {

    constructor(bytes: ByteArray) : this(
        bytes.map { byte -> ByteInfo(byte) }
    )

    constructor(bytes: String) : this(bytes.hexToByteArray())

    /**
     * The index fields must stay declared above the ByteInfo fields, because Kotlin runs property
     * initializers in order and an index declared later would still read 0 when used.
     */
    private var byteInfoIndexDataInputCapabilities = 0
    private val byteInfoIndexCvmCapabilities = 1
    private val byteInfoIndexSecurityCapability = 2

    private val cardDataInputCapabilities: ByteInfo = this.byteInfoList[byteInfoIndexDataInputCapabilities]
    private val cvmCapabilities: ByteInfo = this.byteInfoList[byteInfoIndexCvmCapabilities]
    private val securityCapability: ByteInfo = this.byteInfoList[byteInfoIndexSecurityCapability]

    /**
     * Each flag is read once when the object is built, so it keeps that value even if the ByteInfo
     * bits change later.
     */
    val isManualKeyEntrySupported =
        cardDataInputCapabilities.getBitValue(ByteInfo.BitIndex.EIGHTH)

    val isMsSupported =
        cardDataInputCapabilities.getBitValue(ByteInfo.BitIndex.SEVENTH)

    val isIcWithContactSupported =
        cardDataInputCapabilities.getBitValue(ByteInfo.BitIndex.SIXTH)

    val isPlaintextPinForIccVerificationSupported =
        cvmCapabilities.getBitValue(ByteInfo.BitIndex.EIGHTH)

    val isEncipheredPinForOnlineVerificationSupported =
        cvmCapabilities.getBitValue(ByteInfo.BitIndex.SEVENTH)

    val isSignaturePaperSupported =
        cvmCapabilities.getBitValue(ByteInfo.BitIndex.SIXTH)

    val isEncipheredPinForOfflineVerificationSupported =
        cvmCapabilities.getBitValue(ByteInfo.BitIndex.FIFTH)

    val isNoCvmRequired =
        cvmCapabilities.getBitValue(ByteInfo.BitIndex.FOURTH)

    val isSDASupported =
        securityCapability.getBitValue(ByteInfo.BitIndex.EIGHTH)

    val isDDASupported =
        securityCapability.getBitValue(ByteInfo.BitIndex.SEVENTH)

    val isCardcaptureSupported =
        securityCapability.getBitValue(ByteInfo.BitIndex.SIXTH)

    val isCDASupported =
        securityCapability.getBitValue(ByteInfo.BitIndex.FOURTH)

}
