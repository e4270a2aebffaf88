/*
 * Copies the fields of a RefundTransactionDetailDAO into private properties, which nothing outside
 * the class can read or change. The nullable-DAO constructor does nothing for a null DAO, so every
 * field keeps its default of null or zero, as with the no-arg constructor.
 */
package my.com.elnefen.mpos.model.vo

import my.com.elnefen.SSMobileMPOSCore.service.dao.salesHistory.RefundTransactionDetailDAO

/**
 * Refund Transaction Detail VO
 *
 */
class RefundTransactionDetailVO {
    private var transactionStatus: Int = 0
    private var transactionDate: String? = null
    private var transactionID: String? = null
    private var batchNo: String? = null
    private var approvalCode: String? = null
    private var cardType: Int = 0
    private var amountAuthorized: String? = null
    private var applicationLabel: String? = null
    private var maskedPAN: String? = null
    private var cardHolderName: String? = null
    private var invoiceNumber: String? = null

    constructor()

    constructor(dao: RefundTransactionDetailDAO?) {
        dao?.let { dao ->
            this.transactionStatus = dao.transactionStatus
            this.transactionDate = dao.transactionDate
            this.transactionID = dao.transactionID
            this.batchNo = dao.batchNo
            this.approvalCode = dao.approvalCode
            // The DAO's cardType is nullable and is converted with toInt(). A null value falls
            // back to 0, the same as the default, so a DAO without a card type looks like card
            // type 0.
            this.cardType = dao.cardType?.toInt() ?: 0
            this.amountAuthorized = dao.amountAuthorized
            this.applicationLabel = dao.applicationLabel
            this.maskedPAN = dao.maskedPAN
            this.cardHolderName = dao.cardHolderName
            this.invoiceNumber = dao.invoiceNumber
        }
    }
}
