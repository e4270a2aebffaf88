/*
 * Carries five reward point amounts as strings, copied one by one from a
 * RewardPointTransactionDAO.
 */
package my.com.elnefen.mpos.model.vo

import my.com.elnefen.SSMobileMPOSCore.service.dao.payment.RewardPointTransactionDAO

/**
 * Reward Point Transaction VO
 *
 */
class RewardPointTransactionVO() {
    var netAmount: String? = null
    var amountEquivalent: String? = null
    var availablePoints: String? = null
    var redeemPoints: String? = null
    var originalAmount: String? = null

    constructor(dao: RewardPointTransactionDAO?) : this() {
        // A null DAO leaves all five fields null, the same result as the no-arg constructor.
        dao?.let{ it ->
            netAmount = dao.netAmount
            amountEquivalent = dao.amountEquivalent
            availablePoints = dao.availablePoints
            redeemPoints = dao.redeemPoints
            originalAmount = dao.originalAmount
        }
    }
}
