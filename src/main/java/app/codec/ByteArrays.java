/*
 * Static byte-array helpers: BCD packing of an int, XOR with a repeating key, big-endian int
 * encoding, draining an InputStream into memory, and zero-filling. The methods share no state and
 * can be called in any order.
 */
package app.codec;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

public final class ByteArrays {

    // Packs the decimal digits of val as BCD, left-padded with zero bytes up to du_long bytes.
    public static final byte[] deriveBytes(final int val, int du_long) {

        // Counts decimal digits; for val 0 the count is 0, so the packed result is empty before
        // padding.
        int d = 0;
        for (int l = val; l != 0; l = l / 10)
            d++;
        boolean flag;
        // Two digits fit in each byte, so an odd count rounds up, e.g. 123 gives 3 digits and 2
        // bytes.
        int len = (flag = (d % 2) != 0) ? (d + 1) / 2 : d / 2;
        byte bcd[] = new byte[len];
        int k = val;
        // Digits arrive least significant first; for 123 this builds {0x23, 0x01}, which the
        // reversal below turns into {0x01, 0x23}.
        for (int i = 0; i < d; i++) {
            int tempDig = k % 10;
            k /= 10;
            if (i == d - 1 && flag) {
                bcd[i / 2] = (byte) tempDig;
                continue;
            }
            if (i % 2 == 0) {
                bcd[i / 2] = (byte) tempDig;
            } else {
                bcd[i / 2] = (byte) (bcd[i / 2] | (byte) (tempDig << 4));
            }
        }
        // change byte order here
        for (int l = 0; l < bcd.length / 2; l++) {
            byte temp = bcd[l];
            bcd[l] = bcd[bcd.length - l - 1];
            bcd[bcd.length - l - 1] = temp;
        }
        // A fresh byte array is already all zeros, so the front stays zero padding; a du_long at
        // or below the packed length returns it unpadded.
        if (du_long > bcd.length) {
            byte[] diff = new byte[du_long - bcd.length];
            byte[] itt = new byte[du_long];
            System.arraycopy(diff, 0, itt, 0, diff.length);
            System.arraycopy(bcd, 0, itt, diff.length, bcd.length);
            bcd = itt;
        }
        return bcd;
    }

    public static byte[] xorSameLength(byte[] x, byte[] y) {
        if (x.length != y.length) {
            return null;
        }

        return xor(x, y);
    }

    /**
     * Output length follows x and y repeats as a key, e.g. x of 4 bytes with y {a, b} uses a, b,
     * a, b; an empty y with a non-empty x throws ArithmeticException from the modulo.
     */
    public static byte[] xor(byte[] x, byte[] y) {
        byte[] r = new byte[x.length];

        for (int i = 0; i < x.length; i++) {
            r[i] = (byte) (0xFF & (x[i] ^ y[i % y.length]));
        }
        return r;
    }

    /**
     * Big-endian order, so 0x01020304 becomes {1, 2, 3, 4}.
     */
    public static final byte[] intToBytes(int l) {
        byte[] k = new byte[4];

        k[0] = (byte) ((l >> 24) & 0xff);
        k[1] = (byte) ((l >> 16) & 0xff);
        k[2] = (byte) ((l >> 8) & 0xff);
        k[3] = (byte) ((l >> 0) & 0xff);

        return k;
    }

    /**
     * Reads until read returns 0 or -1 and leaves the stream open for the caller to close.
     */
    public static byte[] readAll(InputStream inputStream) throws IOException {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(5000);
        byte buffer[] = new byte[1024];
        int read;

        while ((read = inputStream.read(buffer)) > 0) {
            byteArrayOutputStream.write(buffer, 0, read);
        }

        return byteArrayOutputStream.toByteArray();
    }

    public static void clear(final byte[] array) {
        if (array != null && array.length != 0) {
            Arrays.fill(array, (byte) 0);
        }
    }
}
