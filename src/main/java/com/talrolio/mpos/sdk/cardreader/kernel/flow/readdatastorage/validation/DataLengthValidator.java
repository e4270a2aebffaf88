package com.talrolio.mpos.sdk.cardreader.kernel.flow.readdatastorage.validation;

import com.talrolio.mpos.sdk.core.emv.Validator;

import kotlin.ranges.IntRange;

public final class DataLengthValidator implements Validator<byte[]> {
    private final int blockSize;
    private final IntRange blockCountRange;
    private final int minLength;

    public DataLengthValidator() {
        this.minLength = 8;
        this.blockSize = 10;
        this.blockCountRange = new IntRange(0, 24);
    }

    // Valid data is a fixed-size header followed by a whole number of blocks within the allowed count
    @Override
    public final boolean isValid(byte[] value) {
        byte[] data = (byte[]) value;
        // Lengths below 8 fail before the block math. Example: 28 bytes leave 20 past the header,
        // which is 2 blocks of 10 and valid. 27 bytes fail the remainder check.
        return data.length >= this.minLength && (data.length - this.minLength) % this.blockSize == 0 && this.blockCountRange.contains((data.length - this.minLength) / this.blockSize);
    }
}
