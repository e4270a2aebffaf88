package com.talrolio.mpos.sdk.core.data;

import com.talrolio.mpos.sdk.core.DiscoverMPos;

import i1.m_2;
import i1.n_2;

import app.collections.g_2;

import org.jetbrains.annotations.NotNull;

import app.ranges.e_2;

public final class SafeIndexBasedExtractor {
    // Copies the given range; an invalid range yields a zero-filled array of the fallback size
    private static byte[] extractData(byte[] data, int i, int i2, int i3) {
        Object result;
        try {
            m_2.a_2 companion = m_2.a;
            result = m_2.a(g_2.g(data, i, i2));
        } catch (Throwable e) {
            m_2.a_2 companion2 = m_2.a;
            result = m_2.a(n_2.a(e));
        }
        // Any Throwable from the copy, such as out-of-range indices, is replaced by the fallback
        // instead of propagating.
        if (m_2.b(result) != null) {
            DiscoverMPos.Companion companion3 = DiscoverMPos.Companion;
            result = new byte[i3];
        }
        return (byte[]) result;
    }

    @NotNull
    public final byte[] extractDataSafely(@NotNull byte[] data, int i, int i2) {
        return extractData(data, i, i2, e_2.b(i2 - i, 0));
    }

    @NotNull
    public final byte[] extractDataSafelyWithEmptyFallback(@NotNull byte[] data, int i, int i2) {
        // On failure this returns an empty array rather than a zero-filled one.
        return extractData(data, i, i2, 0);
    }
}
