package my.com.elnefen.SSMobileMPOSCore.service.dao.salesHistory;

import my.com.elnefen.SSMobileMPOSCore.service.dao.ServiceDAO;

import annotation.RequestField;
import annotation.ResponseField;

/**
 * Transaction status query, by the payment request's id or by the reference number; the reply
 * describes the transaction.
 */
public class TransactionStatusDAO extends ServiceDAO {

	@RequestField
	private String transactionRequestID;

	@RequestField
	private String referenceNo;

	@ResponseField
	private TransactionDetailDAO transactionDetail;

	public TransactionDetailDAO getTransactionDetail() {
		return transactionDetail;
	}

	public void setTransactionRequestID(String transactionRequestID) {
		this.transactionRequestID = transactionRequestID;
	}

	public void setReferenceNo(String referenceNo) {
		this.referenceNo = referenceNo;
	}
}
