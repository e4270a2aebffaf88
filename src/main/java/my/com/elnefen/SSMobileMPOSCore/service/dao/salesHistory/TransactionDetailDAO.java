/*
 * Holds every field one transaction reply can carry, read-only: each field is marked
 * @ResponseField and the class offers getters but no setters or logic. Most values are strings
 * kept as received, including the amounts and the millisecond timestamp, so callers must parse
 * them. Flags are booleans and the status is an int, which read as false and 0 when left unset.
 * Nested objects and lists (terminal application, refunds, EPP tiers and package, reward points,
 * pre-auth info) are returned as stored rather than copied, and are null when absent.
 */
package my.com.elnefen.SSMobileMPOSCore.service.dao.salesHistory;

import java.util.List;

import annotation.ResponseField;
import my.com.elnefen.SSMobileMPOSCore.service.dao.AppTerminalDAO;
import my.com.elnefen.SSMobileMPOSCore.service.dao.payment.EppPackageDAO;
import my.com.elnefen.SSMobileMPOSCore.service.dao.payment.EppTierDAO;
import my.com.elnefen.SSMobileMPOSCore.service.dao.payment.RewardPointTransactionDAO;
import my.com.elnefen.SSMobileMPOSCore.service.dao.preAuth.PreAuthSalesInfoDAO;

/**
 * One transaction as the server describes it in sales-history, payment, void and QR replies. The
 * field names are the JSON keys; the app only reads them.
 */
public class TransactionDetailDAO {

	/**
	 * Kept apart from transactionStatusInfo and isTransactionSuccessful; nothing here derives one
	 * of the three from another, so read the one a screen actually needs.
	 */
	@ResponseField
	private int transactionStatus;

	/**
	 * Date and time arrive as several strings (time, date, local date, DST text, UTC date,
	 * milliseconds); none is computed from another here, so they agree only as far as the reply
	 * makes them agree.
	 */
	@ResponseField
	private String transactionTime;

	@ResponseField
	private String transactionDate;

	@ResponseField
	private String transactionLocalDate;

	@ResponseField
	private String transactionTimezoneDSTString;

	@ResponseField
	private String transactionUTCDate;

	/**
	 * Milliseconds as a string, not a long; parse it before any arithmetic, for example with
	 * Long.parseLong, which throws NumberFormatException on null or non-digit text.
	 */
	@ResponseField
	private String transactionDateTimeMilis;

	/**
	 * transactionID and txID are two separate strings; nothing here maps one to the other.
	 */
	@ResponseField
	private String transactionID;

	@ResponseField
	private String txID;

	@ResponseField
	private String voidRefID;

	@ResponseField
	private String batchNo;

	@ResponseField
	private String approvalCode;

	@ResponseField
	private String cardType;

	@ResponseField
	private String traceNo;

	/**
	 * Read through getRREFNo, whose capitals differ from the field name.
	 */
	@ResponseField
	private String rrefNo;

	@ResponseField
	private String transactionCert;

	@ResponseField
	private String amountAuthorized;

	@ResponseField
	private String applicationLabel;

	@ResponseField
	private String maskedPAN;

	@ResponseField
	private String cardHolderName;

	@ResponseField
	private String itemImage;

	@ResponseField
	private String itemDescription;

	@ResponseField
	private String invoiceNumber;

	@ResponseField
	private String paymentModeId;

	/**
	 * Boolean fields with the is prefix share their name with their getter, as in isVoidAllowed();
	 * a key the reply leaves out keeps them false, so the action then reads as not allowed.
	 */
	@ResponseField
	private boolean isVoidAllowed;

	@ResponseField
	private String authResponseCode;

	@ResponseField
	private boolean isRefundAllowed;

	@ResponseField
	private String qrId;

	/**
	 * The amount fields (amount, amountAuthorized, amountOrigin, amountDiscount, tip, surcharge,
	 * cash-out and its fee) are stored independently; no total is computed here.
	 */
	@ResponseField
	private String amount;

