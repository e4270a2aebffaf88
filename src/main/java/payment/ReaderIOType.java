/*
 * Reader connection kinds, each labelled with its own constant name, and allTypes lists them in
 * declaration order.
 */
package payment;

public enum ReaderIOType {
    ReaderIOTypeNone("ReaderIOTypeNone"),
    ReaderIOTypeAudioJack("ReaderIOTypeAudioJack"),
    ReaderIOTypeUsb("ReaderIOTypeUsb"),
    ReaderIOTypeBluetooth("ReaderIOTypeBluetooth"),
    ReaderIOTypeNFC("ReaderIOTypeNFC"),
    ;
    public String label;

    private ReaderIOType(String label) {
        this.label = label;
    }

    public static ReaderIOType[] allTypes() {
        return new ReaderIOType[]{
                ReaderIOTypeNone,
                ReaderIOTypeAudioJack,
                ReaderIOTypeUsb,
                ReaderIOTypeBluetooth,
                ReaderIOTypeNFC,
        };
    }

    /**
     * Exact, case-sensitive match on label: fromLabel("ReaderIOTypeUsb") gives ReaderIOTypeUsb,
     * while "Usb", a lowercase variant, an unknown string or null all give null.
     */
    public static ReaderIOType fromLabel(final String label) {
        if (label != null) {
            for (final ReaderIOType item : ReaderIOType.values()) {
                if (label.equals(item.label)) {
                    return item;
                }
            }

        }
        return null;
    }

    public String getLabel() {
        return label;
    }
}
