/*
 * Checks Tlv's BER length and tag handling: a 200-byte value, a two-byte tag wrapping an encoded
 * field, parsing the nested fields back, and a two-byte tag read from raw bytes.
 */
package lanvario.emv.config;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import app.util.hex.HexUtils;

public class TlvTest {

    @Test
    public void longValuesTakeTheTwoByteLengthAndMultiByteTagsReadBack() {
        byte[] description = new byte[200];
        Arrays.fill(description, (byte) 'x');
        Tlv field = Tlv.create(new NotificationFragment(0x04), description);
        // 200 exceeds 127, so the length becomes 0x81 followed by one byte: 0xc8 = 200.
        assertEquals("81c8", HexUtils.bytesToHex(field.getLengthBytes()));

        byte[] message = Tlv.create(new NotificationFragment(0x3E55), field.getEncoded()).getEncoded();
        // The outer value is 1 tag byte + 2 length bytes + 200 = 203 = 0xcb, behind the tag bytes
        // 3e55. The first inner byte, 04, follows.
        assertEquals("3e5581cb04", HexUtils.bytesToHex(Arrays.copyOf(message, 5)));

        // read from the second byte, as the handlers do: 0x55 is a one-byte tag
        List<Tlv> fields = Tlv.parseAll(Tlv.parse(ByteBuffer.wrap(message, 1, message.length - 1)).getValue());
        assertArrayEquals(description, Tlv.find(fields, new NotificationFragment(HexUtils.hexToBytes("04"))).getValue());
        // A tag that is not among the parsed fields gives null.
        assertNull(Tlv.find(fields, new NotificationFragment(0x03)));

        // 0x9f has all five low bits set, so under BER the tag continues into 0x02. The length is
        // then 02 and the value is 0001, and re-encoding gives the same five bytes.
        Tlv twoByteTag = Tlv.parse(ByteBuffer.wrap(HexUtils.hexToBytes("9f02020001")));
        assertEquals("0001", twoByteTag.getValueHex());
        assertEquals("9f02020001", HexUtils.bytesToHex(twoByteTag.getEncoded()));
    }
}
