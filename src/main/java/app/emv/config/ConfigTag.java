package app.emv.config;

import java.io.ByteArrayOutputStream;

/**
 * One data object of the Lanvario reader's EMV configuration: its tag and value. An object whose
 * value was never set is left out of the configuration.
 */
public class ConfigTag {

    private final byte[] tag;
    private byte[] value;

    public ConfigTag(int... tag) {
        this.tag = new byte[tag.length];
        for (int i = 0; i < tag.length; i++) {
            this.tag[i] = (byte) tag[i];
        }
    }

    public byte[] getValue() {
        return value;
    }

    public void setValue(byte[] value) {
        this.value = value;
    }

    /** Tag, BER length, value; nothing when no value is set. */
    public void writeTo(ByteArrayOutputStream out) {
        if (value == null) {
            return;
        }
        out.write(tag, 0, tag.length);
        if (value.length >= 0x80) {
            out.write(value.length <= 0xFF ? 0x81 : 0x82);
            if (value.length > 0xFF) {
                out.write(value.length >> 8);
            }
        }
        out.write(value.length & 0xFF);
        out.write(value, 0, value.length);
    }

    /** The objects as one template: its tag, BER length and the objects that have a value. */
    static byte[] template(int tag, ConfigTag... tags) {
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        for (ConfigTag configTag : tags) {
            configTag.writeTo(content);
        }
        ConfigTag template = new ConfigTag(tag);
        template.setValue(content.toByteArray());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        template.writeTo(out);
        return out.toByteArray();
    }
}
