/*
 * Holds a coupon validation exchange. Three request-marked fields (partner code, terminal account,
 * currency) go out. Fifteen response-marked fields return discount bounds, the resulting coupon
 * value and net amount, rounding, a question to ask, and the allowed payment options and QR types.
 * Amount, coupon code, phone and email carry no annotation. All amounts are strings, and the class
 * does no arithmetic on them.
 */
package my.com.elnefen.SSMobileMPOSCore.service.dao;

import java.util.ArrayList;
import java.util.List;

import annotation.RequestField;
import annotation.ResponseField;

public class CouponValidateDAO {
	
	@ResponseField
	private String answerType;
	
	@ResponseField
	private String discountAmount;
	
	@ResponseField
	private String maxDiscountAmount;
	
	@ResponseField
	private String minDiscountAmount;
	
	/**
	 * Starts as an empty list, so getPaymentOptions returns a non-null list until
	 * setPaymentOptions is given null.
	 */
	@ResponseField
	private List<String> paymentOptions = new ArrayList<String>();
	
	@ResponseField
	private String promoCode;
	
	@ResponseField
	private String question;
	
	@ResponseField
	private String questionCode;

	/**
	 * Unannotated here, while amount is request-marked in CouponUpdateDAO and response-marked in
	 * CouponReleaseDAO.
	 */
	private String amount;
	
	@ResponseField
	private String couponType;

	@RequestField
	private String partnerCode;

	@RequestField
	private String terminalAccountId;
	
	private String couponCode;
		
	@ResponseField
	private String description;
	
	@ResponseField
	private String roundingAdjustment;
	
	@ResponseField
	private String couponValue;
	
	@ResponseField
	private String netAmount;
	
	/**
	 * Response-marked here, whereas CouponReleaseDAO and CouponUpdateDAO leave transactionId
	 * unannotated.
	 */
	@ResponseField
	private String transactionId;
	
	@RequestField
	private String currencyCode;
	
	/**
	 * Same empty-list default as paymentOptions; the two lists are independent instances.
	 */
	@ResponseField
	private List<String> qrTypeList = new ArrayList<String>();
	
	private String phone;
	
	private String email;

	public String getAmount() {
		return amount;
	}

	public String getAnswerType() {
		return answerType;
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

	public String getCurrencyCode() {
		return currencyCode;
	}
	
	public String getDescription() {
		return description;
	}

	/**
	 * Minimum, maximum and actual discount are three separate strings; nothing here checks that
	 * the discount lies between the bounds.
	 */
	public String getDiscountAmount() {
		return discountAmount;
	}

	public String getEmail() {
		return email;
	}

	public String getMaxDiscountAmount() {
		return maxDiscountAmount;
	}

	public String getMinDiscountAmount() {
		return minDiscountAmount;
	}

	public String getNetAmount() {
		return netAmount;
	}

	public String getPartnerCode() {
		return partnerCode;
	}

	/**
	 * Returns the stored list itself, so changes a caller makes to it show up in this object.
	 */
	public List<String> getPaymentOptions() {
		return paymentOptions;
	}

	public String getPhone() {
		return phone;
	}

	public String getPromoCode() {
		return promoCode;
	}
	
	public List<String> getQrTypeList() {
		return qrTypeList;
	}

	public String getQuestion() {
		return question;
	}

	public String getQuestionCode() {
		return questionCode;
	}

	public String getRoundingAdjustment() {
		return roundingAdjustment;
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

	public void setAnswerType(String answerType) {
		this.answerType = answerType;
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

	public void setCurrencyCode(String currencyCode) {
		this.currencyCode = currencyCode;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setDiscountAmount(String discountAmount) {
		this.discountAmount = discountAmount;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public void setMaxDiscountAmount(String maxDiscountAmount) {
		this.maxDiscountAmount = maxDiscountAmount;
	}

	public void setMinDiscountAmount(String minDiscountAmount) {
		this.minDiscountAmount = minDiscountAmount;
	}

	public void setNetAmount(String netAmount) {
		this.netAmount = netAmount;
	}

	public void setPartnerCode(String partnerCode) {
		this.partnerCode = partnerCode;
	}
	
	/**
	 * Keeps the caller's list by reference; passing null replaces the empty default, and
	 * getPaymentOptions then returns null.
	 */
	public void setPaymentOptions(List<String> paymentOptions) {
		this.paymentOptions = paymentOptions;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public void setPromoCode(String promoCode) {
		this.promoCode = promoCode;
	}

	/**
	 * Same reference and null rules as setPaymentOptions.
	 */
	public void setQrTypeList(List<String> qrTypeList) {
		this.qrTypeList = qrTypeList;
	}

	public void setQuestion(String question) {
		this.question = question;
	}

	public void setQuestionCode(String questionCode) {
		this.questionCode = questionCode;
	}

	/**
	 * Stored as the string given; the class does not combine it with net amount or coupon value.
	 */
	public void setRoundingAdjustment(String roundingAdjustment) {
		this.roundingAdjustment = roundingAdjustment;
	}

	public void setTerminalAccountId(String terminalAccountId) {
		this.terminalAccountId = terminalAccountId;
	}

	public void setTransactionId(String transactionId) {
		this.transactionId = transactionId;
	}	
}
