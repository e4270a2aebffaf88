// Stand-in for the EMV contactless kernel library behind common.emv.* (the JCB, MELDEDEX and Pure
// kernels), which no registry serves: only the members the app and the tap-to-pay SDK call.
package common.emv.util;

/** A BER tag: one byte, or more when the low five bits of the first are all set. */
public class Tag {

    private final byte[] bytes;

    public Tag(byte[] bytes) {
        int length = 1;
        if ((bytes[0] & 0x1F) == 0x1F) {
            while (length < bytes.length && (bytes[length] & 0x80) != 0) {
                length++;
            }
            length++;
        }
        if (length != bytes.length) {
            throw new IllegalArgumentException("not one BER tag: " + HexUtil.encode(bytes));
        }
        this.bytes = bytes.clone();
    }

    public byte[] getBytes() {
        return bytes.clone();
    }

    public int length() {
        return bytes.length;
    }

    public boolean isConstructed() {
        return (bytes[0] & 0x20) != 0;
    }
}
