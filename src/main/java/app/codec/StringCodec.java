/*
 * Forwards gzipToHex and gunzip calls unchanged to GzipUtils.
 */
package app.codec;

import app.util.GzipUtils;

public final class StringCodec {
    public static final String gzipToHex(final String s) {
        return GzipUtils.gzipToHex(s);
    }

    public static final byte[] gunzip(final byte[] array) {
        return GzipUtils.gunzip(array);
    }
}
