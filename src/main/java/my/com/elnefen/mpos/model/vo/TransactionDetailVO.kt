/*
 * Holds the details of one sales-history transaction as a mutable object whose public properties
 * are mostly nullable. The no-argument constructor leaves every property at its default. The
 * second constructor fills most properties by copying them one by one from a TransactionDetailDAO.
 * It also turns nested records (refunds, EPP tiers, EPP package, reward points, pre-auth info and
 * application terminal) into their own VO types. A few display and ID properties are not read from
 * the DAO and keep their defaults until a caller sets them.
 */
package my.com.elnefen.mpos.model.vo

import android.graphics.Bitmap
import my.com.elnefen.SSMobileMPOSCore.service.dao.salesHistory.TransactionDetailDAO

class TransactionDetailVO {
    /**
     * Neither constructor fills this property, so it stays null until it is set elsewhere; the
     * same holds for the other properties down to voidRefID.
     */
    var cardNoMaskFormat: String? = null

    var itemImageDisplay: Bitmap? = null
    var noMaskFormat: String? = null
    var transactionDetailID: String? = null
    var transactionDisplayID: String? = null
    var transactionRequestID: String? = null
    var voidRefID: String? = null

    /**
     * Starts as an empty list, but the DAO constructor replaces it with null when the DAO has no
     * refund list, so readers must handle both null and empty.
     */
    var refundTransactionList: List<RefundTransactionDetailVO>? = ArrayList()

    /**
     * Empty after the no-argument constructor, but the DAO constructor sets it to null when the
     * DAO list is null or empty, so it is never an empty list right after DAO construction.
     */
    var eppTierList: List<EppTierVO>? = ArrayList()

    var isSendReceipt: Boolean? = false
    /**
     * The DAO constructor copies this integer status code unchanged; it stays 0 after the
     * no-argument constructor.
     */
    var transactionStatus:Int = 0
    var transactionTime: String? = null
    var transactionDate: String? = null
    var transactionLocalDate
            : String? = null
    var transactionTimezoneDSTString: String? = null
    var transactionUTCDate: String? = null
    var transactionDateTimeMilis: String? = null
    var transactionID: String? = null
    var txID: String? = null
    var batchNo: String? = null
    var approvalCode: String? = null
    /**
     * Stored as Int: the DAO constructor turns a null DAO value into 0 and otherwise converts the
     * value with toInt().
     */
    var cardType:Int = 0
    var traceNo: String? = null
    var rrefNo: String? = null
    var transactionCert: String? = null
    var amountAuthorized: String? = null
    var applicationLabel: String? = null
    var maskedPAN: String? = null
    var cardHolderName: String? = null
    var itemImage: String? = null
    var itemDescription: String? = null
    var invoiceNumber: String? = null
    var paymentModeId: String? = null
    var isVoidAllowed: Boolean = false
    var authResponseCode: String? = null
    var isRefundAllowed: Boolean = false
    var qrId: String? = null
    var amount: String? = null
    var maxRefundAllowed: String? = null
    var qrOriId: String? = null
    var rppId: String? = null
    var rppOriId: String? = null
    var aid:String? = null
    var terminalVerificationResults:String? = null
    var transactionStatusInfo:String? = null
    var posEntryType:String? = null
    var amountTip:String? = null
    var amountSurcharge: String? = null
    var amountCashOutFee:String? = null
    var amountCashOut:String? = null
    var receiptUrl:String? = null
    var receiptNumber:String? = null
    var SPID: String? = null
    var amountOrigin:String? = null
    var amountDiscount:String? = null
    var applicationTerminal: ApplicationTerminalVO? = null
    var refundSourceTxId // get this from  DAO
            : String? = null
    var isRefund = false

    var marketingCode: String? = null
    var SKU: String? = null

    var eppPackage: EppPackageVO?= null
    var isEPP: Boolean = false
    var isRewardPointTrx: Boolean = false
    var rewardPointTransaction: RewardPointTransactionVO? = null
    var installmentInfo: String? = null
    var bizcardInvoiceNumber: String? = null
    var bizcardPaymentDueDate: String? = null
    var referenceNo: String? = null
    var isPreAuth: Boolean = false
    var preAuthSalesInfo: PreAuthSalesInfoVO? = null
    var referenceId: String? = null
    var frequency: String? = null
    var duration: String? = null
    var isTransactionSuccessful: Boolean = false


    constructor(){

    }

