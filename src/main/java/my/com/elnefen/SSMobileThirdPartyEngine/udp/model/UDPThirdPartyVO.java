/*
 * Bundles, in one mutable Serializable bean, the sender's port and IP, phone and terminal/merchant
 * identifiers, an ecc-prefixed group of card-balance, reload and settlement values, and general
 * payment, receipt, card and response fields. Each field is private behind a getter and setter
 * that store and return the value unchanged, so a caller may set any subset and the rest stay
 * null, or 0 and false for the port and the BLE flag. Almost every value is a String, amounts,
 * counts and dates included, so parsing and formatting belong to the code on either side. No field
 * is transient and no serialVersionUID is declared, so Java serialization writes every field and
 * derives the class version from its shape; adding, removing or retyping a member makes previously
 * serialized instances fail to deserialize.
 */
package my.com.elnefen.SSMobileThirdPartyEngine.udp.model;

import java.io.Serializable;

/**
 * The model to communicate with the UDP server.
 * 
 */
public class UDPThirdPartyVO implements Serializable { 

	/**
	 * senderPort is a primitive int, so an unset port reads as 0 rather than null; senderIP holds
	 * the address as plain text with no parsing or check.
	 */
	private int senderPort;
	private String senderIP;
	private String phoneNumber;
	/**
	 * TID and MID break the lowerCamel pattern of the other fields; their accessors are
	 * getTID/setTID and getMID/setMID, which bean introspection maps to properties named TID and
	 * MID because the first two letters are uppercase.
	 */
	private String TID;
	private String MID;

	/**
	 * The ecc-prefixed fields form their own group of card, reload and settlement values, separate
	 * from the general amount and balance fields further down; nothing here copies values between
	 * the two groups.
	 */
	private String eccCpuDeviceID;
	private String eccCardExpiryDate;
	private String eccCardBalance;
	/**
	 * Previous and current card balance and the reload amount are stored side by side; no method
	 * here computes one from the others, so a caller must set each.
	 */
	private String eccPreviousCardBalance;
	private String eccAutoReloadAmount;
	private String eccBankCode;
	private String eccMerchantCode;
	private String eccAreaCode;
	private String eccTotalAutoReloadAmount;
	private String eccTotalNetAmount;
	
	/**
	 * Unlike the int counts in EasyCardSettlementVO, this count is a String, so moving a value
	 * between the two classes needs Integer.parseInt or String.valueOf and a decision for null or
	 * non-numeric text.
	 */
	private String eccTotalAutoReloadTrxCount;
	private String eccSettlementStatus;
	
	private String developerID;
	private String voidRefID;
	private String eReceiptRequestID;
	private String merchantUniqueValue;
	private String invoiceNo;
	private String paymentType;
	private String traceNo;
	private String batchNo;
	/**
	 * originalTransactionID, voidRefID and transactionID are independent Strings; no accessor
	 * links a void or original reference to the current transaction ID.
	 */
	private String originalTransactionID;
	private String networkSelection;
	private String transactionID;
	
	private String qrType;
	private String merchantTaxID;
	private String taxAllowanceAmount;
	private String vATAmount;
	private String amount;
	
	private String balanceAmount;
	
	/**
	 * Date and time are two independent Strings in whatever format the caller supplies; nothing
	 * here parses, joins or validates them.
	 */
	private String transactionDate;
	private String transactionTime;
	private String couponCode;
	private String productType;
	private String transactionCert;
	private String referenceNo;
	private String voidType;
	private String rRefNo;
	
	private String cvmType;
	private String description;
	private String email;
	private String entType;
	private String privateField;
	/**
	 * The explicit false equals the default for a boolean field, so an instance built without
	 * calling setBLEIntegration reports false.
	 */
	private boolean isBLEIntegration = false;

	private String tvr;

	private String tsi;

	private String applicationLabel;

	private String aid;

	private String transactionStatus;

	private String responseCode;

	private String binList;

	private String campaignType;

	private String amountAuthorized;

	private String actionCode;

	private String expiryDate;

	/**
	 * Sales, refund and total counts and amounts are separate Strings; the totals are not summed
	 * from the sales and refund values here, so they can disagree if set independently.
	 */
	private String salesTransactionCount;

	private String salesTransactionAmount;

	private String refundTransactionCount;

	private String refundTransactionAmount;

	private String totalTransactionCount;

	private String totalTransactionAmount;

	/**
	 * cardNo and encryptedPan are independent fields: setting one neither fills nor clears the
	 * other.
	 */
	private String cardNo;
	private String encryptedPan;

