/*
 * Checks the byte helpers in ByteArrays: packed-decimal encoding padded to a length, int-to-bytes,
 * repeating XOR, zeroing an array in place and draining a stream.
 */
package app.codec;

import static org.junit.Assert.assertArrayEquals;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.junit.Test;

public class ByteArraysTest {
    @Test
    public void bcdIsLeftPaddedToTheGivenLength() {
        // Each byte holds two decimal digits. 12345 has five digits, so it packs as 01 23 45, and
        // one zero byte in front pads it to four.
        assertArrayEquals(new byte[] {0x00, 0x01, 0x23, 0x45}, ByteArrays.deriveBytes(12345, 4));
        assertArrayEquals(new byte[] {0x00, 0x00, 0x00, 0x00, 0x10, 0x00}, ByteArrays.deriveBytes(1000, 6));
        // a shorter length does not truncate
        assertArrayEquals(new byte[] {0x01, 0x23, 0x45}, ByteArrays.deriveBytes(12345, 2));
    }

    @Test
    public void conversions() {
        assertArrayEquals(new byte[] {1, 2, 3, 4}, ByteArrays.intToBytes(0x01020304));
        // the second array repeats across the first
        assertArrayEquals(new byte[] {0x0f, 0x0f, 0x0f}, ByteArrays.xor(new byte[] {0x0e, 0x0d, 0x0e}, new byte[] {0x01, 0x02}));
        byte[] secret = {1, 2, 3};
        ByteArrays.clear(secret);
        assertArrayEquals(new byte[3], secret);
    }

    @Test
    public void readAllReadsTheWholeStream() throws IOException {
        byte[] data = new byte[3000];
        // With the last of the 3000 bytes set, a tail that is lost or zeroed makes the comparison
        // fail.
        data[2999] = 7;
        assertArrayEquals(data, ByteArrays.readAll(new ByteArrayInputStream(data)));
    }
}
