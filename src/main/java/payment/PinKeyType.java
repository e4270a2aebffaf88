/*
 * Two key types coded 0 and 1; fromCode returns the matching constant by linear scan, or null for
 * any other code.
 */
package payment;

public enum PinKeyType {
    DUKPT(0),
    FIXKey(1),
    ;

    public int code;

    PinKeyType(int code) {
        this.code = code;
    }

    public static PinKeyType[] allTypes() {
        return new PinKeyType[]{DUKPT, FIXKey};
    }

    public static PinKeyType fromCode(final int code) {
        for (final PinKeyType item : PinKeyType.values()) {
            if (item.code == code) {
                return item;
            }
        }

        return null;
    }
}