    /**
     * Does nothing when the DAO is null, which leaves the same defaults as the no-argument
     * constructor. The order of the assignments below does not matter, because each one reads only
     * from the DAO.
     */
    constructor(transactionDetailDAO: TransactionDetailDAO?) {
        if (transactionDetailDAO != null) {
            transactionStatus = transactionDetailDAO.transactionStatus
            transactionTime = transactionDetailDAO.transactionTime
            transactionDate = transactionDetailDAO.transactionDate
            transactionLocalDate = transactionDetailDAO.transactionLocalDate
            transactionTimezoneDSTString = transactionDetailDAO.transactionTimezoneDSTString
            transactionUTCDate = transactionDetailDAO.transactionUTCDate
            transactionDateTimeMilis = transactionDetailDAO.transactionDateTimeMilis
            transactionID = transactionDetailDAO.transactionID
            txID = transactionDetailDAO.txID
            batchNo = transactionDetailDAO.batchNo
            // A missing approval code is stored as "-", so this property is never null after
            // copying from a non-null DAO.
            approvalCode = if (transactionDetailDAO.approvalCode == null) "-"
                else transactionDetailDAO.approvalCode
            // Example: a null DAO card type gives 0; any other value is converted to Int.
            cardType = if (transactionDetailDAO.cardType == null) 0
                else transactionDetailDAO.cardType!!.toInt()
            traceNo = transactionDetailDAO.traceNo
            rrefNo = transactionDetailDAO.rrefNo
            transactionCert = transactionDetailDAO.transactionCert
            amountAuthorized = transactionDetailDAO.amountAuthorized
            applicationLabel = transactionDetailDAO.applicationLabel
            maskedPAN = transactionDetailDAO.maskedPAN
            cardHolderName = transactionDetailDAO.cardHolderName
            itemImage = transactionDetailDAO.itemImage
            itemDescription = transactionDetailDAO.itemDescription
            invoiceNumber = transactionDetailDAO.invoiceNumber
            paymentModeId = transactionDetailDAO.paymentModeId
            isVoidAllowed = transactionDetailDAO.isVoidAllowed
            authResponseCode = transactionDetailDAO.authResponseCode
            isRefundAllowed = transactionDetailDAO.isRefundAllowed
            qrId = transactionDetailDAO.qrId
            amount = transactionDetailDAO.amount
            maxRefundAllowed = transactionDetailDAO.maxRefundAllowed
            qrOriId = transactionDetailDAO.qrOriId
            rppId = transactionDetailDAO.rppId
            rppOriId = transactionDetailDAO.rppOriId
            // The DAO calls this value aidicc; it is stored here as aid.
            aid = transactionDetailDAO.aidicc
            terminalVerificationResults = transactionDetailDAO.terminalVerificationResults
            transactionStatusInfo = transactionDetailDAO.transactionStatusInfo
            posEntryType = transactionDetailDAO.posEntryType
            amountTip = transactionDetailDAO.amountTip;
            amountSurcharge = transactionDetailDAO.amountSurcharge;
            amountCashOutFee = transactionDetailDAO.amountCashOutFee;
            amountCashOut = transactionDetailDAO.amountCashOut;
            receiptUrl = transactionDetailDAO.receiptUrl;
            isSendReceipt = transactionDetailDAO.isSendReceipt;
            receiptNumber = transactionDetailDAO.receiptNumber;
            SPID = transactionDetailDAO.spid;
            amountOrigin = transactionDetailDAO.amountOrigin;
            amountDiscount = transactionDetailDAO.amountDiscount;
            // A new ApplicationTerminalVO is always created, even when the DAO has no application;
            // in that case its fields keep whatever defaults ApplicationTerminalVO gives them.
            // When the application is present, only the six listed fields are copied.
            applicationTerminal = ApplicationTerminalVO().apply {
                transactionDetailDAO.application?.let {
                    terminalID = it.terminalID
                    merchantID = it.merchantID
                    applicationName = it.applicationName
                    applicationDescription = it.applicationDescription
                    cipheredPINKey = it.cipheredPINKey
                    keyCheckValue = it.keyCheckValue
                }
            };
            val refundList = transactionDetailDAO.refundTransactionList;
            // Each refund DAO becomes a RefundTransactionDetailVO, in the same order; a null DAO
            // list gives null here, not an empty list.
            refundTransactionList = refundList?.map { refundDAO ->
                RefundTransactionDetailVO(refundDAO)
            }

            refundSourceTxId = transactionDetailDAO.refundSourceTxId;
            isRefund = transactionDetailDAO.isRefund;
            marketingCode = transactionDetailDAO.marketingCode;
            SKU = transactionDetailDAO.sku;
            // Example: a DAO list of three tiers gives three EppTierVO objects in the same order,
            // while a null list or one with zero tiers gives null.
            eppTierList = if (transactionDetailDAO.eppTierList != null && (transactionDetailDAO.eppTierList?.isNotEmpty() == true)) {
                transactionDetailDAO.eppTierList?.map { tierDAO -> EppTierVO(tierDAO) }
            } else null;
            // This nested VO is always built, as are the reward-point and pre-auth VOs below, and
            // the DAO value is passed even when it is null; those constructors decide how null is
            // handled.
            eppPackage = EppPackageVO(transactionDetailDAO.eppPackage);
            isEPP = transactionDetailDAO.isEPP;
            isRewardPointTrx = transactionDetailDAO.isRewardPointTrx;
            rewardPointTransaction = RewardPointTransactionVO(transactionDetailDAO.rewardPointTransaction);
            installmentInfo = transactionDetailDAO.installmentInfo;
            bizcardInvoiceNumber = transactionDetailDAO.bizcardInvoiceNumber;
            bizcardPaymentDueDate = transactionDetailDAO.bizcardPaymentDueDate;
            referenceNo = transactionDetailDAO.referenceNo;
            isPreAuth = transactionDetailDAO.isPreAuth;
            preAuthSalesInfo = PreAuthSalesInfoVO(transactionDetailDAO.preAuthSalesInfo);
            referenceId = transactionDetailDAO.referenceId;
            frequency = transactionDetailDAO.frequency;
            duration = transactionDetailDAO.duration;
            isTransactionSuccessful = transactionDetailDAO.isTransactionSuccessful;

        }
    }
}
