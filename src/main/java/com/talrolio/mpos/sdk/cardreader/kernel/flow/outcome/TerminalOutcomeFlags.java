/*
 * Decodes one flag byte into the states of bits five to eight. It exposes which of the two highest
 * bits are set: only the eighth, only the seventh, or neither.
 */
package com.talrolio.mpos.sdk.cardreader.kernel.flow.outcome;

import com.talrolio.mpos.sdk.core.data.ByteInfo;
import com.talrolio.mpos.sdk.core.emv.EmvByteInfoList;

import org.jetbrains.annotations.Nullable;

public final class TerminalOutcomeFlags extends EmvByteInfoList {
    /**
     * The field initializer runs after super(bytes, 1) has built the byte list and before the
     * constructor body, so the bit reads below can use it.
     */
    private final ByteInfo byteInfo = getByteInfoList().get(0);
    private final boolean fifthBit;
    private final boolean sixthBit;
    private final boolean seventhBit;
    private final boolean eighthBit;
    private final boolean seventhAndEighthBits;
    public final boolean onlyEighthBit;
    public final boolean onlySeventhBit;
    public final boolean noSeventhOrEighthBit;
    private final boolean noFifthOrSixthBit;

    public TerminalOutcomeFlags(@Nullable byte[] bytes) {
        super(bytes, 1);
        fifthBit = byteInfo.getBitValue(ByteInfo.BitIndex.FIFTH);
        sixthBit = byteInfo.getBitValue(ByteInfo.BitIndex.SIXTH);
        seventhBit = byteInfo.getBitValue(ByteInfo.BitIndex.SEVENTH);
        eighthBit = byteInfo.getBitValue(ByteInfo.BitIndex.EIGHTH);
        // Of the four combinations of bits seven and eight, three are public flags. When both bits
        // are set, all three public flags are false.
        seventhAndEighthBits = seventhBit && eighthBit;
        onlyEighthBit = !seventhBit && eighthBit;
        onlySeventhBit = seventhBit && !eighthBit;
        noSeventhOrEighthBit = !seventhBit && !eighthBit;
        noFifthOrSixthBit = !fifthBit && !sixthBit;
    }
}