	/**
	 * A string limit: comparing it with a refund amount requires the caller to parse both values.
	 */
	@ResponseField
	private String maxRefundAllowed;

	/**
	 * qrOriId and rppOriId sit beside qrId and rppId; the class keeps each pair as two plain
	 * strings with no link between them.
	 */
	@ResponseField
	private String qrOriId;

	@ResponseField
	private String rppId;

	@ResponseField
	private String rppOriId;

	/**
	 * Read through getAIDICC, not getAidICC.
	 */
	@ResponseField
	private String aidICC;

	@ResponseField
	private String terminalVerificationResults;

	@ResponseField
	private String transactionStatusInfo;

	@ResponseField
	private String posEntryType;

	@ResponseField
	private String amountTip;

	@ResponseField
	private String amountSurcharge;

	@ResponseField
	private String amountCashOutFee;

	@ResponseField
	private String amountCashOut;

	@ResponseField
	private String receiptUrl;

	@ResponseField
	private boolean isSendReceipt;

	@ResponseField
	private String receiptNumber;

	@ResponseField
	private String SPID;

	@ResponseField
	private String amountOrigin;

	@ResponseField
	private String amountDiscount;

	@ResponseField
	private AppTerminalDAO application;

	/**
	 * The getter returns this same list object, so changes a caller makes to it show here too; it
	 * is null when the reply has no list.
	 */
	@ResponseField
	private List<RefundTransactionDetailDAO> refundTransactionList;

	@ResponseField
	private String refundSourceTxId;

	/**
	 * The flag and the source id are separate fields; isRefund is not checked against whether
	 * refundSourceTxId is set.
	 */
	@ResponseField
	private boolean isRefund;

	@ResponseField
	private String marketingCode;

	@ResponseField
	private String SKU;

	@ResponseField
	private List<EppTierDAO> eppTierList;

	@ResponseField
	private EppPackageDAO eppPackage;

	/**
	 * isEPP, eppTierList and eppPackage are independent fields; a true flag does not ensure the
	 * list or the package is present, so check each for null.
	 */
	@ResponseField
	private boolean isEPP;

	@ResponseField
	private boolean isRewardPointTrx;

	/**
	 * Same pattern as the EPP fields: the flag and the object are filled separately.
	 */
	@ResponseField
	private RewardPointTransactionDAO rewardPointTransaction;

	@ResponseField
	private String installmentInfo;

	@ResponseField
	private String bizcardInvoiceNumber;

	@ResponseField
	private String bizcardPaymentDueDate;

	@ResponseField
	private String referenceNo;

	@ResponseField
	private boolean isPreAuth;

	/**
	 * Null unless the reply carries it, whatever isPreAuth holds.
	 */
	@ResponseField
	private PreAuthSalesInfoDAO preAuthSalesInfo;

	@ResponseField
	private String referenceId;

	/**
	 * frequency and duration stay strings; no unit or format is checked here.
	 */
	@ResponseField
	private String frequency;

	@ResponseField
	private String duration;

	@ResponseField
	private boolean isTransactionSuccessful;

	public int getTransactionStatus() {
		return transactionStatus;
	}

	public String getTransactionTime() {
		return transactionTime;
	}

	public String getTransactionDate() {
		return transactionDate;
	}

	public String getTransactionLocalDate() {
		return transactionLocalDate;
	}

	public String getTransactionTimezoneDSTString() {
		return transactionTimezoneDSTString;
	}

	public String getTransactionUTCDate() {
		return transactionUTCDate;
	}

	public String getTransactionDateTimeMilis() {
		return transactionDateTimeMilis;
	}

	public String getTransactionID() {
		return transactionID;
	}

	public String getTxID() {
		return txID;
	}

	public String getVoidRefID() {
		return voidRefID;
	}

	public String getBatchNo() {
		return batchNo;
	}

	public String getApprovalCode() {
		return approvalCode;
	}

