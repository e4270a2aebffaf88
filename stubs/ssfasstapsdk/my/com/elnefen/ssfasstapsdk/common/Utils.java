// Stand-in for the tap-to-pay SDK my.com.elnefen.ssfasstapsdk (SSValbenoSDK), which no registry serves:
// only the members the app calls, doing the real work.
package my.com.elnefen.ssfasstapsdk.common;

import java.util.Arrays;
import java.util.Map;

public final class Utils {

    private Utils() {
    }

    /**
     * Puts each data object of the SDK's record format (a two-byte tag, a two-byte length, the
     * value; as bluetooth.reader.TlvUtil reads it) into map under its tag as four hex digits,
     * e.g. "00E0", "D01E", "9F02".
     */
    public static void parseTLVStringMap(byte[] data, Map<String, byte[]> map) {
        int i = 0;
        while (i + 4 <= data.length) {
            int tag = ((data[i] & 0xFF) << 8) | (data[i + 1] & 0xFF);
            int length = ((data[i + 2] & 0xFF) << 8) | (data[i + 3] & 0xFF);
            i += 4;
            if (i + length > data.length) {
                throw new IllegalArgumentException("record length past the data");
            }
            map.put(String.format("%04X", tag), Arrays.copyOfRange(data, i, i + length));
            i += length;
        }
    }

    /** One data object in the SDK's record format. */
    public static byte[] record(int tag, byte[] value) {
        byte[] out = new byte[value.length + 4];
        out[0] = (byte) (tag >> 8);
        out[1] = (byte) tag;
        out[2] = (byte) (value.length >> 8);
        out[3] = (byte) value.length;
        System.arraycopy(value, 0, out, 4, value.length);
        return out;
    }
}
