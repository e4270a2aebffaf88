package app.codec;

import app.util.ByteUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

public final class ByteArrays {
    public static final byte[] encodeBcd(final int n, final int n2) {
        return ByteUtils.encodeBcd(n, n2);
    }

    /**
     * Does nothing for a null or empty array; otherwise overwrites every byte with zero in place.
     */
    public static void clear(final byte[] array) {
        if (array != null && array.length != 0) {
            Arrays.fill(array, (byte) 0);
        }
    }

    public static final byte[] xor(final byte[] array, final byte[] array2) {
        return ByteUtils.xor(array, array2);
    }

    public static final byte[] intToBytes(final int n) {
        return ByteUtils.intToBytes(n);
    }

    public static final byte[] readFully(final InputStream inputStream) throws IOException {
        return ByteUtils.readFully(inputStream);
    }
}
