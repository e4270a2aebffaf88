/*
 * Settlement totals plus per-receipt details, copied from a CreditSettlementInfoDAO.
 */
package my.com.elnefen.mpos.model.vo

import my.com.elnefen.SSMobileMPOSCore.service.dao.salesHistory.CreditSettlementInfoDAO

class CreditSettlementInfoVO() : ServiceVO() {

    /**
     * Delegating to this() runs the field initializers first, so these assignments stick even
     * though the fields are declared below.
     */
    constructor(creditSettlementInfoDAO: CreditSettlementInfoDAO) : this()
    {
        this.totalAmount = creditSettlementInfoDAO.totalAmount
        this.totalTransactionCount = creditSettlementInfoDAO.totalTransactionCount
        // A null DAO list leaves this null, not empty.
        this.settlementDetailList = creditSettlementInfoDAO.settlementDetailList?.map{SettlementReceiptDetailVO(it)}
    }

    var totalAmount: String?=null
    var totalTransactionCount: Int=0
    var settlementDetailList: List<SettlementReceiptDetailVO>?=null
}