	public String getCardType() {
		return cardType;
	}

	public String getTraceNo() {
		return traceNo;
	}

	public String getRREFNo() {
		return rrefNo;
	}

	public String getTransactionCert() {
		return transactionCert;
	}

	public String getAmountAuthorized() {
		return amountAuthorized;
	}

	public String getApplicationLabel() {
		return applicationLabel;
	}

	public String getMaskedPAN() {
		return maskedPAN;
	}

	public String getCardHolderName() {
		return cardHolderName;
	}

	public String getItemImage() {
		return itemImage;
	}

	public String getItemDescription() {
		return itemDescription;
	}

	public String getInvoiceNumber() {
		return invoiceNumber;
	}

	public String getPaymentModeId() {
		return paymentModeId;
	}

	public boolean isVoidAllowed() {
		return isVoidAllowed;
	}

	public String getAuthResponseCode() {
		return authResponseCode;
	}

	public boolean isRefundAllowed() {
		return isRefundAllowed;
	}

	public String getQrId() {
		return qrId;
	}

	public String getAmount() {
		return amount;
	}

	public String getMaxRefundAllowed() {
		return maxRefundAllowed;
	}

	public String getQrOriId() {
		return qrOriId;
	}

	public String getRppId() {
		return rppId;
	}

	public String getRppOriId() {
		return rppOriId;
	}

	public String getAIDICC() {
		return aidICC;
	}

	public String getTerminalVerificationResults() {
		return terminalVerificationResults;
	}

	public String getTransactionStatusInfo() {
		return transactionStatusInfo;
	}

	public String getPosEntryType() {
		return posEntryType;
	}

	public String getAmountTip() {
		return amountTip;
	}

	public String getAmountSurcharge() {
		return amountSurcharge;
	}

	public String getAmountCashOutFee() {
		return amountCashOutFee;
	}

	public String getAmountCashOut() {
		return amountCashOut;
	}

	public String getReceiptUrl() {
		return receiptUrl;
	}

	public boolean isSendReceipt() {
		return isSendReceipt;
	}

	public String getReceiptNumber() {
		return receiptNumber;
	}

	public String getSPID() {
		return SPID;
	}

	public String getAmountOrigin() {
		return amountOrigin;
	}

	public String getAmountDiscount() {
		return amountDiscount;
	}

	public AppTerminalDAO getApplication() {
		return application;
	}

	public List<RefundTransactionDetailDAO> getRefundTransactionList() {
		return refundTransactionList;
	}

	public String getRefundSourceTxId() {
		return refundSourceTxId;
	}

	public boolean isRefund() {
		return isRefund;
	}

	public String getMarketingCode() {
		return marketingCode;
	}

	public String getSKU() {
		return SKU;
	}

	public List<EppTierDAO> getEppTierList() {
		return eppTierList;
	}

	public EppPackageDAO getEppPackage() {
		return eppPackage;
	}

	public boolean isEPP() {
		return isEPP;
	}

	public boolean isRewardPointTrx() {
		return isRewardPointTrx;
	}

	public RewardPointTransactionDAO getRewardPointTransaction() {
		return rewardPointTransaction;
	}

	public String getInstallmentInfo() {
		return installmentInfo;
	}

	public String getBizcardInvoiceNumber() {
		return bizcardInvoiceNumber;
	}

	public String getBizcardPaymentDueDate() {
		return bizcardPaymentDueDate;
	}

	public String getReferenceNo() {
		return referenceNo;
	}

	public boolean isPreAuth() {
		return isPreAuth;
	}

	public PreAuthSalesInfoDAO getPreAuthSalesInfo() {
		return preAuthSalesInfo;
	}

	public String getReferenceId() {
		return referenceId;
	}

	public String getFrequency() {
		return frequency;
	}

	public String getDuration() {
		return duration;
	}

	public boolean isTransactionSuccessful() {
		return isTransactionSuccessful;
	}
}
