/*
 * Reads fixed bits of a two-byte value into boolean fields at construction; the bytes are passed
 * to EmvByteInfoList together with their expected length of 2. It keeps all eight bits of the
 * first byte and the eighth and seventh bits of the second. The public constructor takes a Tlv
 * that may be null and forwards its content, or null.
 */
package com.talrolio.mpos.sdk.cardreader.kernel.flow.kernelflags.info;

import com.talrolio.mpos.sdk.core.data.ByteInfo;
import com.talrolio.mpos.sdk.core.emv.EmvByteInfoList;
import com.talrolio.mpos.sdk.core.emv.tlv.Tlv;

import org.jetbrains.annotations.Nullable;

public final class KernelFlagsInfo extends EmvByteInfoList {
    /**
     * Never assigned, so it stays 0 and every first-byte field reads byte index 0.
     */
    private int firstByteIndex;
    private final int secondByteIndex;
    private final boolean eighthBitSet;
    private final boolean seventhBitSet;
    public final boolean sixthBitSet;
    public final boolean fifthBitSet;
    public final boolean fourthBitSet;
    public final boolean thirdBitSet;
    private final boolean secondBitSet;
    public final boolean firstBitSet;
    public final boolean secondByteEighthBit;
    public final boolean secondByteSeventhBit;

    private KernelFlagsInfo(@Nullable byte[] bytes) {
        super(bytes, 2);
        // Assigned before the reads below, which need it in order to reach byte index 1.
        this.secondByteIndex = 1;
        this.eighthBitSet = ((ByteInfo)this.getByteInfoList().get(this.firstByteIndex)).getBitValue(ByteInfo.BitIndex.EIGHTH);
        this.seventhBitSet = ((ByteInfo)this.getByteInfoList().get(this.firstByteIndex)).getBitValue(ByteInfo.BitIndex.SEVENTH);
        this.sixthBitSet = ((ByteInfo)this.getByteInfoList().get(this.firstByteIndex)).getBitValue(ByteInfo.BitIndex.SIXTH);
        this.fifthBitSet = ((ByteInfo)this.getByteInfoList().get(this.firstByteIndex)).getBitValue(ByteInfo.BitIndex.FIFTH);
        this.fourthBitSet = ((ByteInfo)this.getByteInfoList().get(this.firstByteIndex)).getBitValue(ByteInfo.BitIndex.FOURTH);
        this.thirdBitSet = ((ByteInfo)this.getByteInfoList().get(this.firstByteIndex)).getBitValue(ByteInfo.BitIndex.THIRD);
        this.secondBitSet = ((ByteInfo)this.getByteInfoList().get(this.firstByteIndex)).getBitValue(ByteInfo.BitIndex.SECOND);
        this.firstBitSet = ((ByteInfo)this.getByteInfoList().get(this.firstByteIndex)).getBitValue(ByteInfo.BitIndex.FIRST);
        // Only the eighth and seventh bits of the second byte are kept; its other six bits are not
        // read.
        this.secondByteEighthBit = ((ByteInfo)this.getByteInfoList().get(this.secondByteIndex)).getBitValue(ByteInfo.BitIndex.EIGHTH);
        this.secondByteSeventhBit = ((ByteInfo)this.getByteInfoList().get(this.secondByteIndex)).getBitValue(ByteInfo.BitIndex.SEVENTH);
    }

    public KernelFlagsInfo(@Nullable Tlv tlv) {
        this(tlv != null ? tlv.getContent() : null);
    }
}
