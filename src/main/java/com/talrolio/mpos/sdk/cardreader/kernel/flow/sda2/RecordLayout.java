/*
 * Parses a length-prefixed record by reading consecutive slices off one shared offset. The slices
 * are a one-byte length, a body of that length, one version byte, 8 random bytes, a 20-byte
 * signature and, only when the flag is set, 20 optional bytes. Each slice's position depends on
 * every earlier length.
 */
package com.talrolio.mpos.sdk.cardreader.kernel.flow.sda2;

import com.talrolio.mpos.sdk.core.data.SafeIndexBasedExtractor;

import kotlin.collections.ArraysKt;

import java.util.concurrent.atomic.AtomicInteger;

import kotlin.ranges.IntRange;

import org.jetbrains.annotations.NotNull;

public final class RecordLayout
{
    private final AtomicInteger offset;
    private final boolean hasOptional;
    @NotNull
    final byte data[];
    private final SafeIndexBasedExtractor extractor;
    final IntRange counter;
    private final int certLength;
    private final int versionLength;
    @NotNull
    public final byte randomBytes[];
    private final int signatureLength;
    private final int counterLength;
    @NotNull
    private final byte lengthBytes[];
    private final int flagLength;
    final int bodyLength;
    @NotNull
    private final byte bodyBytes[];
    private final int optionalLength;

    private final byte[] readBytes(int i)
    {
        // The start is the old offset and the end is the offset after adding i.
        return extractor.extractDataSafely(data, offset.getAndAdd(i), offset.get());
    }

    public RecordLayout(@NotNull byte bytes[], boolean flag, @NotNull SafeIndexBasedExtractor safeindexbasedextractor)
    {
        data = bytes;
        hasOptional = flag;
        extractor = safeindexbasedextractor;
        signatureLength = 20;
        counterLength = 8;
        flagLength = 1;
        counter = new IntRange(2, 8);
        versionLength = 1;
        certLength = 20;
        int j;
        if(flag)
        {
            j = certLength;
        } else
        {
            j = 0;
        }
        optionalLength = j;
        offset = new AtomicInteger(0);
        // The first byte gives the length of the body that follows
        lengthBytes = readBytes(1);
        // If the first byte is 5, the body spans bytes 1 to 5, the version is byte 6, the random
        // bytes are 7 to 14 and the signature is 15 to 34. With the flag set, the optional bytes
        // are 35 to 54.
        bodyLength = ArraysKt.first(lengthBytes);
        bodyBytes = readBytes(bodyLength);
        versionBytes = readBytes(1);
        randomBytes = readBytes(counterLength);
        signatureBytes = readBytes(signatureLength);
        if(flag)
        {
            j = optionalLength;
        } else
        {
            j = 0;
        }
        // Without the flag, optionalLength is 0 and no read is made, so optionalBytes is an empty
        // array.
        if(j > 0)
        {
            bytes = readBytes(j);
        } else
        {
            bytes = new byte[0];
        }
        optionalBytes = bytes;
    }

    @NotNull
    public final byte[] signatureBytes;
    @NotNull
    public final byte[] versionBytes;
    @NotNull
    final byte[] optionalBytes;
}
