/*
 * Transaction kinds mapped to two-character numeric string codes, for example purchase "00" and
 * refund "20". There is no reverse lookup from a code, and allTypes lists them in declaration
 * order.
 */
package payment;

public enum TransactionType2 {
    TransactionTypePurchase("00"),
    TransactionTypePurchaseWithCashback("09"),
    TransactionTypeCashAdvance("01"),
    TransactionTypeRefund("20"),
    ;

    public String code;

    private TransactionType2(String code) {
        this.code = code;
    }

    public static TransactionType2[] allTypes() {
        return new TransactionType2[]{
                TransactionTypePurchase,
                TransactionTypePurchaseWithCashback,
                TransactionTypeCashAdvance,
                TransactionTypeRefund,
        };
    }

    public String getCode() {
        return code;
    }
}
