// Stand-in for the Mastercard terminal SDK (com.mastercard.terminalsdk), which no registry serves:
// only the members the app calls, doing the real work.
package com.mastercard.terminalsdk.utility;

/** A byte array as the SDK passes values around; the String form is hex text. */
public class ByteArrayWrapper {

    private final byte[] bytes;

    public ByteArrayWrapper(byte[] bytes) {
        this.bytes = bytes == null ? new byte[0] : bytes.clone();
    }

    public ByteArrayWrapper(String hex) {
        this(ByteUtility.hexStringToByteArray(hex));
    }

    public byte[] getBytes() {
        return bytes.clone();
    }
}
