/*
 * Feeds one device info query frame to CardReaderStandIn over in-memory streams and parses its
 * reply with DeviceInfo.parseFull. It also builds a 37-byte compact record by hand for
 * DeviceInfo.parseCompact, whose tamper flag and little-endian fields it checks.
 */
package bluetooth.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.junit.Test;

import standin.CardReaderStandIn;

/**
 * The device info that the reader answers the 0x36/0x09 query with, read back by DeviceInfo.
 */
public class DeviceInfoTest {

    /** One command frame as ReaderCommand writes it: '>' command 0 length(2) data xor. */
    static byte[] commandFrame(int command, byte... data) {
        // 5 header bytes and 1 checksum byte around the data; byte 2 stays 0.
        byte[] frame = new byte[6 + data.length];
        frame[0] = '>';
        frame[1] = (byte) command;
        // The length is big-endian: high byte first.
        frame[3] = (byte) (data.length >> 8);
        frame[4] = (byte) data.length;
        System.arraycopy(data, 0, frame, 5, data.length);
        // XORs every byte before the last into the last, which starts at 0. For 0x36/0x09:
        // 0x3E^0x36 = 0x08, ^0x01 = 0x09, ^0x09 = 0x00.
        for (int i = 0; i < frame.length - 1; i++) {
            frame[frame.length - 1] ^= frame[i];
        }
        return frame;
    }

    @Test
    public void readsFullDeviceInfoFromTheReadersReply() {
        ByteArrayOutputStream toApp = new ByteArrayOutputStream();
        CardReaderStandIn reader = new CardReaderStandIn(new ByteArrayInputStream(commandFrame(0x36, (byte) 0x09)), toApp, false)
                .deviceInfo("00112233445566778899AABBCCDDEEFF", "LOADER", "FW BLUPAD55", "SS_PINPAD_APP", "2.1.0.7", "1.3.0.2", 305419896L);
        // Set by hand because serve is called directly here rather than through start.
        reader.running = true;
        reader.serve();

        byte[] reply = toApp.toByteArray();
        assertEquals(0, reply[1]); // a reply, not an event
        assertEquals(0, reply[2]); // status: no error
        // Strips the 5-byte header and the trailing checksum before parsing.
        DeviceInfo info = DeviceInfo.parseFull(Arrays.copyOfRange(reply, 5, reply.length - 1));

        assertEquals("00112233445566778899AABBCCDDEEFF", info.getCpuSerialNumber());
        assertEquals("FW BLUPAD55", info.getFirmwareName());
        assertEquals("SS_PINPAD_APP", info.getAppName());
        assertEquals("2.1.0.7", info.getFirmwareVersion());
        assertEquals("1.3.0.2", info.getAppVersion());
        assertEquals("305419896", info.getSerialNumber());
        assertFalse(info.isTampered());
    }

    @Test
    public void compactDeviceInfoMarksTamperAndReadsLittleEndianFields() {
        // Every byte not set below stays 0.
        byte[] data = new byte[37];
        data[1] = 4; data[2] = 3; data[3] = 2; data[4] = 1;          // firmware 1.2.3.4
        data[5] = (byte) 0xAB;                                         // CPU serial starts AB
        data[21] = 0x01; data[22] = 0x02;                              // serial 0x0201 = 513
        data[25] = 9;                                                  // PKFA 0.0.0.9

        DeviceInfo info = DeviceInfo.parseCompact(data);

        assertTrue(info.isTampered());
        assertEquals("1.2.3.4", info.getFirmwareVersion());
        // Bytes 5 to 20 are the CPU serial, written out in hex, so AB followed by a zero byte
        // reads "AB00".
        assertTrue(info.getCpuSerialNumber().startsWith("AB00"));
        assertEquals("513", info.getSerialNumber());
        assertEquals("0.0.0.9", info.getPkfaVersion());
    }
}
