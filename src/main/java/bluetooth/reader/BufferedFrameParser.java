/*
 * Reassembles framed packets from a byte stream. parse appends each incoming chunk to a growable
 * buffer and then scans it for frames made of a header, a payload whose length is read from a
 * length field, and a tailer. A complete frame that passes the tailer check and the listener's
 * isValidFrame is removed from the buffer and passed to its onData. Bytes before a header, frames
 * with an out-of-range length or a wrong tailer, and rejected frames are dropped. enqueue and
 * dequeue share the buffer and its fill count under the object's lock, and the listener must be
 * set before data arrives.
 */
package bluetooth.reader;

import cardreader.BaseDeviceManager;
import app.util.hex.HexUtils;

import java.nio.ByteOrder;
import java.util.Arrays;

/**
 * Frame Parser
 */
public class BufferedFrameParser implements FrameParser {

    /**
     * Largest payload length accepted from the length field; a larger or negative value makes the
     * parser drop bytes instead of waiting for more.
     */
    public final int maxDataLength;

    /**
     * Width in bytes of the length field, and its position counted from the first header byte of a
     * frame.
     */
    public final int lengthFieldSize, lengthFieldOffset;

    /**
     * Byte order of the length field; any value other than BIG_ENDIAN, null included, is read as
     * little-endian.
     */
    public final ByteOrder byteOrder;

    /**
     * Expected header and tailer bytes. A null header means a frame starts wherever the unread
     * data starts, and a null tailer skips the tailer check.
     */
    public final byte[] header, tailer;

    /**
     * Header and tailer lengths count toward the frame size even when the header or tailer bytes
     * are null. minPacketLength is their sum: the least data needed before a frame is looked for.
     */
    public final int headerLength, tailerLength, minPacketLength;

    /**
     * Receives accepted frames; parseBuffer and dispatchPacket call it without a null check.
     */
    public FrameParser.FrameListener listener;

    /**
     * Unparsed bytes start at index 0, and only the first bufferLength bytes are valid; the rest
     * of the array is spare capacity.
     */
    public byte[] buffer;

    public int bufferLength;

    /**
     *
     * @param hl header length
     * @param hv header bytes
     * @param tl tailer length
     * @param tv tailer bytes
     * @param lfoff length offset
     * @param lfs length field size
     * @param bo byte order
     * @param mdl max data length
     */
    public BufferedFrameParser(final int hl, final byte[] hv, final int tl, final byte[] tv, final int lfoff, final int lfs, final ByteOrder bo, final int mdl) {
        // A frame holds at least its header and tailer, so fewer buffered bytes cannot form one.
        this.minPacketLength = hl + tl;
        this.header = hv;
        this.tailer = tv;
        this.headerLength = hl;
        this.tailerLength = tl;
        this.lengthFieldSize = lfs;
        this.lengthFieldOffset = lfoff;
        this.byteOrder = bo;
        this.maxDataLength = mdl;
        this.bufferLength = 0;
        // Initial capacity; enqueue grows the array when incoming data would not fit.
        this.buffer = new byte[100000];
    }

    /**
     * Used to cap how many bytes are dropped after an out-of-range length.
     */
    public static int min2(final int a, final int b) {
        return a > b ? b : a;
    }

    @Override
    public void parse(final byte[] data) {
        // Null or empty input is ignored. Otherwise the data is appended first, so a frame split
        // over several calls is completed from bytes kept from earlier calls.
        if (null != data && data.length > 0) {
            enqueue(data);
            parseBuffer();
        }
    }

    /**
     * Removes the bytes up to index length + bytes from the front of the buffer and returns those
     * from index length on, so the bytes before length are discarded. Example: with 10 buffered
     * bytes, dequeue(3, 4) returns bytes 3 to 6 and moves bytes 7 to 9 to indexes 0 to 2. When the
     * range runs past the buffered data, all buffered bytes, including those before length, are
     * returned and the buffer is emptied.
     */
    public final synchronized byte[] dequeue(final int length, final int bytes) {
        // end index of the range taken out of the buffer
        final int dequeueLength = length + bytes;
        if (dequeueLength > bufferLength) {
            if (BaseDeviceManager.getFactory().getLogger().isErrorEnabled()) {
                BaseDeviceManager.getFactory().getLogger().error("dequeue, dequeueLength > pos where " + dequeueLength + " > " + bufferLength);
            }
            final int tempLength = bufferLength;
            //set 0 to local
            this.bufferLength = 0;

            return Arrays.copyOf(buffer, tempLength);
        } else {
            final int diff = bufferLength - dequeueLength;
            final byte[] initBuffer = new byte[diff];
            final byte[] result = Arrays.copyOfRange(buffer, length, dequeueLength);
            if (diff >= 0) {
                System.arraycopy(buffer, dequeueLength, initBuffer, 0, diff);
                System.arraycopy(initBuffer, 0, buffer, 0, diff);
            }
            bufferLength = diff;

            return result;
        }
    }

