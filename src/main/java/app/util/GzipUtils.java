/*
 * Compresses and decompresses byte arrays in gzip format entirely in memory. A string variant
 * gzips the string's bytes and hex-encodes the result through HexUtils. Every IOException is
 * caught and turned into a null return, so callers must check for null.
 */
package app.util;

import app.util.hex.HexUtils;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public final class GzipUtils {

    // Returns the gzip-compressed bytes of the string encoded as text, or null on failure.
    public static final String gzipToHex(String string) {
        // getBytes uses the platform default charset, so the output depends on it. A null string
        // throws NullPointerException here.
        byte[] gzip = gzip(string.getBytes());
        if (gzip != null && gzip.length > 0)
            return HexUtils.bytesToHex(gzip);
        return null;
    }

    public static final byte[] gzip(byte[] data) {
        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(data.length);
            GZIPOutputStream gzipOutputStream = new GZIPOutputStream(byteArrayOutputStream);

            gzipOutputStream.write(data);

            // Closing the gzip stream writes the remaining deflate data and the trailer. Taking
            // the buffer before this would give an incomplete stream.
            gzipOutputStream.close();

            byte[] buf = byteArrayOutputStream.toByteArray();

            byteArrayOutputStream.close();

            return buf;
        } catch (IOException e) {
            return null;
        }
    }

    public static final byte[] gunzip(byte[] data) {
        try {
            ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(data);
            GZIPInputStream gzipInputStream = new GZIPInputStream(byteArrayInputStream, 32);
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(5000);

            int representation;
            byte buffer[] = new byte[32];

            // Reads 32-byte chunks until read returns -1, appending only the count actually read
            // each time.
            while ((representation = gzipInputStream.read(buffer)) != -1)
                byteArrayOutputStream.write(buffer, 0, representation);

            gzipInputStream.close();
            byteArrayInputStream.close();

            return byteArrayOutputStream.toByteArray();
        } catch (IOException e) {
            // Corrupt or non-gzip input raises IOException and ends here as null.
            return null;
        }
    }
}
