package com.talrolio.mpos.sdk.cardreader.kernel.flow.oda;

import com.talrolio.mpos.sdk.core.data.SafeIndexBasedExtractor;
import com.talrolio.mpos.sdk.core.extensions.ByteArrayExtensionsKt;
import com.talrolio.mpos.sdk.core.extensions.HexExtensionsKt;

import app.collections.g_2;
import app.collections.h_2;

import java.util.concurrent.atomic.AtomicInteger;

import org.jetbrains.annotations.NotNull;

/**
 * Parses a response as fixed fields around a variable payload, ending in a 20-byte digest and a
 * check byte.
 */
public final class ResponseTemplate
    implements Template
{

    private final byte[] readBytes(int i)
    {
        return extractor.extractDataSafely(data, offset.getAndAdd(i), offset.get());
    }

    /**
     * The Template view exposes only the first byte, the second byte and the check byte, which is
     * what TagMatcher compares.
     */
    @Override
    @NotNull
    public final byte[] getHeader()
    {
        return first;
    }

    @Override
    @NotNull
    public final byte[] getPayload()
    {
        return second;
    }

    @Override
    @NotNull
    public final byte[] getTrailer()
    {
        return checkByte;
    }

    @Override
    @NotNull
    public final String toString()
    {
        return ByteArrayExtensionsKt.toHexString(data);
    }


    @NotNull
    public final byte flagByte[];
    private final byte data[];
    private final AtomicInteger offset;
    @NotNull
    public final byte digest[];
    @NotNull
    public final byte checkByte[];
    @NotNull
    public final byte threeBytes[];
    @NotNull
    public final byte second[];
    private final SafeIndexBasedExtractor extractor;
    @NotNull
    public final byte marker[];
    @NotNull
    public final byte twoBytes[];
    @NotNull
    public final byte counterByte[];
    @NotNull
    public final byte first[];
    @NotNull
    public final byte lengthByte[];
    @NotNull
    public final byte payload[];
    @NotNull
    public final byte truncatedPayload[];
    @NotNull
    public final byte sized[];

    /**
     * i sets the length of the sized field, and every later field starts i bytes further in.
     */
    public ResponseTemplate(@NotNull byte bytes[], @NotNull SafeIndexBasedExtractor safeindexbasedextractor, int i)
    {
        data = bytes;
        extractor = safeindexbasedextractor;
        offset = new AtomicInteger(0);
        first = readBytes(1);
        second = readBytes(1);
        sized = readBytes(i);
        twoBytes = readBytes(2);
        threeBytes = readBytes(3);
        flagByte = readBytes(1);
        counterByte = readBytes(1);
        lengthByte = readBytes(1);
        marker = readBytes(1);
        // Everything up to the 20-byte digest and the check byte
        payload = readBytes(bytes.length - (offset.get() + 21));
        // The payload is cut to the unsigned length given by lengthByte
        i = HexExtensionsKt.toUnsignedInt(h_2.s(lengthByte));
        // A payload no longer than the stated length is kept whole, not padded.
        if(payload.length > i)
        {
            bytes = g_2.g(payload, 0, i);
        } else
        {
            bytes = payload;
        }
        truncatedPayload = bytes;
        // Digest and check byte are read after the full payload, not the cut one, so truncation
        // does not shift them.
        digest = readBytes(20);
        checkByte = readBytes(1);
    }
}
