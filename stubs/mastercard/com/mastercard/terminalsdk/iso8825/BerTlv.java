// Stand-in for the Mastercard terminal SDK (com.mastercard.terminalsdk), which no registry serves:
// only the members the app calls, doing the real work.
package com.mastercard.terminalsdk.iso8825;

import com.mastercard.terminalsdk.emv.Tag;
import com.mastercard.terminalsdk.utility.ByteArrayWrapper;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/** One BER-TLV data object (ISO/IEC 8825): a tag and its raw value. */
public class BerTlv {

    private final Tag tag;
    private byte[] value = new byte[0];

    public BerTlv(Tag tag) {
        this.tag = tag;
    }

    public Tag getTag() {
        return tag;
    }

    public byte[] getValue() {
        return value.clone();
    }

    public void setRawBytes(ByteArrayWrapper rawBytes) {
        this.value = rawBytes.getBytes();
    }

    /** Tag, BER length, value. */
    public byte[] toByteArray() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] tagBytes = tag.getTagBytes();
        out.write(tagBytes, 0, tagBytes.length);
        byte[] length = encodeLength(value.length);
        out.write(length, 0, length.length);
        out.write(value, 0, value.length);
        return out.toByteArray();
    }

    public static byte[] encodeLength(int length) {
        if (length < 0x80) {
            return new byte[]{(byte) length};
        }
        if (length <= 0xFF) {
            return new byte[]{(byte) 0x81, (byte) length};
        }
        return new byte[]{(byte) 0x82, (byte) (length >> 8), (byte) length};
    }

    /**
     * Parses a run of BER-TLV objects. Constructed objects (bit 6 of the first tag byte) are kept
     * and their content parsed as well, so the list holds every object at every depth, in order.
     * Padding bytes 00 and FF between objects are skipped.
     */
    public static List<BerTlv> parse(byte[] data) {
        List<BerTlv> objects = new ArrayList<>();
        parse(data, 0, data == null ? 0 : data.length, objects);
        return objects;
    }

    private static void parse(byte[] data, int from, int to, List<BerTlv> objects) {
        int i = from;
        while (i < to) {
            if (data[i] == 0x00 || data[i] == (byte) 0xFF) {
                i++;
                continue;
            }
            int tagStart = i;
            boolean constructed = (data[i] & 0x20) != 0;
            if ((data[i++] & 0x1F) == 0x1F) {
                while (i < to && (data[i] & 0x80) != 0) {
                    i++;
                }
                i++;
            }
            if (i >= to) {
                throw new IllegalArgumentException("truncated TLV");
            }
            byte[] tagBytes = java.util.Arrays.copyOfRange(data, tagStart, i);
            int length = data[i] & 0xFF;
            i++;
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
            BerTlv tlv = new BerTlv(new Tag(tagBytes, Tag.Format.b, 0, length, ""));
            tlv.value = java.util.Arrays.copyOfRange(data, i, i + length);
            objects.add(tlv);
            if (constructed) {
                parse(data, i, i + length, objects);
            }
            i += length;
        }
    }
}
