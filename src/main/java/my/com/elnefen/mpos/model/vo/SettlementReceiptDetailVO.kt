/*
 * Holds one row of a settlement receipt, copied field by field from its DAO. It covers one
 * transaction type's sale amount and count, its void amount and count, the grand totals, the
 * merchant and terminal ids, and the matching redeemed point figures.
 */
package my.com.elnefen.mpos.model.vo

import java.io.Serializable

import my.com.elnefen.SSMobileMPOSCore.service.dao.salesHistory.SettlementReceiptDetailDAO

class SettlementReceiptDetailVO() : Serializable {

    var transactionType: String? = null
    var amount: String? = null
    var transactionCount: Int = 0
    var voidAmount: String? = null
    var voidTransactionCount: Int = 0
    var grandAmount: String? = null
    var grandTransactionCount: Int = 0
    var mid: String? = null
    var tid: String? = null
    private var voidRedeemedPoint: String? = null
    private var redeemedPoint: String? = null
    private var grandRedeemedPoint: String? = null

    /**
     * Amounts and points are stored as the DAO's strings without parsing, so any formatting they
     * carry passes through unchanged. The counts are plain Ints that stay 0 when the object is
     * built with the no-arg constructor.
     */
    constructor(settlementReceiptDetailDAO: SettlementReceiptDetailDAO) : this() {
        this.transactionType = settlementReceiptDetailDAO.transactionType
        this.amount = settlementReceiptDetailDAO.amount
        this.transactionCount = settlementReceiptDetailDAO.transactionCount
        this.voidAmount = settlementReceiptDetailDAO.voidAmount
        this.voidTransactionCount = settlementReceiptDetailDAO.voidTransactionCount
        this.grandAmount = settlementReceiptDetailDAO.grandAmount
        this.grandTransactionCount = settlementReceiptDetailDAO.grandTransactionCount
        this.mid = settlementReceiptDetailDAO.mid
        this.tid = settlementReceiptDetailDAO.tid
        this.voidRedeemedPoint = settlementReceiptDetailDAO.voidRedeemedPoint
        this.redeemedPoint = settlementReceiptDetailDAO.redeemedPoint
        this.grandRedeemedPoint = settlementReceiptDetailDAO.grandRedeemedPoint
    }
}
