// Stand-in for the EMV contactless kernel library behind common.emv.* (the JCB, MELDEDEX and Pure
// kernels), which no registry serves: only the members the app and the tap-to-pay SDK call.
package common.emv.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** A BER-TLV object, with the length coding and the parser the kernels use. */
public class BerTlv {

    private final Tag tag;
    private final byte[] value;

    public BerTlv(Tag tag, byte[] value) {
        this.tag = tag;
        this.value = value.clone();
    }

    public Tag getTag() {
        return tag;
    }

    public byte[] getValue() {
        return value.clone();
    }

    /** Short form below 127, else 81/82/83/84 and the length's bytes (127 is 81 7F). */
    public static byte[] encodeLength(int length) {
        if (length < 0x7F) {
            return new byte[]{(byte) length};
        }
        int count = length <= 0xFF ? 1 : length <= 0xFFFF ? 2 : length <= 0xFFFFFF ? 3 : 4;
        byte[] out = new byte[count + 1];
        out[0] = (byte) (0x80 | count);
        for (int i = 0; i < count; i++) {
            out[count - i] = (byte) (length >> (8 * i));
        }
        return out;
    }

    /** Every object at every depth, in order; 00 and FF padding between objects is skipped. */
    public static List<BerTlv> parse(byte[] data) {
        List<BerTlv> objects = new ArrayList<>();
        parse(data, 0, data.length, objects);
        return objects;
    }

    private static void parse(byte[] data, int from, int to, List<BerTlv> objects) {
        int i = from;
        while (i < to) {
            if (data[i] == 0x00 || data[i] == (byte) 0xFF) {
                i++;
                continue;
            }
            int start = i;
            if ((data[i++] & 0x1F) == 0x1F) {
                while (i < to && (data[i] & 0x80) != 0) {
                    i++;
                }
                i++;
            }
            if (i >= to) {
                throw new IllegalArgumentException("truncated TLV");
            }
            Tag tag = new Tag(Arrays.copyOfRange(data, start, i));
            int length = data[i++] & 0xFF;
            if (length > 0x80) {
                int count = length & 0x7F;
                length = 0;
                for (int k = 0; k < count; k++) {
                    length = (length << 8) | (data[i++] & 0xFF);
                }
            }
            if (i + length > to) {
                throw new IllegalArgumentException("TLV length past the data");
            }
            objects.add(new BerTlv(tag, Arrays.copyOfRange(data, i, i + length)));
            if (tag.isConstructed()) {
                parse(data, i, i + length, objects);
            }
            i += length;
        }
    }
}
