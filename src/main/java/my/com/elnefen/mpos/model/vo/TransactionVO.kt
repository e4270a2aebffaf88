/*
 * Holds a snapshot of one sales-history transaction, copied field by field from a TransactionDAO
 * by the secondary constructor. Most public properties have private setters, so other classes can
 * read them but not change them. amountAuthorized is the only publicly writable property. Several
 * copied fields, such as the UTC date, tip, batch number and terminal, are private and have no
 * accessor in this class.
 */
package my.com.elnefen.mpos.model.vo

import my.com.elnefen.SSMobileMPOSCore.service.dao.salesHistory.TransactionDAO

/**
 * The no-argument primary constructor leaves every field at its default: null strings, zero
 * numbers and false flags. The secondary constructor calls it first and then overwrites those
 * defaults.
 */
class TransactionVO() {

    var transactionStatus = 0
        private set
    var transactionDate: String? = null
        private set
    private var transactionLocalDate: String? = null
    private var transactionTimezoneDSTString: String? = null
    private var transactionUTCDate: String? = null
    var transactionDateTimeMilis: String? = null
        private set
    var transactionID: String? = null
        private set
    private var transactionRequestID = 0
    var amountAuthorized: String? = null
    private var amountTip: String? = null
    var applicationLabel: String? = null
        private set
    var maskedPAN: String? = null
        private set
    private var cardType = 0
    var invoiceNumber: String? = null
        private set
    var approvalCode: String? = null
        private set
    private var batchNo: String? = null
    private var isRefund = false
    var receiptUrl: String? = null
        private set
    var rrefNo: String? = null
        private set
    private var applicationTerminal: ApplicationTerminalVO? = null
    private var isEPP = false
    private var traceNo: String? = null
    var paymentModeId: String? = null
        private set
    var isVoidAllowed = false
        private set
    var isRefundAllowed = false
        private set
    var qrId: String? = null
        private set
    var rppID: String? = null
        private set
    var isSendReceipt = false
        private set

    /**
     * A null DAO skips the also block, so the result matches the no-argument constructor. A
     * non-null DAO has each field below copied straight across, with no conversion or validation.
     */
    constructor(transactionDAO: TransactionDAO?) : this() {
        transactionDAO?.also {
            transactionStatus = it.transactionStatus
            transactionDate = it.transactionDate
            transactionLocalDate = it.transactionLocalDate
            transactionTimezoneDSTString = it.transactionTimezoneDSTString
            transactionUTCDate = it.transactionUTCDate
            transactionDateTimeMilis = it.transactionDateTimeMilis
            transactionID = it.transactionID
            transactionRequestID = it.transactionRequestID
            amountAuthorized = it.amountAuthorized
            amountTip = it.amountTip
            applicationLabel = it.applicationLabel
            maskedPAN = it.maskedPAN
            cardType = it.cardType
            invoiceNumber = it.invoiceNumber
            approvalCode = it.approvalCode
            batchNo = it.batchNo
            isRefund = it.isRefund
            receiptUrl = it.receiptUrl
            rrefNo = it.rrefNo
            // A new ApplicationTerminalVO is always built, even when the DAO's terminal is null.
            // In that case applicationTerminal is non-null but its fields stay at their defaults.
            // Otherwise its six fields are copied, so this VO never holds the DAO's own terminal
            // object.
            applicationTerminal = ApplicationTerminalVO().also { appTerminal ->
                it.applicationTerminal?.let { terminal ->
                    appTerminal.terminalID = terminal.terminalID
                    appTerminal.merchantID = terminal.merchantID
                    appTerminal.applicationName = terminal.applicationName
                    appTerminal.applicationDescription = terminal.applicationDescription
                    appTerminal.cipheredPINKey = terminal.cipheredPINKey
                    appTerminal.keyCheckValue = terminal.keyCheckValue
                }
            }
            isEPP = it.isEPP
            traceNo = it.traceNo
            paymentModeId = it.paymentModeId
            isVoidAllowed = it.isVoidAllowed
            isRefundAllowed = it.isRefundAllowed
            qrId = it.qrId
            // The source property is named rppId, with a lowercase d, while this class stores it
            // as rppID.
            rppID = it.rppId
            isSendReceipt = it.isSendReceipt
        }
    }
}
