/*
 * Parses a record as four single bytes, a nested RecordLayout sized by the fourth byte, a variable
 * body, a 20-byte footer and a final trailer byte, all read in order off one shared offset. The
 * Template view returns the first byte as header, the second as payload and the last as trailer.
 * The flag is passed straight through to RecordLayout.
 */
package com.talrolio.mpos.sdk.cardreader.kernel.flow.sda2;

import com.talrolio.mpos.sdk.cardreader.kernel.flow.oda.Template;
import com.talrolio.mpos.sdk.core.data.SafeIndexBasedExtractor;
import com.talrolio.mpos.sdk.core.extensions.ByteArrayExtensionsKt;

import kotlin.collections.ArraysKt;

import java.util.concurrent.atomic.AtomicInteger;

import org.jetbrains.annotations.NotNull;

public final class RecordTemplate
    implements Template
{

    @Override
    @NotNull
    public final byte[] getHeader()
    {
        return header;
    }

    @Override
    @NotNull
    public final byte[] getPayload()
    {
        return tagByte;
    }

    @Override
    @NotNull
    public final byte[] getTrailer()
    {
        return trailer;
    }

    @Override
    @NotNull
    public final String toString()
    {
        return ByteArrayExtensionsKt.toHexString(data);
    }

    private final byte[] readBytes(int i)
    {
        return extractor.extractDataSafely(data, offset.getAndAdd(i), offset.get());
    }


    @NotNull
    private final byte trailer[];
    private final int headerLength;
    private final AtomicInteger offset;
    @NotNull
    private final byte header[];
    private final byte data[];
    private final SafeIndexBasedExtractor extractor;
    @NotNull
    final byte lengthPrefix[];
    @NotNull
    final byte body[];
    @NotNull
    final byte tagByte[];
    @NotNull
    public final RecordLayout layout;
    @NotNull
    final byte lengthByte[];

    public RecordTemplate(@NotNull byte bytes[], @NotNull SafeIndexBasedExtractor safeindexbasedextractor, boolean flag)
    {
        data = bytes;
        extractor = safeindexbasedextractor;
        offset = new AtomicInteger(0);
        headerLength = 21;
        header = readBytes(1);
        tagByte = readBytes(1);
        lengthByte = readBytes(1);
        lengthPrefix = readBytes(1);
        // The layout receives its own slice and keeps its own offset, so its internal reads do not
        // move this object's offset.
        layout = new RecordLayout(readBytes(ArraysKt.first(lengthPrefix)), flag, safeindexbasedextractor);
        // Everything up to the 20-byte footer and the trailer byte
        body = readBytes(bytes.length - (offset.get() + headerLength));
        // With 60 bytes and a prefix of 10, the layout takes bytes 4 to 13 and the body is 60 -
        // (14 + 21) = 25 bytes at 14 to 38. The footer is then 39 to 58 and the trailer is byte
        // 59.
        footer = readBytes(20);
        trailer = readBytes(1);
    }

    @NotNull
    public final byte footer[];
}
