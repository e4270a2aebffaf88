/*
 * Wraps the four-byte terminal transaction qualifiers and exposes named bit flags, two of which
 * can also be written. Construction follows the same path as the capabilities class: hex string to
 * bytes, bytes to ByteInfo, and the list goes to EmvByteInfoList with a length of 4. Only bytes 0
 * to 2 are read here.
 */
package com.talrolio.mpos.sdk.cardreader.config

import com.talrolio.mpos.sdk.core.data.ByteInfo
import com.talrolio.mpos.sdk.core.emv.EmvByteInfoList
import com.talrolio.mpos.sdk.core.extensions.hexToByteArray

class TerminalTransactionQualifiers(private val byteList: List<ByteInfo> = emptyList()) :
    EmvByteInfoList(byteList, 4) {

    /**
     * Builds a new instance from it.copy() of each element rather than from the same ByteInfo
     * objects, so the setters on the copy work on those copied elements; its read-only flags are
     * recomputed from the copied bytes.
     */
    fun copy(): TerminalTransactionQualifiers {
        return TerminalTransactionQualifiers(byteInfoList.map { it.copy() })
    }

    constructor(bytes: ByteArray) : this(
        bytes.map { byte -> ByteInfo(byte) }
    )

    constructor(bytes: String) : this(bytes.hexToByteArray())

    private var byteInfoIndexReaderCapabilities = 0
    private val byteInfoIndexReaderCvmRequirements = 1
    private val byteInfoIndexReaderAdditionalCapabilities = 2

    private val readerCapabilities: ByteInfo = byteInfoList[byteInfoIndexReaderCapabilities]
    private val readerCvmRequirements: ByteInfo = byteInfoList[byteInfoIndexReaderCvmRequirements]
    private val readerAdditionalCapabilities: ByteInfo = byteInfoList[byteInfoIndexReaderAdditionalCapabilities]

    /**
     * Read-only flags are fixed at construction and, unlike isCvmRequired and
     * isOnlineCryptogramRequired, do not follow later bit changes.
     */
    val isMsModeSupported = readerCapabilities.getBitValue(ByteInfo.BitIndex.EIGHTH)

    val isEmvModeSupported = readerCapabilities.getBitValue(ByteInfo.BitIndex.SIXTH)

    val isEmvCcSupported = readerCapabilities.getBitValue(ByteInfo.BitIndex.FIFTH)

    val isReaderOfflineOnly = readerCapabilities.getBitValue(ByteInfo.BitIndex.FOURTH)

    val isOnlinePinSupported = readerCapabilities.getBitValue(ByteInfo.BitIndex.THIRD)

    val isSignatureSupported = readerCapabilities.getBitValue(ByteInfo.BitIndex.SECOND)

    val isOdaForOnlineAuthorisationSupported =
        readerCapabilities.getBitValue(ByteInfo.BitIndex.FIRST)

    val isCCOfflinePinSupported = readerCvmRequirements.getBitValue(ByteInfo.BitIndex.SIXTH)

    val isIssuerUpdateProcessingSupported =
        readerAdditionalCapabilities.getBitValue(ByteInfo.BitIndex.EIGHTH)

    val isConsumerDeviceCvmSupported =
        readerAdditionalCapabilities.getBitValue(ByteInfo.BitIndex.SEVENTH)

    /**
     * Reads and writes the bit directly on the ByteInfo held at index 1 of byteInfoList, so a
     * change shows in this object's data but not in isCCOfflinePinSupported, which was read at
     * construction.
     */
    var isCvmRequired: Boolean
        get() = readerCvmRequirements.getBitValue(ByteInfo.BitIndex.SEVENTH)
        set(value) = readerCvmRequirements.setBitValue(ByteInfo.BitIndex.SEVENTH, value)

    var isOnlineCryptogramRequired: Boolean
        get() = readerCvmRequirements.getBitValue(ByteInfo.BitIndex.EIGHTH)
        set(value) = readerCvmRequirements.setBitValue(ByteInfo.BitIndex.EIGHTH, value)
}
