package util;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** A BER-TLV data object found in EMV data, e.g. the E3 template or 9F21 inside it. */
public class TlvNode {

    private final byte[] tag;
    private final byte[] value;

    public TlvNode(byte[] tag, byte[] value) {
        this.tag = tag;
        this.value = value;
    }

    /**
     * The first object with the tag number (e.g. 0xE3, 0x9F21, 0xDF8118), searched depth first
     * through the constructed templates; null when the data is null or holds no such object.
     */
    public static TlvNode find(byte[] data, int tag) {
        if (data == null) {
            return null;
        }
        return find(data, 0, data.length, tag);
    }

    private static TlvNode find(byte[] data, int from, int to, int wanted) {
        int i = from;
        while (i < to) {
            if (data[i] == 0x00 || data[i] == (byte) 0xFF) {
                i++;
                continue;
            }
            int start = i;
            boolean constructed = (data[i] & 0x20) != 0;
            int tag = data[i] & 0xFF;
            if ((data[i++] & 0x1F) == 0x1F) {
                do {
                    if (i >= to) {
                        return null;
                    }
                    tag = (tag << 8) | (data[i] & 0xFF);
                } while ((data[i++] & 0x80) != 0);
            }
            if (i >= to) {
                return null;
            }
            byte[] tagBytes = Arrays.copyOfRange(data, start, i);
            int length = data[i++] & 0xFF;
            if (length > 0x80) {
                int count = length & 0x7F;
                length = 0;
                for (int k = 0; k < count && i < to; k++) {
                    length = (length << 8) | (data[i++] & 0xFF);
                }
            }
            if (i + length > to) {
                return null;
            }
            if (tag == wanted) {
                return new TlvNode(tagBytes, Arrays.copyOfRange(data, i, i + length));
            }
            if (constructed) {
                TlvNode inner = find(data, i, i + length, wanted);
                if (inner != null) {
                    return inner;
                }
            }
            i += length;
        }
        return null;
    }

    /** A primitive object of the tag's bytes (e.g. 9F 66) and its value; a null value is empty. */
    public static TlvNode create(byte[] tag, byte[] value) {
        return new TlvNode(tag, value == null ? new byte[0] : value);
    }

    /** The top-level objects of the data in order, e.g. each tag of a kernel's data record. */
    public static List<TlvNode> parse(byte[] data) {
        List<TlvNode> nodes = new ArrayList<>();
        int i = 0;
        while (i < data.length) {
            if (data[i] == 0x00 || data[i] == (byte) 0xFF) {
                i++;
                continue;
            }
            int start = i;
            if ((data[i++] & 0x1F) == 0x1F) {
                while (i < data.length && (data[i++] & 0x80) != 0) {
                }
            }
            if (i >= data.length) {
                break;
            }
            byte[] tagBytes = Arrays.copyOfRange(data, start, i);
            int length = data[i++] & 0xFF;
            if (length > 0x80) {
                int count = length & 0x7F;
                length = 0;
                for (int k = 0; k < count && i < data.length; k++) {
                    length = (length << 8) | (data[i++] & 0xFF);
                }
            }
            if (i + length > data.length) {
                break;
            }
            nodes.add(new TlvNode(tagBytes, Arrays.copyOfRange(data, i, i + length)));
            i += length;
        }
        return nodes;
    }

    public byte[] getValue() {
        return value;
    }

    /** The value as uppercase hex, e.g. "20" for a refund's 9C. */
    public String getHexValue() {
        StringBuilder hex = new StringBuilder(value.length * 2);
        for (byte b : value) {
            hex.append(String.format("%02X", b));
        }
        return hex.toString();
    }

    /** The whole object: tag, BER length, value. */
    public byte[] getBytes() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(tag, 0, tag.length);
        if (value.length < 0x80) {
            out.write(value.length);
        } else if (value.length <= 0xFF) {
            out.write(0x81);
            out.write(value.length);
        } else {
            out.write(0x82);
            out.write(value.length >> 8);
            out.write(value.length & 0xFF);
        }
        out.write(value, 0, value.length);
        return out.toByteArray();
    }
}
