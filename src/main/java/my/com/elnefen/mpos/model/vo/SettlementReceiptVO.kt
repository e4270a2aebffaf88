/*
 * Gathers a settlement receipt for display: overall and QR totals and counts, void totals, receipt
 * date and time, paging state, and nested lists of per-type detail rows and transactions. The DAO
 * constructor copies each value and maps the nested DAO lists into SettlementReceiptDetailVO and
 * TransactionVO. It also stores a default when the voided amount is absent. After construction,
 * only pagingNo, hasMore, itemsPerPage, isQr and shopName can be changed from outside.
 */
package my.com.elnefen.mpos.model.vo

import my.com.elnefen.SSMobileMPOSCore.service.dao.salesHistory.SettlementReceiptDAO

class SettlementReceiptVO() {

    var totalAmount: String? = null
        private set
    var totalTransactionCount: Int = 0
        private set
    var totalQRSaleAmount: String? = null
        private set
    var totalQRSaleCount: Int = 0
        private set
    var totalQRVoidAmount: String? = null
        private set
    var totalQRVoidCount: Int = 0
        private set
    var totalQRPendingAmount: String? = null
        private set
    var totalQRPendingCount: Int = 0
        private set
    /**
     * Starts at 1 for an instance made with the no-arg constructor, and the DAO constructor
     * replaces it with the DAO's page number.
     */
    var pagingNo: Int = 1
    private var isResendReceipt: Boolean = false
    private var isUnionPay: Boolean = false
        private set
    private var isRefund: Boolean = false
        private set
    private var isSettlementRequired: Boolean = false
        private set
    var mid: String? = null
        private set
    private var tid: String? = null
    var receiptDate: String? = null
        private set
    var receiptTime: String? = null
        private set
    var totalVoidedAmount: String? = null
        private set
    var totalVoidedTransactionCount: Int = 0
        private set
    var hasMore: Boolean = false
    var itemsPerPage: Int = 0
    /**
     * Left null by the no-arg constructor, while the DAO constructor copies whatever the DAO
     * holds, including null.
     */
    var isEmptySettlementReceipt: Boolean? = null
        private set
    var isQr: Boolean = false
    var shopName: String? = null
    var settlementDetailList: List<SettlementReceiptDetailVO>? = null
        private set
    var transactionList: List<TransactionVO>? = null
        private set

    constructor(settlementReceiptDAO: SettlementReceiptDAO) : this() {
        this.totalAmount = settlementReceiptDAO.totalAmount
        this.totalTransactionCount = settlementReceiptDAO.totalTransactionCount
        this.totalQRSaleAmount = settlementReceiptDAO.totalQRSaleAmount
        this.totalQRSaleCount = settlementReceiptDAO.totalQRSaleCount
        this.totalQRVoidAmount = settlementReceiptDAO.totalQRVoidAmount
        this.totalQRVoidCount = settlementReceiptDAO.totalQRVoidCount
        this.totalQRPendingAmount = settlementReceiptDAO.totalQRPendingAmount
        this.totalQRPendingCount = settlementReceiptDAO.totalQRPendingCount
        this.isResendReceipt = settlementReceiptDAO.isResendReceipt
        this.isUnionPay = settlementReceiptDAO.isUnionPay
        this.isRefund = settlementReceiptDAO.isRefund
        this.isSettlementRequired = settlementReceiptDAO.isSettlementRequired
        // mid is filled from the DAO's merchantIdentifier, not from a field named mid.
        this.mid = settlementReceiptDAO.merchantIdentifier
        this.tid = settlementReceiptDAO.tid
        this.receiptDate = settlementReceiptDAO.receiptDate
        this.receiptTime = settlementReceiptDAO.receiptTime
        // A null or empty voided total is stored as "0.00", so after this constructor the field is
        // never null or empty. For example, an empty string from the DAO becomes "0.00", while
        // "12.50" is kept as is.
        if (settlementReceiptDAO.totalVoidedAmount.isNullOrEmpty()) {
            this.totalVoidedAmount = "0.00"
        } else {
            this.totalVoidedAmount = settlementReceiptDAO.totalVoidedAmount
        }
        this.totalVoidedTransactionCount = settlementReceiptDAO.totalVoidedTransactionCount
        this.hasMore = settlementReceiptDAO.isHasMore
        this.pagingNo = settlementReceiptDAO.pagingNo
        this.itemsPerPage = settlementReceiptDAO.itemsPerPage
        this.isEmptySettlementReceipt = settlementReceiptDAO.isEmptySettlementReceipt
        this.isQr = settlementReceiptDAO.isQr
        this.shopName = settlementReceiptDAO.shopName
        // Both lists stay null when the DAO's list is null, and otherwise keep the DAO's order.
        this.settlementDetailList =
            settlementReceiptDAO.settlementDetailList?.map { SettlementReceiptDetailVO(it) }
        this.transactionList = settlementReceiptDAO.transactionList?.map { TransactionVO(it) }
    }
}
