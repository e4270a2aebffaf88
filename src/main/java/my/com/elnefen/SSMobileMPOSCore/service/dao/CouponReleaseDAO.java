/*
 * Carries a coupon release exchange: two request-marked identifiers, the partner code and the
 * terminal account, go out, and four response-marked fields come back with the amounts and the
 * coupon's type and value. Coupon code and transaction ID carry neither annotation and are set and
 * read only through the accessors.
 */
package my.com.elnefen.SSMobileMPOSCore.service.dao;

import annotation.RequestField;
import annotation.ResponseField;

public class CouponReleaseDAO {
	
	/**
	 * Amounts and values are kept as the strings received; nothing here parses them or relates net
	 * amount to amount and coupon value.
	 */
	@ResponseField
	private String amount;
	
	@ResponseField
	private String couponValue;
	
	private String couponCode;
	
	@ResponseField
	private String couponType;
	
	@ResponseField
	private String netAmount;

	@RequestField
	private String partnerCode;

	@RequestField
	private String terminalAccountId;
	private String transactionId;

	public String getAmount() {
		return amount;
	}

	public String getCouponCode() {
		return couponCode;
	}

	public String getCouponType() {
		return couponType;
	}

	public String getCouponValue() {
		return couponValue;
	}

	public String getNetAmount() {
		return netAmount;
	}

	public String getPartnerCode() {
		return partnerCode;
	}

	public String getTerminalAccountId() {
		return terminalAccountId;
	}

	public String getTransactionId() {
		return transactionId;
	}

	public void setAmount(String amount) {
		this.amount = amount;
	}

	public void setCouponCode(String couponCode) {
		this.couponCode = couponCode;
	}

	public void setCouponType(String couponType) {
		this.couponType = couponType;
	}

	public void setCouponValue(String couponValue) {
		this.couponValue = couponValue;
	}

	public void setNetAmount(String netAmount) {
		this.netAmount = netAmount;
	}

	public void setPartnerCode(String partnerCode) {
		this.partnerCode = partnerCode;
	}

	public void setTerminalAccountId(String terminalAccountId) {
		this.terminalAccountId = terminalAccountId;
	}

	public void setTransactionId(String transactionId) {
		this.transactionId = transactionId;
	}
	
	
}
