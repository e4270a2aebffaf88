package com.talrolio.mpos.sdk.cardreader.kernel.flow.afl.check

/**
 * The layout of an AFL entry: 4 bytes, the SFI in the top five bits of the first (shifted by 3;
 * masked with F8 and flagged with 04 it is READ RECORD's P2), then first record, last record and
 * the number of records for offline data authentication.
 */
class RecordParser {
    @JvmField val recordSize = 4
    @JvmField val sfiShift = 3
    @JvmField val sfiMask = 0xF8
    @JvmField val sfiFlag = 0x04
    @JvmField val firstOffset = 1
    @JvmField val secondOffset = 2
    @JvmField val thirdOffset = 3
}
