/*
 * Bundles a coupon update exchange in one mutable bean. Fourteen request-marked fields describe
 * the payment (amount, currency, approval code, card type, transaction references) and the
 * customer's contact details and question answer. Seven response-marked fields return the coupon
 * link, type and user and the SMS delivery settings. Coupon code and transaction ID carry no
 * annotation. Each accessor reads or writes one field directly, with no validation or defaulting.
 */
package my.com.elnefen.SSMobileMPOSCore.service.dao;

import annotation.RequestField;
import annotation.ResponseField;

public class CouponUpdateDAO {
		
	@ResponseField
	private String couponLink;
	
	/**
	 * Amount is a string, stored as given, with no numeric parsing or format check.
	 */
	@RequestField
	private String amount;
	@RequestField
	private String answer;
	@RequestField
	private String appLabel;
	@RequestField
	private String approvalCode;
	@RequestField
	private String cardType;
	/**
	 * Unannotated, unlike its neighbours; callers set it through setCouponCode and read it back
	 * through getCouponCode.
	 */
	private String couponCode;
	@ResponseField
	private String couponType;
	@ResponseField
	private String couponUserId;
	@RequestField
	private String currencyCode;
	@RequestField
	private String email;
	/**
	 * Boxed Boolean, so it starts as null rather than false; unboxing getIssuance() into a boolean
	 * before it is set throws a NullPointerException.
	 */
	@RequestField
	private Boolean isIssuance;
	/**
	 * Kept apart from transactionId below: both are plain strings, and nothing in this class links
	 * one to the other.
	 */
	@RequestField
	private String mposTransactionId;
	@RequestField
	private String partnerCode;
	@RequestField
	private String phone;
	@RequestField
	private String qrType;
	@RequestField
	private String questionCode;
	/**
	 * Both flags are boxed and stay null until a response value or a setter fills them, so callers
	 * must handle null as well as true and false.
	 */
	@ResponseField
	private Boolean sendCoupon;
	@ResponseField
	private Boolean sendSms;
	@ResponseField
	private String smsAppId;
	@ResponseField
	private String smsAppPassword;
	@RequestField
	private String terminalAccountId;
	private String transactionId;
	
	public String getAmount() {
		return amount;
	}
	public String getAnswer() {
		return answer;
	}
	public String getAppLabel() {
		return appLabel;
	}
	public String getApprovalCode() {
		return approvalCode;
	}
	public String getCardType() {
		return cardType;
	}
	public String getCouponCode() {
		return couponCode;
	}
	public String getCouponLink() {
		return couponLink;
	}
	public String getCouponType() {
		return couponType;
	}
	public String getCouponUserId() {
		return couponUserId;
	}
	public String getCurrencyCode() {
		return currencyCode;
	}
	public String getEmail() {
		return email;
	}
	/**
	 * Named getIssuance rather than isIssuance and returns the wrapper, so null passes straight
	 * through to the caller.
	 */
	public Boolean getIssuance() {
		return isIssuance;
	}
	public String getMposTransactionId() {
		return mposTransactionId;
	}
	public String getPartnerCode() {
		return partnerCode;
	}
	public String getPhone() {
		return phone;
	}
	public String getQrType() {
		return qrType;
	}
	public String getQuestionCode() {
		return questionCode;
	}
	public Boolean getSendCoupon() {
		return sendCoupon;
	}
	public Boolean getSendSms() {
		return sendSms;
	}
	public String getSmsAppId() {
		return smsAppId;
	}
	public String getSmsAppPassword() {
		return smsAppPassword;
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
	public void setAnswer(String answer) {
		this.answer = answer;
	}
	public void setAppLabel(String appLabel) {
		this.appLabel = appLabel;
	}
	public void setApprovalCode(String approvalCode) {
		this.approvalCode = approvalCode;
	}
	public void setCardType(String cardType) {
		this.cardType = cardType;
	}
	public void setCouponCode(String couponCode) {
		this.couponCode = couponCode;
	}
	public void setCouponLink(String couponLink) {
		this.couponLink = couponLink;
	}
	public void setCouponType(String couponType) {
		this.couponType = couponType;
	}
	public void setCouponUserId(String couponUserId) {
		this.couponUserId = couponUserId;
	}
	public void setCurrencyCode(String currencyCode) {
		this.currencyCode = currencyCode;
	}
	public void setEmail(String email) {
		this.email = email;
	}
	/**
	 * Accepts null, which puts the flag back to its unset state.
	 */
	public void setIssuance(Boolean isIssuance) {
		this.isIssuance = isIssuance;
	}
	public void setMposTransactionId(String mposTransactionId) {
		this.mposTransactionId = mposTransactionId;
	}
	public void setPartnerCode(String partnerCode) {
		this.partnerCode = partnerCode;
	}
	public void setPhone(String phone) {
		this.phone = phone;
	}
	public void setQrType(String qrType) {
		this.qrType = qrType;
	}
	public void setQuestionCode(String questionCode) {
		this.questionCode = questionCode;
	}
	public void setSendCoupon(Boolean sendCoupon) {
		this.sendCoupon = sendCoupon;
	}
	public void setSendSms(Boolean sendSms) {
		this.sendSms = sendSms;
	}
	public void setSmsAppId(String smsAppId) {
		this.smsAppId = smsAppId;
	}
	public void setSmsAppPassword(String smsAppPassword) {
		this.smsAppPassword = smsAppPassword;
	}
	public void setTerminalAccountId(String terminalAccountId) {
		this.terminalAccountId = terminalAccountId;
	}
	public void setTransactionId(String transactionId) {
		this.transactionId = transactionId;
	}
	
		
}
