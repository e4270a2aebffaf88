/*
 * Checks TlvUtil's tag lookup, map parsing, status check and integer encoding on hand-built byte
 * lists, without Robolectric.
 */
package bluetooth.reader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import engine.EngineHolder;

/**
 * The reader's TLV lists: 2-byte tags, 2-byte lengths (3 for the 00A0/00B0 containers).
 */
public class TlvUtilTest {

    @BeforeClass
    public static void engineUp() {
        // TlvUtil runs only after the engine is marked set up, as ReaderSetup.configure does for
        // the Robolectric tests.
        EngineHolder.initialized = true;
    }

    static final byte[] CARD_DATA = {
            0x00, 0x5A, 0x00, 0x04, 0x41, 0x11, 0x11, 0x11,          // 005A PAN
            0x5F, 0x20, 0x00, 0x00,                                  // 5F20 empty
            0x00, (byte) 0xB0, 0x00, 0x00, 0x02, 0x12, 0x34,         // 00B0, 3-byte length
            (byte) 0xD0, 0x1E, 0x00, 0x01, 0x01                      // D01E result
    };

    @Test
    public void findsTagsAndSkipsContainersWithLongLengths() {
        assertEquals("41111111", TlvUtil.findTlvValue(CARD_DATA, "005A").toUpperCase());
        // Found only if the 00B0 length is read as three bytes (00 00 02); read as two, 00 00
        // would end it at once and 02 12 would be taken as the next tag. The lowercase tag matches
        // too.
        assertEquals("1234", TlvUtil.findTlvValue(CARD_DATA, "00b0"));
        // D01E comes after the container, so this also shows the walk went on past it.
        assertEquals("01", TlvUtil.findTlvValue(CARD_DATA, "D01E"));
        assertNull(TlvUtil.findTlvValue(CARD_DATA, "5F20")); // present but empty
        assertNull(TlvUtil.findTlvValue(CARD_DATA, "9F02"));
    }

    @Test
    public void parsesAMapOfTwoByteLengthEntriesInOrder() {
        byte[] list = {0x00, 0x5A, 0x00, 0x02, 0x12, 0x34, (byte) 0xD0, 0x21, 0x00, 0x01, (byte) 0xFF};
        Map<String, String> map = TlvUtil.parseTlvMap(list);
        // Keys keep the list's order; case is folded because the tests do not fix the hex case.
        assertEquals("[005a, d021]", map.keySet().toString().toLowerCase());
        assertEquals("ff", map.get(map.keySet().toArray()[1]).toLowerCase());
    }

    @Test
    public void statusWordAndIntEncoding() {
        assertTrue(TlvUtil.isSuccessStatus(new byte[]{0x01, (byte) 0x90, 0x00}));
        assertFalse(TlvUtil.isSuccessStatus(new byte[]{0x6A, (byte) 0x82}));
        assertArrayEquals(new byte[]{0x1E}, TlvUtil.encodeInt(30));
        assertArrayEquals(new byte[]{0x01, 0x2C}, TlvUtil.encodeInt(300));
    }
}
