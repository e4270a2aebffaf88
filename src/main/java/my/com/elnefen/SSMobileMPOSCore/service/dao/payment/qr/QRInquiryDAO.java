/*
 * Extends ServiceDAO with the state of one QR inquiry. Identifiers, amount, timestamp and currency
 * are held as Strings, and a nested TransactionDetailDAO and ApplicationResultDAO carry the
 * outcome. No method computes anything: each getter returns the stored value and each setter
 * replaces it.
 */
package my.com.elnefen.SSMobileMPOSCore.service.dao.payment.qr;

import my.com.elnefen.SSMobileMPOSCore.service.dao.ServiceDAO;
import my.com.elnefen.SSMobileMPOSCore.service.dao.payment.ApplicationResultDAO;
import my.com.elnefen.SSMobileMPOSCore.service.dao.salesHistory.TransactionDetailDAO;

import annotation.RequestField;
import annotation.ResponseField;

/**
 * Only amount, transactionDetail, approval and isSendReceipt are tagged as responses, and only
 * currencyCode and traceNo as requests. The identifier fields and datetime carry no tag.
 */
public class QRInquiryDAO extends ServiceDAO {
	
		/**
		 * The identifier strings from here to transactionRequestID are untagged and start null;
		 * they change only through their setters.
		 */
		private String		rppId; 
		
		private String		referenceNo; 
		
		private String		qrId; 
		
		private String		paymentModeId; 
		
		private String		transactionID; 
		
		private String		inquiryType; 
		
		/**
		 * transactionRequestID is a String here but an int in QRStartDAO, so passing a value
		 * between the two needs a conversion by the caller.
		 */
		private String		transactionRequestID; 
		
		@ResponseField
		private String 		amount;
		
		/**
		 * transactionDetail and approval keep the caller's references as they are, so later
		 * changes to those objects show here too.
		 */
		@ResponseField
		private TransactionDetailDAO 	transactionDetail;
		
		@ResponseField
		private ApplicationResultDAO    approval;
		
		/**
		 * datetime is a plain String with no parsing, so its format is fixed by whoever fills it.
		 */
		private String datetime;
		
		/**
		 * currencyCode and traceNo are free-form Strings; neither is checked for length or content
		 * here.
		 */
		@RequestField
		private	String currencyCode;
		
		@RequestField
		private String traceNo;
		
		/**
		 * isSendReceipt starts true, so a new instance asks for a receipt until
		 * setSendReceipt(false) is called. The accessor pair gives the bean property sendReceipt.
		 */
		@ResponseField
		private boolean isSendReceipt 	= true;

		
		public QRInquiryDAO() {
			super();
		}

		public String getAmount() {
			return amount;
		}
		
		public ApplicationResultDAO getApproval() {
			return approval;
		}

		public String getCurrencyCode() {
			return currencyCode;
		}
		
		public String getDatetime() {
			return datetime;
		}

		public String getInquiryType() {
			return inquiryType;
		}

		public String getPaymentModeId() {
			return paymentModeId;
		}

		public String getQrId() {
			return qrId;
		}

		public String getReferenceNo() {
			return referenceNo;
		}

		public String getRppId() {
			return rppId;
		}
		
		public String getTraceNo() {
			return traceNo;
		}

		public TransactionDetailDAO getTransactionDetail() {
			return transactionDetail;
		}

		public String getTransactionID() {
			return transactionID;
		}

		public String getTransactionRequestID() {
			return transactionRequestID;
		}

		public boolean isSendReceipt() {
			return isSendReceipt;
		}

		public void setAmount(String amount) {
			this.amount = amount;
		}
		
		public void setApproval(ApplicationResultDAO approval) {
			this.approval = approval;
		}
		
		public void setCurrencyCode(String value) {
			currencyCode = value;
		}
		
		public void setDatetime(String value) {
			datetime = value;
		}
		
		public void setInquiryType(String inquiryType) {
			this.inquiryType = inquiryType;
		}

		public void setPaymentModeId(String paymentModeId) {
			this.paymentModeId = paymentModeId;
		}

		public void setQrId(String qrId) {
			this.qrId = qrId;
		}

		public void setReferenceNo(String referenceNo) {
			this.referenceNo = referenceNo;
		}

		public void setRppId(String rppId) {
			this.rppId = rppId;
		}

		public void setSendReceipt(boolean isSendReceipt) {
			this.isSendReceipt = isSendReceipt;
		}
		
		public void setTraceNo(String traceNo) {
			this.traceNo = traceNo;
		}

		/**
		 * Passing null clears the detail; getTransactionDetail then returns null, and callers must
		 * check for it.
		 */
		public void setTransactionDetail(TransactionDetailDAO transactionDetail) {
			this.transactionDetail = transactionDetail;
		}

		public void setTransactionID(String transactionID) {
			this.transactionID = transactionID;
		}

		public void setTransactionRequestID(String transactionRequestID) {
			this.transactionRequestID = transactionRequestID;
		}

}
