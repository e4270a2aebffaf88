package app.codec;

/**
 * The text encoding the app's codecs read and write with.
 */
public final class CodecConstants {
    /** The charset name of the text the server sends (resources, decoded payloads). */
    public static final String DEFAULT_CHARSET = "UTF-8";

    private CodecConstants() {
    }
}
