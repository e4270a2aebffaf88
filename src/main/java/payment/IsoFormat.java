/*
 * Three format constants with integer codes 0, 1 and 2; fromCode scans values() and returns null
 * for an unmatched code.
 */
package payment;

public enum IsoFormat {
    ISO0(0),
    ISO1(1),
    /**
     * Its code is 2, not 3, so fromCode(2) gives ISO3 and fromCode(3) gives null.
     */
    ISO3(2),
    ;

    public int code;

    IsoFormat(int code) {
        this.code = code;
    }

    public static IsoFormat[] allFormats() {
        return new IsoFormat[]{
                ISO0,
                ISO1,
                ISO3,
        };
    }

    public static IsoFormat fromCode(final int code) {
        for (final IsoFormat item : IsoFormat.values()) {
            if (item.code == code) {
                return item;
            }
        }

        return null;
    }
}
