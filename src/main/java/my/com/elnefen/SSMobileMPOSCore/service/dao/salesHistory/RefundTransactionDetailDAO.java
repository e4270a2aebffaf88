/*
 * Describes one refund-related transaction with eleven response-marked fields: amount, application
 * label, approval code, batch, card holder name, card type, invoice number, masked PAN, date, ID
 * and status. It does not extend ServiceDAO, and each accessor only reads or writes its field with
 * no checks.
 */
package my.com.elnefen.SSMobileMPOSCore.service.dao.salesHistory;

import annotation.ResponseField;

public class RefundTransactionDetailDAO {

	@ResponseField
	private String amountAuthorized;

	@ResponseField
	private String applicationLabel;

	@ResponseField
	private String approvalCode;

	@ResponseField
	private String batchNo;

	@ResponseField
	private String cardHolderName;

	/**
	 * Card type here is a String, while CardInfoDAO keeps its card type as an int; converting
	 * between them is left to callers.
	 */
	@ResponseField
	private String cardType;

	@ResponseField
	private String invoiceNumber;

	/**
	 * Held exactly as given; this class applies no masking of its own, so whoever supplies the
	 * value decides what is shown.
	 */
	@ResponseField
	private String maskedPAN;

	/**
	 * Only a date is kept; unlike OriginalTransactionDetailDAO there is no separate time field.
	 */
	@ResponseField
	private String transactionDate;

	@ResponseField
	private String transactionID;

	/**
	 * An int status, so a record whose status was never set reads 0.
	 */
	@ResponseField
	private int transactionStatus;

	public String getAmountAuthorized() {
		return amountAuthorized;
	}

	public String getApplicationLabel() {
		return applicationLabel;
	}

	public String getApprovalCode() {
		return approvalCode;
	}

	public String getBatchNo() {
		return batchNo;
	}

	public String getCardHolderName() {
		return cardHolderName;
	}

	public String getCardType() {
		return cardType;
	}

	public String getInvoiceNumber() {
		return invoiceNumber;
	}

	public String getMaskedPAN() {
		return maskedPAN;
	}

	public String getTransactionDate() {
		return transactionDate;
	}

	public String getTransactionID() {
		return transactionID;
	}

	public int getTransactionStatus() {
		return transactionStatus;
	}

	public void setAmountAuthorized(String amountAuthorized) {
		this.amountAuthorized = amountAuthorized;
	}

	public void setApplicationLabel(String applicationLabel) {
		this.applicationLabel = applicationLabel;
	}

	public void setApprovalCode(String approvalCode) {
		this.approvalCode = approvalCode;
	}

	public void setBatchNo(String batchNo) {
		this.batchNo = batchNo;
	}

	public void setCardHolderName(String cardHolderName) {
		this.cardHolderName = cardHolderName;
	}

	public void setCardType(String cardType) {
		this.cardType = cardType;
	}

	public void setInvoiceNumber(String invoiceNumber) {
		this.invoiceNumber = invoiceNumber;
	}

	public void setMaskedPAN(String maskedPAN) {
		this.maskedPAN = maskedPAN;
	}

	public void setTransactionDate(String transactionDate) {
		this.transactionDate = transactionDate;
	}

	public void setTransactionID(String transactionID) {
		this.transactionID = transactionID;
	}

	public void setTransactionStatus(int transactionStatus) {
		this.transactionStatus = transactionStatus;
	}

}
