/*
 * Holds three objects with two-byte tags, which callers fill through the getters, and wraps them
 * into one template in a fixed order.
 */
package app.emv.config;

/** The contactless kernel's capabilities, flags and options. */
public class KernelParams {

    private final ConfigTag kernelCapTag = new ConfigTag(0xDF, 0x11);
    private final ConfigTag kernelFlagTag = new ConfigTag(0xDF, 0x12);
    private final ConfigTag kernelOptionTag = new ConfigTag(0xDF, 0x13);

    public ConfigTag getKernelCapTag() {
        return kernelCapTag;
    }

    public ConfigTag getKernelFlagTag() {
        return kernelFlagTag;
    }

    public ConfigTag getKernelOptionTag() {
        return kernelOptionTag;
    }

    /**
     * The objects go into an E2 template in the order declared, and any object left without a
     * value is dropped. With none set, the result is just E2 00.
     */
    byte[] toBytes() {
        return ConfigTag.template(0xE2, kernelCapTag, kernelFlagTag, kernelOptionTag);
    }
}
