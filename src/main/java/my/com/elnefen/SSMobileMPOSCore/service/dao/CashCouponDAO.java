package my.com.elnefen.SSMobileMPOSCore.service.dao;

import annotation.RequestField;

/**
 * Cash coupon issue request: who receives the coupon (phone), for which merchant account and partner,
 * and the amount and its currency. Amounts are kept as strings as entered.
 */
public class CashCouponDAO {

	@RequestField
	private String phone;

	@RequestField
	private String terminalAccountId;

	@RequestField
	private String partnerCode;

	@RequestField
	private String amount;

	@RequestField
	private String currencyCode;

	public String getPhone() {
		return phone;
	}

	public String getTerminalAccountId() {
		return terminalAccountId;
	}

	public String getPartnerCode() {
		return partnerCode;
	}

	public String getAmount() {
		return amount;
	}

	public String getCurrencyCode() {
		return currencyCode;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public void setTerminalAccountId(String terminalAccountId) {
		this.terminalAccountId = terminalAccountId;
	}

	public void setPartnerCode(String partnerCode) {
		this.partnerCode = partnerCode;
	}

	public void setAmount(String amount) {
		this.amount = amount;
	}

	public void setCurrencyCode(String currencyCode) {
		this.currencyCode = currencyCode;
	}
}
