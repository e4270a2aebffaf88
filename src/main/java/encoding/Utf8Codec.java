/*
 * Turns a string into its UTF-8 bytes; a null string throws.
 */
package encoding;

import java.nio.charset.StandardCharsets;

public final class Utf8Codec {
    public static byte[] encode(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }
}
