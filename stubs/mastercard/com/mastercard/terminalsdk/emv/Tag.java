// Stand-in for the Mastercard terminal SDK (com.mastercard.terminalsdk), which no registry serves:
// only the members the app calls, doing the real work.
package com.mastercard.terminalsdk.emv;

import java.util.Arrays;

/** An EMV data object's tag with its format and length bounds. */
public class Tag {

    /** EMV data formats: binary, numeric, compressed numeric, alphanumeric (special). */
    public enum Format { b, n, cn, an, ans }

    private final byte[] tagBytes;
    private final Format format;
    private final int minLength;
    private final int maxLength;
    private final String name;

    public Tag(byte[] tagBytes, Format format, int minLength, int maxLength, String name) {
        this.tagBytes = tagBytes.clone();
        this.format = format;
        this.minLength = minLength;
        this.maxLength = maxLength;
        this.name = name;
    }

    public byte[] getTagBytes() {
        return tagBytes.clone();
    }

    public Format getFormat() {
        return format;
    }

    /** True when a value of this length fits the tag's bounds. */
    public boolean accepts(int length) {
        return length >= minLength && length <= maxLength;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Tag && Arrays.equals(tagBytes, ((Tag) other).tagBytes);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(tagBytes);
    }
}
