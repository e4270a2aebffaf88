package lanvario.emv.config;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** One BER-TLV data object of the reader and integration messages: tag, length, value. */
public class Tlv {

    private final NotificationFragment tag;
    private final byte[] value;

    public Tlv(NotificationFragment tag, byte[] value) {
        this.tag = tag;
        this.value = value.clone();
    }

    public static Tlv of(NotificationFragment tag, byte[] value) {
        return new Tlv(tag, value);
    }

    public NotificationFragment getTag() {
        return tag;
    }

    public byte[] getValue() {
        return value.clone();
    }

    public String getValueHex() {
        StringBuilder hex = new StringBuilder();
        for (byte b : value) {
            hex.append(String.format("%02X", b));
        }
        return hex.toString();
    }

    /** The BER length: one byte below 128, else 81 or 82 and the length. */
    public byte[] getLengthBytes() {
        int length = value.length;
        if (length < 0x80) {
            return new byte[]{(byte) length};
        }
        if (length <= 0xFF) {
            return new byte[]{(byte) 0x81, (byte) length};
        }
        return new byte[]{(byte) 0x82, (byte) (length >> 8), (byte) length};
    }

    public byte[] encode() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] tagBytes = tag.getBytes();
        byte[] length = getLengthBytes();
        out.write(tagBytes, 0, tagBytes.length);
        out.write(length, 0, length.length);
        out.write(value, 0, value.length);
        return out.toByteArray();
    }

    public static byte[] encodeList(List<Tlv> tlvs) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Tlv tlv : tlvs) {
            byte[] encoded = tlv.encode();
            out.write(encoded, 0, encoded.length);
        }
        return out.toByteArray();
    }

    /** Reads one object at the buffer's position and moves the position past it. */
    public static Tlv parse(ByteBuffer buffer) {
        int start = buffer.position();
        byte first = buffer.get();
        if ((first & 0x1F) == 0x1F) {
            byte next;
            do {
                next = buffer.get();
            } while ((next & 0x80) != 0);
        }
        byte[] tagBytes = new byte[buffer.position() - start];
        buffer.position(start);
        buffer.get(tagBytes);
        int length = buffer.get() & 0xFF;
        if (length > 0x80) {
            int count = length & 0x7F;
            length = 0;
            for (int i = 0; i < count; i++) {
                length = (length << 8) | (buffer.get() & 0xFF);
            }
        }
        byte[] value = new byte[length];
        buffer.get(value);
        return new Tlv(new NotificationFragment(tagBytes), value);
    }

    public static List<Tlv> parseAll(byte[] data) {
        List<Tlv> tlvs = new ArrayList<>();
        ByteBuffer buffer = ByteBuffer.wrap(data);
        while (buffer.hasRemaining()) {
            tlvs.add(parse(buffer));
        }
        return tlvs;
    }

    /** The first object with the tag, or null. */
    public static Tlv find(List<Tlv> tlvs, NotificationFragment tag) {
        for (Tlv tlv : tlvs) {
            if (Arrays.equals(tlv.tag.getBytes(), tag.getBytes())) {
                return tlv;
            }
        }
        return null;
    }
}
