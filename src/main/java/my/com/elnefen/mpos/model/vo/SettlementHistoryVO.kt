/*
 * Wraps one page of settlement history: the page number, the page size, whether more pages follow,
 * and the settlements mapped one by one into SettlementVO. The list stays null when the DAO's list
 * is null.
 */
package my.com.elnefen.mpos.model.vo

import my.com.elnefen.SSMobileMPOSCore.service.dao.salesHistory.SettlementHistoryDAO

class SettlementHistoryVO() {

    var itemsPerPage : Int = 0
    var pagingNo : Int = 0
    var hasMore : Boolean = false
    var settlementList: List<SettlementVO>? = null
        private set

    constructor(settlementHistoryDAO : SettlementHistoryDAO) : this(){
        this.itemsPerPage = settlementHistoryDAO.itemsPerPage
        this.pagingNo = settlementHistoryDAO.pagingNo
        this.hasMore = settlementHistoryDAO.hasMore()
        this.settlementList = settlementHistoryDAO.settlementList?.map { SettlementVO(it)}
    }
}
