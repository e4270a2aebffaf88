package lanvario.emv.config;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import app.util.hex.HexUtils;

/**
 * One BER-TLV data object: the tag bytes, the length (one byte below 128, else 0x81 or 0x82 and the
 * length bytes) and the value. The third-party UDP and BLE messages are a TLV tagged 3E55 whose
 * value is a list of TLVs, one per field.
 */
public final class Tlv {

    private final NotificationFragment tag;
    private final byte[] value;

    public Tlv(byte[] tag, byte[] value) {
        this(new NotificationFragment(tag), value);
    }

    private Tlv(NotificationFragment tag, byte[] value) {
        this.tag = tag;
        this.value = value != null ? value.clone() : new byte[0];
    }

    public static Tlv create(NotificationFragment tag, byte[] value) {
        return new Tlv(tag, value);
    }

    /**
     * Reads one TLV from the buffer's position and leaves the position after it. A tag whose first
     * byte has the low five bits set goes on while the following bytes have their top bit set.
     * Throws IllegalArgumentException when the buffer ends before the length says.
     */
    public static Tlv parse(ByteBuffer buffer) {
        ByteArrayOutputStream tagBytes = new ByteArrayOutputStream();
        byte first = buffer.get();
        tagBytes.write(first);
        if ((first & 0x1F) == 0x1F) {
            byte next;
            do {
                next = buffer.get();
                tagBytes.write(next);
            } while ((next & 0x80) != 0);
        }
        int length = buffer.get() & 0xFF;
        if ((length & 0x80) != 0) {
            int count = length & 0x7F;
            length = 0;
            for (int i = 0; i < count; i++) {
                length = (length << 8) | (buffer.get() & 0xFF);
            }
        }
        if (length > buffer.remaining()) {
            throw new IllegalArgumentException("TLV " + HexUtils.bytesToHex(tagBytes.toByteArray())
                    + " needs " + length + " bytes, " + buffer.remaining() + " left");
        }
        byte[] value = new byte[length];
        buffer.get(value);
        return new Tlv(new NotificationFragment(tagBytes.toByteArray()), value);
    }

    /**
     * All the TLVs written one after another in data.
     */
    public static List<Tlv> parseAll(byte[] data) {
        List<Tlv> tlvs = new ArrayList<Tlv>();
        ByteBuffer buffer = ByteBuffer.wrap(data);
        while (buffer.hasRemaining()) {
            tlvs.add(parse(buffer));
        }
        return tlvs;
    }

    /**
     * The first TLV of the list with the tag, or null.
     */
    public static Tlv find(List<Tlv> tlvs, NotificationFragment tag) {
        for (Tlv tlv : tlvs) {
            if (tlv.tag.equals(tag)) {
                return tlv;
            }
        }
        return null;
    }

    public byte[] getValue() {
        return value.clone();
    }

    public String getValueHex() {
        return value.length == 0 ? "" : HexUtils.bytesToHex(value);
    }

    public byte[] getLengthBytes() {
        int length = value.length;
        if (length < 0x80) {
            return new byte[] {(byte) length};
        }
        if (length <= 0xFF) {
            return new byte[] {(byte) 0x81, (byte) length};
        }
        return new byte[] {(byte) 0x82, (byte) (length >> 8), (byte) length};
    }

    public byte[] getEncoded() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] tagBytes = tag.getBytes();
        byte[] lengthBytes = getLengthBytes();
        out.write(tagBytes, 0, tagBytes.length);
        out.write(lengthBytes, 0, lengthBytes.length);
        out.write(value, 0, value.length);
        return out.toByteArray();
    }

    /** The TLVs one after the other, each encoded as getEncoded gives it. */
    public static byte[] encodeList(List<Tlv> tlvs) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Tlv tlv : tlvs) {
            byte[] encoded = tlv.getEncoded();
            out.write(encoded, 0, encoded.length);
        }
        return out.toByteArray();
    }
}
