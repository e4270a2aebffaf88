package bluetooth.reader;

/**
 * Cuts the byte stream read from a reader into frames. Raw data goes in through parse; each
 * complete frame goes out to the FrameListener, which first says whether it takes the frame.
 */
public interface FrameParser {

    void parse(byte[] data);

    /**
     * Receives the frames that a FrameParser cuts out of the stream.
     */
    interface FrameListener {
        /**
         * @return false to drop the frame, true to have it delivered through onData
         */
        boolean isValidFrame(byte[] frame);

        void onData(byte[] frame);
    }

    /**
     * The side of a connection that reads the raw data and receives the frames back.
     */
    interface IoHandler extends FrameListener {
    }
}
