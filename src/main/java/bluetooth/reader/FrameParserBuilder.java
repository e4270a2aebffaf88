/*
 * Collects framing settings through chainable setters, and build passes them to a new
 * BufferedFrameParser, so each build returns a separate parser over the current values. Unset
 * fields keep Java defaults: zero lengths and a null header, tailer and byte order; a null byte
 * order makes the parser read the length field as little-endian.
 */
package bluetooth.reader;

import java.nio.ByteOrder;

public final class FrameParserBuilder {

    public static final ByteOrder DEFAULT_BYTE_ORDER = ByteOrder.BIG_ENDIAN;

    public ByteOrder byteOrder;

    public int headerLength, tailerLength, lengthFieldSize, lengthOffset;

    public byte[] header, tailer;

    /**
     * Default cap on the payload length; no setter changes it, so only a direct assignment does.
     */
    public int maxDataLength = 10000;

    public FrameParserBuilder() {
    }

    public static FrameParserBuilder create() {
        return new FrameParserBuilder();
    }

    public FrameParser build() {
        return new BufferedFrameParser(headerLength, header, tailerLength, tailer, lengthOffset, lengthFieldSize, byteOrder, maxDataLength);
    }

    /**
     * Shortcut for a two-byte big-endian length field at off.
     */
    public FrameParserBuilder setLengthOffset(int off) {
        return setLengthField(off, 2, DEFAULT_BYTE_ORDER);
    }

    public FrameParserBuilder setLengthField(final int off, final int length, final ByteOrder order) {
        this.lengthOffset = off;
        this.lengthFieldSize = length;
        this.byteOrder = order;
        return this;
    }

    /**
     * Stores a one-byte header pattern. header_length is kept separately and sets how many bytes
     * count as header in the frame size, so it may exceed the single matched byte.
     */
    public FrameParserBuilder setHeader(final int header_length, final byte header) {
        this.headerLength = header_length;
        this.header = new byte[]{header};
        return this;
    }

    /**
     * Sets a tailer length with no bytes to check, so the parser only reserves tailer_length bytes
     * after the payload.
     */
    public FrameParserBuilder setTailerLength(final int tailer_length) {
        return setTailer(tailer_length, null);
    }

    public FrameParserBuilder setTailer(final int tailer_length, final byte[] tailer) {
        this.tailerLength = tailer_length;
        this.tailer = tailer;
        return this;
    }
}
