package app.transactionhistory

/**
 * Card and QR types of a settlement receipt line, matched by their code or label.
 */

enum class CardType(val code: String, val label: String) {
    /**
     * The settlement row matches by code. It also matches by label, but only for MASTER and
     * MYDEBIT.
     */
    VISA("VISA", ""),
    MASTER("MASTER", "MASTERCARD"),
    AEON_QR("AEON_QR", ""),
    EMV_QR("EMV_QR", ""),
    MYDEBIT("MYDEBIT", "MyDebit"),
    JCB("JCB", ""),
    UPI("UPI", ""),
    MCCS("MCCS", ""),

    DUITNOW_QR("DUITNOW_QR", "")
}
