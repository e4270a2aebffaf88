// Stand-in for the tap-to-pay SDK my.com.elnefen.ssfasstapsdk (SSValbenoSDK), which no registry serves:
// only the members the app calls, doing the real work.
package my.com.elnefen.ssfasstapsdk.common;

import java.util.Arrays;
import java.util.Map;

public final class Utils {

    private Utils() {
    }

    /**
     * Puts each top-level TLV object of data into map under its tag as four hex digits (one-byte
     * tags with a leading 00, e.g. 5A as "005A", 9F02 as "9F02").
     */
    public static void parseTLVStringMap(byte[] data, Map<String, byte[]> map) {
        int i = 0;
        while (i < data.length) {
            if (data[i] == 0x00 || data[i] == (byte) 0xFF) {
                i++;
                continue;
            }
            int tag = data[i++] & 0xFF;
            if ((tag & 0x1F) == 0x1F) {
                do {
                    tag = (tag << 8) | (data[i] & 0xFF);
                } while ((data[i++] & 0x80) != 0);
            }
            int length = data[i++] & 0xFF;
            if (length > 0x80) {
                int count = length & 0x7F;
                length = 0;
                for (int k = 0; k < count; k++) {
                    length = (length << 8) | (data[i++] & 0xFF);
                }
            }
            if (i + length > data.length) {
                throw new IllegalArgumentException("TLV length past the data");
            }
            map.put(String.format("%04X", tag), Arrays.copyOfRange(data, i, i + length));
            i += length;
        }
    }
}
