/*
 * Splits a response byte array into fixed-position fields by walking one shared offset. Each
 * readBytes call takes the next run of bytes and advances the offset, so the constructor's call
 * order defines the layout. The constructor argument sets the issuer identifier width, and the
 * variable section is whatever lies before the last 21 bytes. The key digits are that section
 * trimmed to the public key length byte. The Template view returns the first byte, the second byte
 * and the final byte.
 */
package com.talrolio.mpos.sdk.cardreader.kernel.flow.oda;

import com.talrolio.mpos.sdk.core.data.SafeIndexBasedExtractor;
import com.talrolio.mpos.sdk.core.extensions.ByteArrayExtensionsKt;
import com.talrolio.mpos.sdk.core.extensions.HexExtensionsKt;

import kotlin.collections.ArraysKt;

import java.util.concurrent.atomic.AtomicInteger;

import org.jetbrains.annotations.NotNull;

public final class ResponseTemplate
    implements Template
{

    private final byte[] readBytes(int i)
    {
        // getAndAdd returns the old offset as the start and moves it forward by i, then get()
        // reads the new offset as the end, so each call covers [start, start + i).
        return extractor.extractDataSafely(data, offset.getAndAdd(i), offset.get());
    }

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
        return format;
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
    public final byte hashAlgorithmIndicator[];
    private final byte data[];
    private final AtomicInteger offset;
    @NotNull
    public final byte hashResult[];
    @NotNull
    public final byte checkByte[];
    @NotNull
    public final byte serialNumber[];
    @NotNull
    public final byte format[];
    private final SafeIndexBasedExtractor extractor;
    @NotNull
    public final byte publicKeyExponentLength[];
    @NotNull
    public final byte expirationDate[];
    @NotNull
    public final byte publicKeyAlgorithmIndicator[];
    @NotNull
    public final byte first[];
    @NotNull
    public final byte publicKeyLength[];
    @NotNull
    public final byte leftmostDigits[];
    @NotNull
    public final byte publicKeyDigits[];
    @NotNull
    public final byte issuerIdentifier[];

    public ResponseTemplate(@NotNull byte bytes[], @NotNull SafeIndexBasedExtractor safeindexbasedextractor, int i)
    {
        data = bytes;
        extractor = safeindexbasedextractor;
        offset = new AtomicInteger(0);
        first = readBytes(1);
        format = readBytes(1);
        issuerIdentifier = readBytes(i);
        expirationDate = readBytes(2);
        serialNumber = readBytes(3);
        hashAlgorithmIndicator = readBytes(1);
        publicKeyAlgorithmIndicator = readBytes(1);
        publicKeyLength = readBytes(1);
        publicKeyExponentLength = readBytes(1);
        // Everything up to the 20-byte digest and the check byte
        leftmostDigits = readBytes(bytes.length - (offset.get() + 21));
        // The payload is cut to the unsigned length given by lengthByte
        i = HexExtensionsKt.toUnsignedInt(ArraysKt.first(publicKeyLength));
        // The array length was read before bytes is reused here. The fixed fields take 11 + i
        // bytes, so 100 bytes with i = 4 give 100 - (15 + 21) = 64 digit bytes. A length byte of
        // 48 keeps the first 48; a length byte of 64 or more keeps all 64.
        if(leftmostDigits.length > i)
        {
            bytes = ArraysKt.copyOfRange(leftmostDigits, 0, i);
        } else
        {
            bytes = leftmostDigits;
        }
        publicKeyDigits = bytes;
        hashResult = readBytes(20);
        checkByte = readBytes(1);
    }
}
