/*
 * Copies a sub-range of a byte array without letting an invalid range escape as an exception. The
 * two public methods differ only in the size of the zero-filled array returned on failure.
 */
package com.talrolio.mpos.sdk.core.data;

import com.talrolio.mpos.sdk.core.DiscoverMPos;

import kotlin.collections.ArraysKt;

import org.jetbrains.annotations.NotNull;

import kotlin.ranges.RangesKt;

public final class SafeIndexBasedExtractor {
    // Copies the given range; an invalid range yields a zero-filled array of the fallback size
    private static byte[] extractData(byte[] data, int i, int i2, int i3) {
        Object result;
        try {
            result = ArraysKt.copyOfRange(data, i, i2);
        } catch (Throwable e) {
            DiscoverMPos.Companion companion3 = DiscoverMPos.Companion;
            result = new byte[i3];
        }
        return (byte[]) result;
    }

    @NotNull
    public final byte[] extractDataSafely(@NotNull byte[] data, int i, int i2) {
        // The fallback keeps the requested size: 4-byte data with range 2..6 fails and yields 4
        // zero bytes, while a reversed range coerces the size to 0.
        return extractData(data, i, i2, RangesKt.coerceAtLeast(i2 - i, 0));
    }

    @NotNull
    public final byte[] extractDataSafelyWithEmptyFallback(@NotNull byte[] data, int i, int i2) {
        return extractData(data, i, i2, 0);
    }
}
