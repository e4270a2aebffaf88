/*
 * Holds the state for starting a QR payment: tagged reply and request fields, plus untagged
 * amount, reference, timing and mode fields declared after itemDesc. Each setter only stores its
 * argument, so no value is checked or derived. amount, amountNet, amountDiscount and
 * roundingAdjustment are separate Strings, and the caller must keep them consistent.
 */
package my.com.elnefen.SSMobileMPOSCore.service.dao.payment.qr;

import my.com.elnefen.SSMobileMPOSCore.service.dao.ServiceDAO;

import annotation.RequestField;
import annotation.ResponseField;

/**
 * The reply carries the barcode, QR timing and pricing extras. The request side adds location, a
 * validation flag and an item description. The fields after itemDesc carry no tag.
 */
public class QRStartDAO extends ServiceDAO {
	
		@ResponseField
		private String 		barcodeData;
		
		/**
		 * qrExpireTime, qrInquiryTime and qrInquiryInterval are ints that read 0 until set. Their
		 * unit is not fixed by this class, and no relation between them is enforced.
		 */
		@ResponseField
		private int 		qrExpireTime;
		
		@ResponseField
		private int			qrInquiryTime;
		
		@ResponseField
		private int			qrInquiryInterval;
		
		@ResponseField
		private String		amountDiscount; 
		
		/**
		 * type is a free String that setType stores without checking against any set of allowed
		 * values.
		 */
		@ResponseField
		private	String		type; 	
		
		@ResponseField
		private String		roundingAdjustment; 	
		
		/**
		 * isSendReceipt defaults to true, the same default as QRInquiryDAO, so a receipt is
		 * requested unless it is turned off.
		 */
		@ResponseField
		private boolean		isSendReceipt 	= true;
		
		@ResponseField
		private String		qrId;
		
		@ResponseField
		private String		traceNo;
		
		/**
		 * The coordinates are Strings, so no numeric parsing or range check is done on longitude,
		 * altitude or latitude.
		 */
		@RequestField
		private String 		longitude;
		
		@RequestField
		private String 		altitude;
		
		@RequestField
		private String 		latitude;
		
		/**
		 * requirePaymentValidation starts false, so validation is off unless the caller sets it.
		 */
		@RequestField
		private boolean 	requirePaymentValidation;
		
		@RequestField
		private String		itemDesc;
	
	private String 				referenceNo;

	private String				datetime;
	
	/**
	 * isRebateContinue is untagged and starts false; its accessors isRebateContinue() and
	 * setRebateContinue give a bean property named rebateContinue.
	 */
	private boolean 			isRebateContinue;
	
	private String				paymentModeId;
	
	/**
	 * transactionRequestID is an int that defaults to 0, unlike the String field of the same name
	 * in QRInquiryDAO.
	 */
	private int					transactionRequestID;
	
	/**
	 * No method here derives amountNet from amount, amountDiscount or roundingAdjustment; for
	 * example, amount 10.00 with discount 1.00 leaves amountNet null until setAmountNet is called.
	 */
	private String				amount;
	private String				amountNet;
	
	public QRStartDAO() {
		super();
	}

	public String getAltitude() {
		return altitude;
	}

	public String getAmount() {
		return amount;
	}

	public String getAmountDiscount() {
		return amountDiscount;
	}

	public String getAmountNet() {
		return amountNet;
	}

	public String getBarcodeData() {
		return barcodeData;
	}

	public String getDatetime() {
		return datetime;
	}

	public String getItemDesc() {
		return itemDesc;
	}

	public String getLatitude() {
		return latitude;
	}

	public String getLongitude() {
		return longitude;
	}

	public String getPaymentModeId() {
		return paymentModeId;
	}

	public int getQrExpireTime() {
		return qrExpireTime;
	}

	public String getQrId() {
		return qrId;
	}

	public int getQrInquiryInterval() {
		return qrInquiryInterval;
	}
	
	public int getQrInquiryTime() {
		return qrInquiryTime;
	}

	public String getReferenceNo() {
		return referenceNo;
	}

	public String getRoundingAdjustment() {
		return roundingAdjustment;
	}

	public String getTraceNo() {
		return traceNo;
	}
	
	public int getTransactionRequestID() {
		return transactionRequestID;
	}

	public String getType() {
		return type;
	}

	public boolean isRebateContinue() {
		return isRebateContinue;
	}

	public boolean isRequirePaymentValidation() {
		return requirePaymentValidation;
	}

	public boolean isSendReceipt() {
		return isSendReceipt;
	}

	public void setAltitude(String altitude) {
		this.altitude = altitude;
	}

	public void setAmount(String amount) {
		this.amount = amount;
	}

	public void setAmountDiscount(String amountDiscount) {
		this.amountDiscount = amountDiscount;
	}

	public void setAmountNet(String amountNet) {
		this.amountNet = amountNet;
	}

	public void setBarcodeData(String value) {
		barcodeData = value;
	}
	
	public void setDatetime(String value) {
		datetime = value;
	}

	public void setItemDesc(String itemDesc) {
		this.itemDesc = itemDesc;
	}

	public void setLatitude(String latitude) {
		this.latitude = latitude;
	}

	public void setLongitude(String longitude) {
		this.longitude = longitude;
	}
	
	public void setPaymentModeId(String paymentModeId) {
		this.paymentModeId = paymentModeId;
	}

	public void setQrExpireTime(int qrExpireTime) {
		this.qrExpireTime = qrExpireTime;
	}

	public void setQrId(String qrId) {
		this.qrId = qrId;
	}

	public void setQrInquiryInterval(int qrInquiryInterval) {
		this.qrInquiryInterval = qrInquiryInterval;
	}
	
	public void setQrInquiryTime(int qrInquiryTime) {
		this.qrInquiryTime = qrInquiryTime;
	}

	public void setRebateContinue(boolean isRebateContinue) {
		this.isRebateContinue = isRebateContinue;
	}

	public void setReferenceNo(String referenceNo) {
		this.referenceNo = referenceNo;
	}

	/**
	 * Only stores the flag; nothing in this class acts on it.
	 */
	public void setRequirePaymentValidation(boolean requirePaymentValidation) {
		this.requirePaymentValidation = requirePaymentValidation;
	}

	public void setRoundingAdjustment(String roundingAdjustment) {
		this.roundingAdjustment = roundingAdjustment;
	}

	public void setSendReceipt(boolean isSendReceipt) {
		this.isSendReceipt = isSendReceipt;
	}

	public void setTraceNo(String traceNo) {
		this.traceNo = traceNo;
	}

	public void setTransactionRequestID(int transactionRequestID) {
		this.transactionRequestID = transactionRequestID;
	}

	public void setType(String value) {
		type = value;
	}

}
