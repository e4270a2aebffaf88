package kernel;

/**
 * The EMV data objects the kernels set or read by tag: the transaction data (9C, 9F02, 5F2A,
 * 9F1A) and the template that carries terminal data updates to the Mastercard kernel.
 */
public enum PaymentTag {
    TRANSACTION_TYPE(0x9C),
    AMOUNT_AUTHORIZED_NUMERIC(0x9F02),
    TRANSACTION_CURRENCY_CODE(0x5F2A),
    TRANSACTION_COUNTRY_CODE(0x9F1A),
    TAG_UPDATE_DATA(0xDF8F01);

    private final int tag;

    PaymentTag(int tag) {
        this.tag = tag;
    }

    public int getTag() {
        return tag;
    }

    /** The tag's bytes as it is written, e.g. 9F 02. */
    public byte[] getTagBytes() {
        int length = tag > 0xFFFF ? 3 : tag > 0xFF ? 2 : 1;
        byte[] bytes = new byte[length];
        for (int i = 0; i < length; i++) {
            bytes[i] = (byte) (tag >> (8 * (length - 1 - i)));
        }
        return bytes;
    }
}