    /**
     * Each pass of the loop takes one frame off the front of the buffer. The loop ends when the
     * buffer is empty or too short, or when bad bytes are dropped; after a drop, the remaining
     * bytes are parsed only on the next parse call.
     */
    public final void parseBuffer() {
        while (true) {
            int localBufferLength = 0;

            synchronized (this) {
                // Snapshot of the fill count, read under the same lock that enqueue and dequeue
                // hold.
                localBufferLength = bufferLength;
            }

            // Offset of the candidate frame start; the header search moves it past unmatched
            // bytes.
            int dataIndex = 0;

            if (localBufferLength == 0) {
                return;
            }

            // With no header or tailer length configured there is no framing, so everything
            // buffered goes to the listener as one message.
            if (minPacketLength <= 0) {
                dispatchPacket(dataIndex, localBufferLength);
                return;
            }

            if ((localBufferLength + dataIndex) < minPacketLength) {
                // Not enough to parse the basic packet
                if (BaseDeviceManager.getFactory().getLogger().isDebugEnabled()) {
                    BaseDeviceManager.getFactory().getLogger().debug("bfr_parser", "Not enough data [Basic Header + Tailer]");
                }
                break;
            }

            // Ends true when a header matched at dataIndex or when no header is configured. It
            // ends false only when the search ran out of bytes without a match.
            boolean noDataHeader = true;

            // Find a data header
            while ((localBufferLength - dataIndex) >= minPacketLength) {
                if (header != null) {
                    noDataHeader = true;
                    // Compares the header bytes at the current offset and stops at the first
                    // mismatch.
                    for (int i = 0; (noDataHeader && i < header.length); ++i) {
                        noDataHeader &= (header[i] == buffer[dataIndex + i]);
                    }

                    if (noDataHeader) {
                        if (BaseDeviceManager.getFactory().getLogger().isDebugEnabled()) {
                            BaseDeviceManager.getFactory().getLogger().debug("bfr_parser", "Found header");
                        }
                        break;
                    }

                    dataIndex++;
                } else {
                    // Without a header the frame starts at the current position
                    break;
                }
            }

            // Bytes left in the buffer from the frame start
            final int remainingLength = localBufferLength - dataIndex;

            // No header in the scanned range: the bytes before dataIndex are discarded, and the
            // last minPacketLength - 1 bytes stay, since a header may begin among them and be
            // completed by later data.
            if (!noDataHeader) {
                if (BaseDeviceManager.getFactory().getLogger().isDebugEnabled()) {
                    BaseDeviceManager.getFactory().getLogger().debug("bfr_parser", "Still no data header found, dequeue all ");
                }

                dequeue(0, dataIndex);
                return;
            } else {
                if (BaseDeviceManager.getFactory().getLogger().isDebugEnabled()) {
                    BaseDeviceManager.getFactory().getLogger().debug("bfr_parser", "Header found with subset of data = " +
                            HexUtils.bytesToHex(Arrays.copyOfRange(buffer, dataIndex, localBufferLength)));
                }
            }

            int dataLength = 0;

            // Builds the payload length from lengthFieldSize bytes at lengthFieldOffset within the
            // frame. Example with a 2-byte field holding 01 02: big-endian gives 0x0102 = 258, and
            // little-endian gives 0x0201 = 513.
            if ((byteOrder == ByteOrder.BIG_ENDIAN)) {
                for (int i = 0; i < lengthFieldSize; ++i) {
                    dataLength |= ((buffer[lengthFieldOffset + dataIndex + i] & 0xFF) << (8 * (lengthFieldSize - i - 1)));
                }
            } else {
                for (int i = lengthFieldSize; i > 0; --i) {
                    dataLength |= ((buffer[lengthFieldOffset + dataIndex + (i - 1)] & 0xFF) << (8 * (i - 1)));
                }
            }

            if (BaseDeviceManager.getFactory().getLogger().isDebugEnabled()) {
                BaseDeviceManager.getFactory().getLogger().debug("bfr_parser", "currentDataLength = " + dataLength);
            }

            // If data exceeds the maximum allowed, then skip this data
            if (dataLength < 0 || dataLength > maxDataLength) {
                if (BaseDeviceManager.getFactory().getLogger().isErrorEnabled()) {
                    BaseDeviceManager.getFactory().getLogger().error("currentDataLength = " + dataLength);

                    BaseDeviceManager.getFactory().getLogger().error("currentDataLength > maxDataLength, dequeue all the local data out, " +
                            "which equal to " + "min( localLength - offset(" + remainingLength + ") | " +
                            "currentDataLength ) ");
                }

                // A negative value, as from a 4-byte field with its top bit set, drops everything
                // from the frame start. A too-large one drops at most dataLength bytes from there,
                // so with 5 bytes left and a length of 20000, all 5 go. In both cases the bytes
                // before dataIndex go too.
                dequeue(dataIndex, dataLength < 0 ? remainingLength : min2(dataLength, remainingLength));
                return;
            }

            // The length field counts only the payload. Example: header 2, payload 5 and tailer 1
            // give an 8-byte frame.
            int frameLength = headerLength + dataLength + tailerLength;
            // An incomplete frame stays in the buffer, header included, until more data arrives.
            if (frameLength > remainingLength) {
                // wait for enough data in the buffer
                if (BaseDeviceManager.getFactory().getLogger().isDebugEnabled()) {
                    BaseDeviceManager.getFactory().getLogger().debug("bfr_parser", "Not enough data");
                }
                return;
            } else if (tailer != null) {
                boolean validTrailer = true;
                for (int i = 0; (validTrailer && i < tailer.length); ++i) {
                    // The tailer is expected right after the payload, headerLength + dataLength
                    // bytes past the frame start.
                    validTrailer &= (buffer[headerLength + dataIndex + dataLength + i] == tailer[i]);
                }

                if (!validTrailer) {
                    // Wrong suffix
                    if (BaseDeviceManager.getFactory().getLogger().isErrorEnabled()) {
                        BaseDeviceManager.getFactory().getLogger().error("Invalid suffix");
                    }
                    // A frame with a wrong tailer is dropped whole, together with any bytes before
                    // it.
                    dequeue(dataIndex, frameLength);
                    return;
                }
            }

            // This copy goes to the listener's check; the buffer is left as is until the dispatch
            // or drop below.
            byte[] packet = Arrays.copyOfRange(buffer, dataIndex, frameLength + dataIndex);

            // Both branches remove the frame and the bytes before it, so the next pass starts on
            // unread data.
            if (listener.isValidFrame(packet)) {
                // dispatch the packet in buffer
                dispatchPacket(dataIndex, frameLength);
            } else {
                // dequeue it
                dequeue(dataIndex, frameLength);
            }
        }
    }

