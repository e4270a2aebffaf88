/*
 * Holds one sales-history transaction record as a mutable bean: private fields, each read through
 * a getter and written through a setter, with nothing checked or converted in between. Every field
 * carries the ResponseField annotation except receiptUrl and isSendReceipt. Amounts, dates,
 * identifiers and references are kept as strings, while card type, status and request ID are ints.
 * isSendReceipt is the only field given a starting value. Every other field stays null, 0 or false
 * until its setter runs.
 */
package my.com.elnefen.SSMobileMPOSCore.service.dao.salesHistory;

import my.com.elnefen.SSMobileMPOSCore.service.dao.AppTerminalDAO;

import annotation.ResponseField;

/**
 * Has no explicit constructor, so objects come from the implicit no-argument one and are filled
 * field by field through the setters.
 */
public class TransactionDAO {

	@ResponseField
	private String transactionID;
	@ResponseField
	private String applicationLabel;
	@ResponseField
	private String transactionLocalDate;
	@ResponseField
	private String transactionUTCDate;
	@ResponseField
	private String transactionTimezoneDSTString;
	@ResponseField
	private String approvalCode;
	@ResponseField
	private String customMaskedPAN;
	@ResponseField
	private String maskedPAN;
	@ResponseField
	private String invoiceNumber;
	@ResponseField
	private String traceNo;
	@ResponseField
	private String batchNo;

	/**
	 * Stored as a plain int with no range check; a new record reports 0 until setCardType is
	 * called.
	 */
	@ResponseField
	private int cardType;

	@ResponseField
	private String transactionDate;
	/**
	 * Kept as a String rather than a long, so any caller that needs a numeric timestamp must parse
	 * it and handle null or non-numeric text itself.
	 */
	@ResponseField
	private String transactionDateTimeMilis;

	/**
	 * Both amounts are strings with no enforced numeric format, so a blank, null or malformed
	 * value passes through unchanged.
	 */
	@ResponseField
	private String amountTip;
	@ResponseField
	private String amountAuthorized;
	/**
	 * Both status and request ID default to 0, which a reader cannot tell apart from an explicitly
	 * set 0.
	 */
	@ResponseField
	private int transactionStatus;
	@ResponseField
	private int transactionRequestID;

	/**
	 * Field name starts with an upper-case letter, which is why its setter assigns to RREFNo
	 * directly instead of through this.
	 */
	@ResponseField
	private String RREFNo;
	@ResponseField
	private String cybsRequestID;
	@ResponseField
	private String stan;

	@ResponseField
	private String paymentModeId;
	/**
	 * isNETS and isEPP default to false; their accessors are isNETS/setNETS and isEPP/setEPP, so
	 * the setter names drop the is prefix.
	 */
	@ResponseField
	private boolean isNETS;
	@ResponseField
	private boolean isEPP;
	/**
	 * The getter returns this same reference, so changes made through it are seen by every holder
	 * of this record.
	 */
	@ResponseField
	private AppTerminalDAO applicationTerminal;
	/**
	 * These three flags default to false, so a record whose flags were never set reports that
	 * refund and void are not allowed and that it is not a refund.
	 */
	@ResponseField
	private boolean isRefundAllowed;
	@ResponseField
	private boolean isVoidAllowed;
	@ResponseField
	private boolean isRefund;
	@ResponseField
	private String rppId;
	@ResponseField
	private String qrId;

	/**
	 * Not annotated with ResponseField, unlike the fields above, and null until setReceiptUrl is
	 * called.
	 */
	private String receiptUrl;

	/**
	 * Starts as true, unlike every other boolean here, so a record reports true unless
	 * setSendReceipt(false) is called.
	 */
	private boolean isSendReceipt = true;

	public String getAmountAuthorized() {
		return amountAuthorized;
	}

	public String getAmountTip() {
		return amountTip;
	}

	public String getApplicationLabel() {
		return applicationLabel;
	}

	public AppTerminalDAO getApplicationTerminal() {
		return applicationTerminal;
	}

	public String getApprovalCode() {
		return approvalCode;
	}

	public String getBatchNo() {
		return batchNo;
	}

	public int getCardType() {
		return cardType;
	}

	public String getCustomMaskedPAN() {
		return customMaskedPAN;
	}

	public String getCybsRequestID() {
		return cybsRequestID;
	}

	public String getInvoiceNumber() {
		return invoiceNumber;
	}

	public String getMaskedPAN() {
		return maskedPAN;
	}

	public String getPaymentModeId() {
		return paymentModeId;
	}

	public String getQrId() {
		return qrId;
	}

	public String getRREFNo() {
		return RREFNo;
	}

	public String getReceiptUrl() {
		return receiptUrl;
	}

	public String getRppId() {
		return rppId;
	}

	public String getStan() {
		return stan;
	}