	private String cardType;

	private String approvalCode;

	private String cardEntryType;

	private String cardHolderName;

	public int getSenderPort() {
		return senderPort;
	}


	public void setSenderPort(int senderPort) {
		this.senderPort = senderPort;
	}


	public String getSenderIP() {
		return senderIP;
	}


	public void setSenderIP(String senderIP) {
		this.senderIP = senderIP;
	}


	public String getPhoneNumber() {
		return phoneNumber;
	}


	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}


	public String getTID() {
		return TID;
	}


	/**
	 * Assigns without this because the parameter tid differs in case from the field TID, so
	 * nothing shadows it; setMID below does the same.
	 */
	public void setTID(String tid) {
		TID = tid;
	}


	public String getMID() {
		return MID;
	}


	public void setMID(String mid) {
		MID = mid;
	}


	public String getEccCpuDeviceID() {
		return eccCpuDeviceID;
	}


	public void setEccCpuDeviceID(String eccCpuDeviceID) {
		this.eccCpuDeviceID = eccCpuDeviceID;
	}


	public String getEccCardExpiryDate() {
		return eccCardExpiryDate;
	}


	public void setEccCardExpiryDate(String eccCardExpiryDate) {
		this.eccCardExpiryDate = eccCardExpiryDate;
	}


	public String getEccCardBalance() {
		return eccCardBalance;
	}


	public void setEccCardBalance(String eccCardBalance) {
		this.eccCardBalance = eccCardBalance;
	}


	public String getEccPreviousCardBalance() {
		return eccPreviousCardBalance;
	}


	public void setEccPreviousCardBalance(String eccPreviousCardBalance) {
		this.eccPreviousCardBalance = eccPreviousCardBalance;
	}


	public String getEccAutoReloadAmount() {
		return eccAutoReloadAmount;
	}


	public void setEccAutoReloadAmount(String eccAutoReloadAmount) {
		this.eccAutoReloadAmount = eccAutoReloadAmount;
	}


	public String getEccBankCode() {
		return eccBankCode;
	}


	public void setEccBankCode(String eccBankCode) {
		this.eccBankCode = eccBankCode;
	}


	public String getEccMerchantCode() {
		return eccMerchantCode;
	}


	public void setEccMerchantCode(String eccMerchantCode) {
		this.eccMerchantCode = eccMerchantCode;
	}


	public String getEccAreaCode() {
		return eccAreaCode;
	}


	public void setEccAreaCode(String eccAreaCode) {
		this.eccAreaCode = eccAreaCode;
	}


	public String getEccTotalAutoReloadAmount() {
		return eccTotalAutoReloadAmount;
	}


	public void setEccTotalAutoReloadAmount(String eccTotalAutoReloadAmount) {
		this.eccTotalAutoReloadAmount = eccTotalAutoReloadAmount;
	}


	public String getEccTotalNetAmount() {
		return eccTotalNetAmount;
	}


	public void setEccTotalNetAmount(String eccTotalNetAmount) {
		this.eccTotalNetAmount = eccTotalNetAmount;
	}


	public String getDeveloperID() {
		return developerID;
	}


	public void setDeveloperID(String developerID) {
		this.developerID = developerID;
	}


	public String getVoidRefID() {
		return voidRefID;
	}


	public void setVoidRefID(String voidRefID) {
		this.voidRefID = voidRefID;
	}


	/**
	 * For field eReceiptRequestID the accessor is getEReceiptRequestID, so java.beans.Introspector
	 * names the property EReceiptRequestID, keeping the leading capital because the first two
	 * letters after get are both uppercase.
	 */
	public String getEReceiptRequestID() {
		return eReceiptRequestID;
	}


	public void setEReceiptRequestID(String eReceiptRequestID) {
		this.eReceiptRequestID = eReceiptRequestID;
	}


	public String getMerchantUniqueValue() {
		return merchantUniqueValue;
	}


	public void setMerchantUniqueValue(String merchantUniqueValue) {
		this.merchantUniqueValue = merchantUniqueValue;
	}


	public String getInvoiceNo() {
		return invoiceNo;
	}


	public void setInvoiceNo(String invoiceNo) {
		this.invoiceNo = invoiceNo;
	}


	public String getPaymentType() {
		return paymentType;
	}


	public void setPaymentType(String paymentType) {
		this.paymentType = paymentType;
	}


	public String getTraceNo() {
		return traceNo;
	}


	public void setTraceNo(String traceNo) {
		this.traceNo = traceNo;
	}


	public String getBatchNo() {
		return batchNo;
	}


	public void setBatchNo(String batchNo) {
		this.batchNo = batchNo;
	}


	public String getOriginalTransactionID() {
		return originalTransactionID;
	}


	public void setOriginalTransactionID(String originalTransactionID) {
		this.originalTransactionID = originalTransactionID;
	}


	public String getNetworkSelection() {
		return networkSelection;
	}


	public void setNetworkSelection(String networkSelection) {
		this.networkSelection = networkSelection;
	}


	public String getTransactionID() {
		return transactionID;
	}


	public void setTransactionID(String transactionID) {
		this.transactionID = transactionID;
	}


	public String getQrType() {
		return qrType;
	}


	public void setQrType(String qrType) {
		this.qrType = qrType;
	}


	public String getMerchantTaxID() {
		return merchantTaxID;
	}


	public void setMerchantTaxID(String merchantTaxID) {
		this.merchantTaxID = merchantTaxID;
	}


	public String getTaxAllowanceAmount() {
		return taxAllowanceAmount;
	}


	public void setTaxAllowanceAmount(String taxAllowanceAmount) {
		this.taxAllowanceAmount = taxAllowanceAmount;
	}


	public String getAmount() {
		return amount;
	}


	/**
	 * Stores the amount text exactly as given, null included; no numeric format, sign or decimal
	 * check is made.
	 */
	public void setAmount(String amount) {
		this.amount = amount;
	}


	public String getTransactionDate() {
		return transactionDate;
	}


	public void setTransactionDate(String transactionDate) {
		this.transactionDate = transactionDate;
	}


	public String getTransactionTime() {
		return transactionTime;
	}


	public void setTransactionTime(String transactionTime) {
		this.transactionTime = transactionTime;
	}


	public String getCouponCode() {
		return couponCode;
	}


	public void setCouponCode(String couponCode) {
		this.couponCode = couponCode;
	}


	public String getProductType() {
		return productType;
	}


	public void setProductType(String productType) {
		this.productType = productType;
	}


	public String getTransactionCert() {
		return transactionCert;
	}


	public void setTransactionCert(String transactionCert) {
		this.transactionCert = transactionCert;
	}


	public String getReferenceNo() {
		return referenceNo;
	}


	public void setReferenceNo(String referenceNo) {
		this.referenceNo = referenceNo;
	}


	public String getVoidType() {
		return voidType;
	}


	public void setVoidType(String voidType) {
		this.voidType = voidType;
	}


	/**
	 * Maps to field rRefNo, but Introspector reads getRRefNo as property RRefNo, not rRefNo, so
	 * name-based mapping by reflection has to use that spelling.
	 */
	public String getRRefNo() {
		return rRefNo;
	}


	public void setRRefNo(String rRefNo) {
		this.rRefNo = rRefNo;
	}


	public String getCvmType() {
		return cvmType;
	}


	public void setCvmType(String cvmType) {
		this.cvmType = cvmType;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getEntType() {
		return entType;
	}

	public void setEntType(String entType) {
		this.entType = entType;
	}

	public String getTvr() {
		return tvr;
	}

	public void setTvr(String tvr) {
		this.tvr = tvr;
	}

	public String getTsi() {
		return tsi;
	}

	public void setTsi(String tsi) {
		this.tsi = tsi;
	}

	public String getApplicationLabel() {
		return applicationLabel;
	}

	public void setApplicationLabel(String applicationLabel) {
		this.applicationLabel = applicationLabel;
	}

	public String getAid() {
		return aid;
	}

	public void setAid(String aid) {
		this.aid = aid;
	}

	public String getTransactionStatus() {
		return transactionStatus;
	}

	public void setTransactionStatus(String transactionStatus) {
		this.transactionStatus = transactionStatus;
	}

	public String getResponseCode() {
		return responseCode;
	}

	public void setResponseCode(String responseCode) {
		this.responseCode = responseCode;
	}

	public String getBinList() {
		return binList;
	}

	public void setBinList(String binList) {
		this.binList = binList;
	}

	public String getCampaignType() {
		return campaignType;
	}

	public void setCampaignType(String campaignType) {
		this.campaignType = campaignType;
	}

	public String getAmountAuthorized() {
		return amountAuthorized;
	}

	public void setAmountAuthorized(String amountAuthorized) {
		this.amountAuthorized = amountAuthorized;
	}

	public String getActionCode() {
		return actionCode;
	}

	public void setActionCode(String actionCode) {
		this.actionCode = actionCode;
	}

	public String getExpiryDate() {
		return expiryDate;
	}

	public void setExpiryDate(String expiryDate) {
		this.expiryDate = expiryDate;
	}

	public String getSalesTransactionCount() {
		return salesTransactionCount;
	}

	public void setSalesTransactionCount(String salesTransactionCount) {
		this.salesTransactionCount = salesTransactionCount;
	}

	public String getSalesTransactionAmount() {
		return salesTransactionAmount;
	}

	public void setSalesTransactionAmount(String salesTransactionAmount) {
		this.salesTransactionAmount = salesTransactionAmount;
	}

	public String getRefundTransactionCount() {
		return refundTransactionCount;
	}

	public void setRefundTransactionCount(String refundTransactionCount) {
		this.refundTransactionCount = refundTransactionCount;
	}

	public String getRefundTransactionAmount() {
		return refundTransactionAmount;
	}

	public void setRefundTransactionAmount(String refundTransactionAmount) {
		this.refundTransactionAmount = refundTransactionAmount;
	}

	public String getTotalTransactionCount() {
		return totalTransactionCount;
	}

	public void setTotalTransactionCount(String totalTransactionCount) {
		this.totalTransactionCount = totalTransactionCount;
	}

	public String getTotalTransactionAmount() {
		return totalTransactionAmount;
	}

	public void setTotalTransactionAmount(String totalTransactionAmount) {
		this.totalTransactionAmount = totalTransactionAmount;
	}

	public String getCardNo() {
		return cardNo;
	}

	/**
	 * Stores the card number text unchanged; nothing here masks, trims or checks its length or
	 * digits.
	 */
	public void setCardNo(String cardNo) {
		this.cardNo = cardNo;
	}

	public String getCardType() {
		return cardType;
	}

	public void setCardType(String cardType) {
		this.cardType = cardType;
	}


	/**
	 * The field starts with lowercase v, so the accessors are getvATAmount and setvATAmount and
	 * Introspector derives the property name vATAmount; renaming them to getVATAmount would change
	 * that property name to VATAmount.
	 */
	public String getvATAmount() {
		return vATAmount;
	}


	public void setvATAmount(String vATAmount) {
		this.vATAmount = vATAmount;
	}


	public String getApprovalCode() {
		return approvalCode;
	}

	public void setApprovalCode(String approvalCode) {
		this.approvalCode = approvalCode;
	}

	public String getCardEntryType() {
		return cardEntryType;
	}


	public void setCardEntryType(String cardEntryType) {
		this.cardEntryType = cardEntryType;
	}


	public String getCardHolderName() {
		return cardHolderName;
	}


	public void setCardHolderName(String cardHolderName) {
		this.cardHolderName = cardHolderName;
	}


	public String getBalanceAmount() {
		return balanceAmount;
	}


	public void setBalanceAmount(String balanceAmount) {
		this.balanceAmount = balanceAmount;
	}

	public String getEccSettlementStatus() {
		return eccSettlementStatus;
	}
	
	public void setEccSettlementStatus(String eccSettlementStatus) {
		this.eccSettlementStatus = eccSettlementStatus;
	}
	
	/**
	 * Returns the reload count as stored text; a caller that needs a number must parse it and
	 * handle null itself.
	 */
	public String getEccTotalAutoReloadTrxCount() {
		return eccTotalAutoReloadTrxCount;
	}
	
	public void setEccTotalAutoReloadTrxCount(String eccTotalAutoReloadTrxCount) {
		this.eccTotalAutoReloadTrxCount = eccTotalAutoReloadTrxCount;
	}

	public String getEncryptedPan() {
		return encryptedPan;
	}

	public void setEncryptedPan(String encryptedPan) {
		this.encryptedPan = encryptedPan;
	}


	/**
	 * privateField is an ordinary String property; despite its name it is read and written through
	 * public accessors like every other field.
	 */
	public String getPrivateField() {
		return privateField;
	}

	public void setPrivateField(String privateField) {
		this.privateField = privateField;
	}

	/**
	 * The getter uses the is prefix and the setter is setBLEIntegration, so Introspector exposes
	 * the property as BLEIntegration, not isBLEIntegration.
	 */
	public boolean isBLEIntegration() {
		return isBLEIntegration;
	}

	/**
	 * Overwrites the flag with the argument; with setSenderPort it is one of only two setters here
	 * that take a primitive.
	 */
	public void setBLEIntegration(boolean BLEIntegration) {
		isBLEIntegration = BLEIntegration;
	}
}
