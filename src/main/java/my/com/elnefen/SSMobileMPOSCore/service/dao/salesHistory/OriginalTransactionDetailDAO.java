/*
 * Holds the details of an original transaction as five response-marked strings: amount, approval
 * code, date, ID and time. Unlike the service classes it does not extend ServiceDAO, and its
 * accessors only read and write fields.
 */
package my.com.elnefen.SSMobileMPOSCore.service.dao.salesHistory;

import annotation.ResponseField;

public class OriginalTransactionDetailDAO {

	@ResponseField
	private String amount;

	@ResponseField
	private String approvalCode;

	/**
	 * Date and time are stored apart and neither is parsed, so their format is whatever the caller
	 * supplies.
	 */
	@ResponseField
	private String transactionDate;

	@ResponseField
	private String transactionID;

	@ResponseField
	private String transactionTime;

	public String getAmount() {
		return amount;
	}

	public String getApprovalCode() {
		return approvalCode;
	}

	public String getTransactionDate() {
		return transactionDate;
	}

	public String getTransactionID() {
		return transactionID;
	}

	public String getTransactionTime() {
		return transactionTime;
	}

	public void setAmount(String amount) {
		this.amount = amount;
	}

	public void setApprovalCode(String approvalCode) {
		this.approvalCode = approvalCode;
	}

	public void setTransactionDate(String transactionDate) {
		this.transactionDate = transactionDate;
	}

	public void setTransactionID(String transactionID) {
		this.transactionID = transactionID;
	}

	public void setTransactionTime(String transactionTime) {
		this.transactionTime = transactionTime;
	}
}
