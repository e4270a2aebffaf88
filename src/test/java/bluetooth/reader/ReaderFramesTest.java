package bluetooth.reader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.CardReaderStandIn;

/**
 * Command frames as ReaderCommand builds them, reply frames as the frame parser cuts them out of
 * the byte stream.
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderFramesTest {

    final List<byte[]> frames = new ArrayList<>();
    /**
     * isValidFrame returns this, so a test can set it false and see a whole, well-formed frame
     * refused.
     */
    boolean accept = true;
    FrameParser parser;

    @Before
    public void setUp() {
        // The engine must be set up before ReaderCommand builds a frame; no context or reader name
        // is needed for that.
        ReaderSetup.configure(null, null);
        parser = FrameParserBuilder.create().setHeader(5, (byte) 0x3e).setTailerLength(1).setLengthOffset(3).build();
        ((BufferedFrameParser) parser).setListener(new FrameParser.FrameListener() {
            public boolean isValidFrame(byte[] frame) {
                return accept;
            }

            public void onData(byte[] frame) {
                frames.add(frame);
            }
        });
    }

    @Test
    public void commandFrameHasMagicCommandFlagLengthDataAndXor() {
        byte[] data = new byte[300];
        data[0] = 0x6C;
        byte[] frame = ReaderCommand.create((byte) 0x36).setData(data).setCompressed(true).toBytes();

        // 306 = 1 magic byte + command + flag + 2 length bytes + 300 data bytes + 1 check byte;
        // 300 is 0x012C, so the length reads 01 2C.
        assertEquals(306, frame.length);
        assertArrayEquals(new byte[]{'>', 0x36, 0x01, 0x01, 0x2C, 0x6C}, Arrays.copyOf(frame, 6));
        // The check byte is the XOR of every byte before it; all data bytes after the first are
        // zero, so only these six count.
        assertEquals('>' ^ 0x36 ^ 0x01 ^ 0x01 ^ 0x2C ^ 0x6C, frame[305] & 0xFF);
        assertArrayEquals(new byte[]{'>', 0x40, 0, 0, 0, '>' ^ 0x40}, ReaderCommand.createFromInt(0x140).toBytes());
    }

    @Test
    public void replyFramesAreCutOutOfChunksAfterNoise() {
        byte[] first = CardReaderStandIn.frame(0, 0, new byte[]{1, 2, 3});
        byte[] second = CardReaderStandIn.frame(1, 0x19, new byte[0]);
        byte[] stream = new byte[2 + first.length + second.length];
        stream[0] = 0x00;
        stream[1] = 0x7F;
        System.arraycopy(first, 0, stream, 2, first.length);
        System.arraycopy(second, 0, stream, 2 + first.length, second.length);

        int split = 2 + first.length + 3; // the second frame's header is cut
        // After this chunk the first frame is whole and goes out, while the three header bytes of
        // the second must be held back.
        parser.parse(Arrays.copyOfRange(stream, 0, split));
        assertEquals(1, frames.size());
        parser.parse(Arrays.copyOfRange(stream, split, stream.length));

        assertEquals(2, frames.size());
        assertArrayEquals(first, frames.get(0));
        assertArrayEquals(second, frames.get(1));
    }

    @Test
    public void aHeaderCutAtTheEndOfNoiseIsKeptForTheNextChunk() {
        byte[] frame = CardReaderStandIn.frame(0, 0, new byte[]{1, 2, 3});
        parser.parse(new byte[]{0x00, 0x7F, 0x01, 0x02, frame[0], frame[1]});
        parser.parse(Arrays.copyOfRange(frame, 2, frame.length));

        assertEquals(1, frames.size());
        assertArrayEquals(frame, frames.get(0));
    }

    @Test
    public void framesTheListenerRefusesOrTooLongAreDropped() {
        accept = false;
        parser.parse(CardReaderStandIn.frame(0, 0, new byte[]{1}));
        accept = true;
        byte[] huge = {'>', 0, 0, (byte) 0xFF, (byte) 0xFF, 0};
        // The length field says 0xFFFF bytes; the parser must drop this header rather than wait
        // for them, or the good frame after it would be read as its data.
        parser.parse(huge);
        byte[] good = CardReaderStandIn.frame(0, 0, new byte[]{9});
        parser.parse(good);

        assertEquals(1, frames.size());
        assertArrayEquals(good, frames.get(0));
    }
}
