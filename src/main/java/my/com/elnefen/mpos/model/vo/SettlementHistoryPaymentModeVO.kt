/*
 * Holds one payment mode's id and total amount from a settlement, copied from its DAO.
 * SettlementDetailVO uses this id to separate QR modes from the others.
 */
package my.com.elnefen.mpos.model.vo

import java.io.Serializable

import my.com.elnefen.SSMobileMPOSCore.service.dao.salesHistory.SettlementHistoryPaymentModeDAO

class SettlementHistoryPaymentModeVO() : Serializable {
    var paymentModeId: String? = null
        private set
    var totalAmount: String? = null
        private set

    constructor(paymentModeDAO: SettlementHistoryPaymentModeDAO) : this() {
        this.paymentModeId = paymentModeDAO.paymentModeId
        this.totalAmount = paymentModeDAO.totalAmount
    }
}