	public String getTraceNo() {
		return traceNo;
	}

	public String getTransactionDate() {
		return transactionDate;
	}

	public String getTransactionDateTimeMilis() {
		return transactionDateTimeMilis;
	}

	public String getTransactionID() {
		return transactionID;
	}

	public String getTransactionLocalDate() {
		return transactionLocalDate;
	}

	public int getTransactionRequestID() {
		return transactionRequestID;
	}

	public int getTransactionStatus() {
		return transactionStatus;
	}

	public String getTransactionTimezoneDSTString() {
		return transactionTimezoneDSTString;
	}

	public String getTransactionUTCDate() {
		return transactionUTCDate;
	}

	public boolean isEPP() {
		return isEPP;
	}

	public boolean isNETS() {
		return isNETS;
	}

	public boolean isRefund() {
		return isRefund;
	}

	public boolean isRefundAllowed() {
		return isRefundAllowed;
	}

	public boolean isSendReceipt() {
		return isSendReceipt;
	}

	public boolean isVoidAllowed() {
		return isVoidAllowed;
	}

	public void setAmountAuthorized(String amountAuthorized) {
		this.amountAuthorized = amountAuthorized;
	}

	public void setAmountTip(String amountTip) {
		this.amountTip = amountTip;
	}

	public void setApplicationLabel(String applicationLabel) {
		this.applicationLabel = applicationLabel;
	}

	public void setApplicationTerminal(AppTerminalDAO applicationTerminal) {
		this.applicationTerminal = applicationTerminal;
	}

	public void setApprovalCode(String approvalCode) {
		this.approvalCode = approvalCode;
	}

	public void setBatchNo(String batchNo) {
		this.batchNo = batchNo;
	}

	public void setCardType(int cardType) {
		this.cardType = cardType;
	}

	public void setCustomMaskedPAN(String customMaskedPAN) {
		this.customMaskedPAN = customMaskedPAN;
	}

	public void setCybsRequestID(String cybsRequestID) {
		this.cybsRequestID = cybsRequestID;
	}

	public void setEPP(boolean isEPP) {
		this.isEPP = isEPP;
	}

	public void setInvoiceNumber(String invoiceNumber) {
		this.invoiceNumber = invoiceNumber;
	}

	public void setMaskedPAN(String maskedPAN) {
		this.maskedPAN = maskedPAN;
	}

	public void setNETS(boolean isNETS) {
		this.isNETS = isNETS;
	}

	public void setPaymentModeId(String paymentModeId) {
		this.paymentModeId = paymentModeId;
	}

	public void setQrId(String qrId) {
		this.qrId = qrId;
	}

	/**
	 * The parameter rREFNo differs from the field RREFNo only by letter case, so the plain
	 * assignment needs no this qualifier.
	 */
	public void setRREFNo(String rREFNo) {
		RREFNo = rREFNo;
	}

	public void setReceiptUrl(String receiptUrl) {
		this.receiptUrl = receiptUrl;
	}

	public void setRefund(boolean isRefund) {
		this.isRefund = isRefund;
	}

	public void setRefundAllowed(boolean isRefundAllowed) {
		this.isRefundAllowed = isRefundAllowed;
	}

	public void setRppId(String rppId) {
		this.rppId = rppId;
	}

	/**
	 * The only way to change the value from its starting true.
	 */
	public void setSendReceipt(boolean isSendReceipt) {
		this.isSendReceipt = isSendReceipt;
	}

	public void setStan(String stan) {
		this.stan = stan;
	}

	public void setTraceNo(String traceNo) {
		this.traceNo = traceNo;
	}

	public void setTransactionDate(String transactionDate) {
		this.transactionDate = transactionDate;
	}

	public void setTransactionDateTimeMilis(String transactionDateTimeMilis) {
		this.transactionDateTimeMilis = transactionDateTimeMilis;
	}

	public void setTransactionID(String transactionID) {
		this.transactionID = transactionID;
	}

	public void setTransactionLocalDate(String transactionLocalDate) {
		this.transactionLocalDate = transactionLocalDate;
	}

	public void setTransactionRequestID(int transactionRequestID) {
		this.transactionRequestID = transactionRequestID;
	}

	public void setTransactionStatus(int transactionStatus) {
		this.transactionStatus = transactionStatus;
	}

	public void setTransactionTimezoneDSTString(String transactionTimezoneDSTString) {
		this.transactionTimezoneDSTString = transactionTimezoneDSTString;
	}

	public void setTransactionUTCDate(String transactionUTCDate) {
		this.transactionUTCDate = transactionUTCDate;
	}

	/**
	 * Like every setter here, stores the value as given, so a later call overwrites an earlier
	 * one.
	 */
	public void setVoidAllowed(boolean isVoidAllowed) {
		this.isVoidAllowed = isVoidAllowed;
	}

}