    /**
     * Takes the range from index length to length + bytes out of the buffer through dequeue and
     * passes it to the listener. A negative count is logged and ignored.
     */
    public final void dispatchPacket(final int length, final int bytes) {
        if (bytes < 0) {
            if (BaseDeviceManager.getFactory().getLogger().isErrorEnabled()) {
                BaseDeviceManager.getFactory().getLogger().error("Why length will be 0!!!!");
            }

            return;
        }

        final byte[] msg = dequeue(length, bytes);

        listener.onData(msg);
    }

    /**
     * Appends data after the valid bytes. When it does not fit, the array grows to the larger of
     * the needed size and twice the current capacity. Example: 99990 of 100000 bytes used plus 20
     * new bytes needs 100010, so the array grows to 200000.
     */
    public final synchronized void enqueue(final byte[] data) {
        if (BaseDeviceManager.getFactory().getLogger().isDebugEnabled()) {
            BaseDeviceManager.getFactory().getLogger().debug("bfr_parser", "IN - " + HexUtils.bytesToHex(data));
        }

        final int required = bufferLength + data.length;
        if (required > buffer.length) {
            buffer = Arrays.copyOf(buffer, Math.max(required, buffer.length * 2));
        }

        System.arraycopy(data, 0, buffer, bufferLength, data.length);
        bufferLength += data.length;
    }

    public void setListener(final FrameParser.FrameListener listener) {
        this.listener = listener;
    }
}
