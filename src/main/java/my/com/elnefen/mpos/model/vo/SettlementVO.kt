/*
 * Carries one settlement's merchant ID, total, time and ID as nullable strings, built either empty
 * or from a SettlementDAO.
 */
package my.com.elnefen.mpos.model.vo

import my.com.elnefen.SSMobileMPOSCore.service.dao.salesHistory.SettlementDAO

class SettlementVO {
    var mid: String? = null
    var totalAmount: String? = null
    var settlementDateTimeMilis: String? = null
    var settlementID: String? = null

    constructor()

    /**
     * Copies the four DAO values across unchanged.
     */
    constructor(settlementDAO: SettlementDAO) {
        settlementDateTimeMilis = settlementDAO.settlementDateTimeMilis
        settlementID = settlementDAO.settlementID
        totalAmount = settlementDAO.totalAmount
        mid = settlementDAO.mid
    }
}
