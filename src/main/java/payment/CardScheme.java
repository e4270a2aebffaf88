package payment;

/**
 * The card scheme that the tap-to-pay kernel names in the card data (DF25): the EMV kernel
 * identifier of the kernel that read the card, in hex.
 */
public enum CardScheme {
    VISA_INT_1("03"),
    MASTERCARD("02"),
    AMEX("04"),
    JCB("05"),
    DISCOVER("06"),
    CUP("07"),
    MELDEDEX("0B"),
    MCCS(null),
    MADA(null),
    NETS(null),
    UNKNOWN(null);

    public final String value;

    CardScheme(String value) {
        this.value = value;
    }

    /** UNKNOWN for a scheme id that names none of these. */
    public static CardScheme fromValue(String value) {
        for (CardScheme scheme : values()) {
            if (scheme.value != null && scheme.value.equalsIgnoreCase(value)) {
                return scheme;
            }
        }
        return UNKNOWN;
    }
}
