/*
 * Holds five reader tag objects that callers fill through the getters; toBytes wraps the ones that
 * have a value into a single E0 template, in the order declared.
 */
package app.emv.config;

/** The reader's own data: its capabilities and mode, the terminal capabilities and the limits. */
public class ReaderParams {

    private final ConfigTag readerCapTag = new ConfigTag(0xDF, 0x01);
    private final ConfigTag readerModeTag = new ConfigTag(0xDF, 0x02);
    private final ConfigTag terminalCapTag = new ConfigTag(0x9F, 0x33);
    private final ConfigTag limitTag = new ConfigTag(0xDF, 0x03);
    private final ConfigTag floorLimitTag = new ConfigTag(0x9F, 0x1B);

    public ConfigTag getReaderCapTag() {
        return readerCapTag;
    }

    public ConfigTag getReaderModeTag() {
        return readerModeTag;
    }

    public ConfigTag getTerminalCapTag() {
        return terminalCapTag;
    }

    public ConfigTag getLimitTag() {
        return limitTag;
    }

    public ConfigTag getFloorLimitTag() {
        return floorLimitTag;
    }

    /**
     * A value of 200 bytes in one tag is written with the length 81 C8. The outer E0 length grows
     * the same way once its content reaches 128 bytes, and takes 82 and two bytes above 255.
     */
    byte[] toBytes() {
        return ConfigTag.template(0xE0, readerCapTag, readerModeTag, terminalCapTag, limitTag, floorLimitTag);
    }
}
