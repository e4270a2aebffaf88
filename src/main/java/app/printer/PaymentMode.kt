/*
 * Nine payment, QR and settlement modes, declared in a fixed order.
 */
package app.printer

enum class PaymentMode {
    DEFAULT,
    MPOS,
    QR,
    QRReport,
    Settlement,
    SettlementDetail,
    HLBCard,
    HLBQR,
    HLBSettlementReport,
}
