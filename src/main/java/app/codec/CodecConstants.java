package app.codec;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * The text encoding the app's codecs read and write with.
 */
public final class CodecConstants {
    /** The charset of the text the server sends (resources, decoded payloads). */
    public static final Charset DEFAULT_CHARSET = StandardCharsets.UTF_8;

    private CodecConstants() {
    }
}
