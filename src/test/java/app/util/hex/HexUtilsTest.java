/*
 * Checks that HexUtils turns hex text into bytes and back, refuses non-hex pairs, gives null for
 * empty text and writes an XOR checksum as two hex digits.
 */
package app.util.hex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.nio.charset.StandardCharsets;
import org.junit.Test;

public class HexUtilsTest {
    @Test
    public void hexAndBytesRoundTrip() {
        // The space between pairs is skipped.
        byte[] bytes = HexUtils.hexToBytes("0a ff");
        assertArrayEquals(new byte[] {0x0a, (byte) 0xff}, bytes);
        assertEquals("0aff", HexUtils.bytesToHex(bytes));
        // With the true flag each byte is followed by a space, so 2 bytes give 6 characters.
        assertEquals("0a ff ", new String(HexUtils.toHex(bytes, 0, 2, true), StandardCharsets.US_ASCII));
        assertNull(HexUtils.hexToBytes(""));
    }

    @Test
    public void checksumIsXorOfAllBytes() {
        // 0x12 XOR 0x34 = 0x26.
        assertEquals("26", HexUtils.checksumHex(new byte[] {0x12, 0x34}));
        // No bytes XOR to 0, still written as two digits.
        assertEquals("00", HexUtils.checksumHex(new byte[0]));
    }

    @Test(expected = NumberFormatException.class)
    public void nonHexPairIsRefused() {
        HexUtils.hexToBytes("zz");
    }
}
