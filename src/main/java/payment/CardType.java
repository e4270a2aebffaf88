/*
 * Card brands, each with a fixed integer code and a display label. fromCode scans values() for the
 * constant whose code matches and returns CardTypeUnknown when none does, so it never returns
 * null. allTypes builds a new array on each call, in declaration order.
 */
package payment;

public enum CardType {
    CardTypeUnknown(-1, ""),
    CardTypeVisa(0x00, "Visa"),
    CardTypeMaster(0x01, "MasterCard"),
    CardTypeAmex(0x02, "Amex"),
    CardTypeJcb(0x03, "JCB"),
    CardTypeMaestro(0x04, "Maestro"),
    CardTypeCIMBNiagaDebit(0x05, "CIMB Niaga Debit"),
    CardTypeCIMBNiagaBizcard(0x06, "CIMB Niaga Bizcard"),
    CardTypeUnionPay(0x07, "UnionPay"),
    CardTypeMccs(0x08, "MyDebit"),
    CardTypeDiners(0x0A, "Diners"),
    CardTypeVccs(0x16, "Vccs"),
    CardTypeDiscover(0x17, "Discover"),
    CardTypeMada(0x18, "mada"),
    CardTypeMeldedex(0x19, "MELDEDEX"),
    CardTypeNETS(0x1C, "NETS"),
    ;

    /**
     * Codes are unique but not contiguous: 0x09, 0x0B to 0x15, 0x1A and 0x1B belong to no
     * constant.
     */
    public final int code;
    public final String label;

    private CardType(final int _code, final String _label) {
        code = _code;
        label = _label;
    }

    public int getCode() {
        return code;
    }

    public String getLabel() {
        return label;
    }

    public static CardType[] allTypes() {
        return new CardType[]{
                CardTypeUnknown,
                CardTypeVisa,
                CardTypeMaster,
                CardTypeAmex,
                CardTypeJcb,
                CardTypeMaestro,
                CardTypeCIMBNiagaDebit,
                CardTypeCIMBNiagaBizcard,
                CardTypeUnionPay,
                CardTypeMccs,
                CardTypeDiners,
                CardTypeVccs,
                CardTypeDiscover,
                CardTypeMada,
                CardTypeMeldedex,
                CardTypeNETS
        };
    }

    /**
     * Example: fromCode(0x0A) returns CardTypeDiners, while fromCode(0x09) matches nothing and
     * falls through to CardTypeUnknown, the same constant that fromCode(-1) matches directly.
     */
    public static CardType fromCode(final int code) {
        for (final CardType item : CardType.values()) {
            if (item.code == code) {
                return item;
            }
        }

        return CardTypeUnknown;
    }
}
