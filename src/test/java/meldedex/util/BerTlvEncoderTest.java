/*
 * Checks that BerTlvEncoder turns a DataObjectList of hex strings into tag, length and value bytes
 * in insertion order, switches to a two-byte length at 127 bytes, and nests several lists inside
 * an added tag within an outer tag.
 */
package meldedex.util;

import static org.junit.Assert.assertEquals;

import common.emv.configuration.DataObjectList;
import common.emv.util.HexUtil;
import org.junit.Test;

import java.util.Arrays;

public class BerTlvEncoderTest {

    @Test
    public void encodesEachEntryAsTagLengthValueInOrder() {
        DataObjectList dol = new DataObjectList();
        dol.put("9F02", "000000001000");
        dol.put("5F2A", "0458");
        // Values are hex strings, so 12 characters give length 06 and 4 characters give length 02.
        assertEquals("9F0206000000001000" + "5F2A020458", HexUtil.encode(BerTlvEncoder.encode(dol)));
    }

    @Test
    public void valuesFrom127BytesTakeATwoByteLength() {
        DataObjectList dol = new DataObjectList();
        // 254 hex characters decode to 127 bytes, which the test expects as 81 7F. The total is 2
        // tag + 2 length + 127 bytes.
        char[] value = new char[254];
        Arrays.fill(value, 'A');
        dol.put("DF01", new String(value));
        byte[] encoded = BerTlvEncoder.encode(dol);
        assertEquals(2 + 2 + 127, encoded.length);
        assertEquals("DF01817F", HexUtil.encode(Arrays.copyOf(encoded, 4)));
    }

    @Test
    public void wrapsEachListInTheAddedTagInsideTheOuterTag() {
        DataObjectList first = new DataObjectList();
        first.put("9F06", "A0000000651010");
        DataObjectList second = new DataObjectList();
        second.put("9C", "00");
        // The 9F06 entry is 2 + 1 + 7 = 10 bytes, so EF0A. The 9C entry is 3 bytes, so EF03. The
        // outer length is 2 + 10 + 2 + 3 = 17 = 0x11.
        assertEquals("E1" + "11" + "EF0A" + "9F0607A0000000651010" + "EF03" + "9C0100",
                HexUtil.encode(BerTlvEncoder.encode(Arrays.asList(first, second), "E1", "EF")));
    }
}
