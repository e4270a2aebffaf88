package lanvario.emv.config;

import java.util.Arrays;

/** A BER-TLV tag: its bytes, from a tag number (e.g. 0x17) or from the bytes themselves. */
public class NotificationFragment {

    private final byte[] bytes;

    public NotificationFragment(int tag) {
        int length = tag > 0xFFFF ? 3 : tag > 0xFF ? 2 : 1;
        bytes = new byte[length];
        for (int i = 0; i < length; i++) {
            bytes[i] = (byte) (tag >> (8 * (length - 1 - i)));
        }
    }

    public NotificationFragment(byte[] bytes) {
        this.bytes = bytes.clone();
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
}
