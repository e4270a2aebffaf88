/*
 * Builds BER-TLV byte arrays from DataObjectList maps, where each key is a hex tag and each value
 * is hex data. Each buffer is sized in advance from the hex string lengths and then filled. The
 * counts from lengthFieldSize must therefore match the bytes that BerTlv.encodeLength writes, or
 * ByteBuffer.put overflows.
 */
package meldedex.util;

import common.emv.configuration.DataObjectList;
import common.emv.util.BerTlv;
import common.emv.util.HexUtil;
import common.emv.util.Tag;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;

public class BerTlvEncoder {
    /**
     * Bytes needed for a length field: 1 below 127, then one prefix byte plus 1, 2, 3 or 4 length
     * bytes. For example, 126 gives 1, 200 gives 2 and 300 gives 3.
     */
    public static int lengthFieldSize(int totalLen) {
        if (totalLen < 127)
            return 1;
        if (totalLen <= (1 << 8) - 1)
            return 2;
        if (totalLen <= (1 << 16) - 1)
            return 3;
        if (totalLen <= (1 << 24) - 1)
            return 4;
        return 5;
    }

    public static byte[] encode(DataObjectList dol) {
        if (dol == null)
            return null;

        // The buffer is sized exactly, so array() returns only encoded bytes with no unused tail.
        ByteBuffer buffer = ByteBuffer.allocate(BerTlvEncoder.totalLength(dol));
        for (Map.Entry<String, String> entry : dol.entrySet()) {
            Tag tag = new Tag(HexUtil.decode(entry.getKey()));
            byte[] value = HexUtil.decode(entry.getValue());

            buffer.put(tag.getBytes());
            buffer.put(BerTlv.encodeLength(value.length));
            buffer.put(value);
        }

        return buffer.array();
    }

    public static int totalLength(DataObjectList dol) {
        int total = 0;
        for (Map.Entry<String, String> entry : dol.entrySet()) {
            // Two hex characters make one byte. For example, key "9F02" with value "000000001000"
            // adds 2 + 1 + 6 = 9.
            int tagLen = entry.getKey().length() / 2;
            int valueLen = entry.getValue().length() / 2;
            total += (tagLen + lengthFieldSize(valueLen) + valueLen);
        }

        return total;
    }

    /**
     * Wraps each list as a value under addTag, and all of them together under the outer tag. A
     * null dols gives null.
     */
    public static byte[] encode(List<DataObjectList> dols, String tag, String addTag) {
        if (dols == null)
            return null;

        int totalLength = 0;
        int len = 0;
        int i = 0;
        for (i = 0; i < dols.size(); i++) {
            len = BerTlvEncoder.totalLength(dols.get(i));
            // For example, two lists of 9 bytes each under a 1-byte addTag add (1 + 1 + 9) × 2 =
            // 22.
            totalLength += (addTag.length() >> 1) + lengthFieldSize(len) + len;
        }

        ByteBuffer buffer = ByteBuffer.allocate(totalLength +
                lengthFieldSize(totalLength) + (tag.length() >> 1));

        Tag tp = new Tag(HexUtil.decode(tag));
        buffer.put(tp.getBytes());
        // remaining() equals the length field plus the content. Each branch subtracts a guessed
        // field size from 1 to 5 and keeps the first guess that fits. For example, content 22
        // leaves 23, and 22 is below 127, so one byte is used.
        len = buffer.remaining() - 1;
        if (len < 127) {
            buffer.put(BerTlv.encodeLength(len));
        }
        else {
            len = buffer.remaining() - 2;
            if (len <= ((1 << 8) - 1)) {
                buffer.put(BerTlv.encodeLength(len));
            }
            else {
                len = buffer.remaining() - 3;
                if (len <= ((1 << 16) - 1)) {
                    buffer.put(BerTlv.encodeLength(len));
                }
                else {
                    len = buffer.remaining() - 4;
                    if (len <= ((1 << 24) - 1)) {
                        buffer.put(BerTlv.encodeLength(len));
                    }
                    else {
                        len = buffer.remaining() - 5;
                        buffer.put(BerTlv.encodeLength(len));
                    }
                }
            }
        }

        Tag addTp = new Tag(HexUtil.decode(addTag));
        for (i = 0; i < dols.size(); i++) {
            // Each list is encoded again here. Its length equals the totalLength counted above, so
            // the buffer fills exactly.
            byte[] add = BerTlvEncoder.encode(dols.get(i));

            buffer.put(addTp.getBytes());
            buffer.put(BerTlv.encodeLength(add.length));
            buffer.put(add);
        }

        return buffer.array();
    }
}
