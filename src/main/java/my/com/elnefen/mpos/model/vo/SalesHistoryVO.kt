/*
 * Maps one SalesHistoryDAO page into paging settings, a list with one TransactionVO per DAO entry,
 * and batch totals and flags. The paging fields, hasMore, canSettle, totalAmount and isQr stay
 * writable. The list has a private setter, and the other fields are private.
 */
package my.com.elnefen.mpos.model.vo

import my.com.elnefen.SSMobileMPOSCore.service.dao.salesHistory.SalesHistoryDAO

/**
 * Sales History VO
 *
 */
class SalesHistoryVO() {
    var pagingNo: Int = 0
    var searchString: String? = null
    var itemsPerPage: Int = 0

    var transactionList: List<TransactionVO>? = null
        private set

    private var batchNo: String? = null
    var hasMore: Boolean = false
    private var canVoid: Boolean = false
    private var canRefund: Boolean = false
    var canSettle: Boolean = false
    var totalAmount: String? = null
    private var totalTransactionCount: Int = 0
    private var totalRefundedAmount: String? = null
    private var totalRefundedCount: Int = 0

    private var isPreAuth: Boolean = false
    var isQr: Boolean = false

    /**
     * A null DAO leaves every field at its default of zero, false or null.
     */
    constructor(dao: SalesHistoryDAO?) : this() {
        dao?.let { dao ->
            this.pagingNo = dao.pagingNo
            this.searchString = dao.searchString
            this.itemsPerPage = dao.itemsPerPage

            // A null DAO list leaves transactionList null. An empty one gives an empty list.
            // Otherwise order is kept, so three DAO entries give three TransactionVOs in the same
            // order.
            dao.transactionList?.let {
                val transactionList = ArrayList<TransactionVO>()
                for (elem in it) {
                    transactionList.add(TransactionVO(elem))
                }
                this.transactionList = transactionList
            }

            this.batchNo = dao.batchNo
            this.hasMore = dao.isHasMore
            this.canVoid = dao.isCanVoid
            this.canRefund = dao.isCanRefund
            this.canSettle = dao.isCanSettle

            this.totalAmount = dao.totalAmount
            this.totalTransactionCount = dao.totalTransactionCount

            this.totalRefundedAmount = dao.totalRefundedAmount
            this.totalRefundedCount = dao.totalRefundedCount

            this.isPreAuth = dao.isPreAuth
            this.isQr = dao.isQr
        }
    }
}
