package lanvario.emv.config;

import java.util.Arrays;

import app.util.hex.HexUtils;

/**
 * The tag of a BER-TLV data object, kept as its encoded bytes: new NotificationFragment(0x3E55)
 * and new NotificationFragment(HexUtils.hexToBytes("3E55")) are the same tag.
 */
public final class NotificationFragment {

    private final byte[] bytes;

    public NotificationFragment(byte[] bytes) {
        this.bytes = bytes.clone();
    }

    /**
     * The tag number written big-endian in as few bytes as it needs: 0x21 is one byte, 0x3E55 two.
     */
    public NotificationFragment(int tag) {
        int size = 1;
        while (size < 4 && (tag >>> (8 * size)) != 0) {
            size++;
        }
        bytes = new byte[size];
        for (int i = 0; i < size; i++) {
            bytes[i] = (byte) (tag >>> (8 * (size - 1 - i)));
        }
    }

    public byte[] getBytes() {
        return bytes.clone();
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof NotificationFragment && Arrays.equals(bytes, ((NotificationFragment) other).bytes);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(bytes);
    }

    @Override
    public String toString() {
        return HexUtils.bytesToHex(bytes);
    }
}
