/*
 * Holds the parameters of one sales transaction on its way to and from a server. Fields marked
 * @RequestField carry the request, fields marked @ResponseField hold reply values such as the
 * approval result and the server's UTC date, and unannotated fields keep caller-side state. The
 * constructor seeds the object in a fixed order: first the CorePaymentDAO init helpers, then the
 * BaseDeviceManager reader details, then the PaymentState request id. Every other member is a
 * plain getter or setter with no checks, so null, empty or malformed values pass through
 * unchanged. The magstripe and refund classes add fields on top of this one and reuse its
 * constructor.
 */
package my.com.elnefen.SSMobileMPOSCore.service.dao.payment;

import app.attestation.PaymentState;

import cardreader.BaseDeviceManager;

import java.util.List;

import annotation.ResponseField;
import annotation.RequestField;

/**
 * @class PaymentDAO
 *
 * 	Sales Transaction related parameters
 *
 */

public class PaymentDAO extends CorePaymentDAO {
	
	@RequestField
	private String SKU;
	@RequestField
	private String TID;
	@RequestField
	private String MID;
	@RequestField
	private String currencyCode;
	/**
	 * Reached through getAppResult and setAppResult, not accessors named after approval.
	 */
	@ResponseField
	private ApplicationResultDAO approval; 	// result of actual payment operation
	@ResponseField
	private String transactionUTCDate;		// returned by the server in the response
	/**
	 * Starts as true, so a new payment has receipt sending on until setSendReceipt(false) is
	 * called or the reply value changes it.
	 */
	@ResponseField
	private boolean isSendReceipt = true;
	@RequestField
	private String groupID;
	@RequestField
	private String cashierId;

	@RequestField
	private String adminUserID;
	@RequestField
	private String transactionToken;
	/**
	 * A caller-set string with no format enforced here, kept apart from transactionUTCDate, which
	 * comes back in the reply.
	 */
	@RequestField
	private String datetime;

	/**
	 * Latitude, longitude and altitude are plain strings with no parsing or range check, and each
	 * stays null unless set.
	 */
	@RequestField
	private String latitude;
	
	@RequestField
	private String longitude;
	
	@RequestField
	private String altitude;
	
	@RequestField
	private String countryCode;
	
	@RequestField
	private String itemDesc;

	//
	// fields set by the caller and not sent in the request
	private String paymentModeId;
	/**
	 * Amount is kept as a string and is not parsed or format-checked here, so the caller decides
	 * the format. Unlike the split amounts below, it carries no annotation.
	 */
	private String amount;
	private String referenceNo;
	private String transactionID;
	/**
	 * Defaults to false. Like the other unannotated fields, it is only held on this object for the
	 * caller.
	 */
	private boolean isPreAuth;

	@RequestField
	private String cvmType;
	/**
	 * The purchase, surcharge, tip and cash-out amounts and the final amount are independent
	 * strings. Nothing here sums them into finalAmount, so the caller must keep them consistent.
	 */
	@RequestField
	private String amountPurchase;
	@RequestField
	private String amountSurcharge;
	@RequestField
	private String amountTip;
	@RequestField
	private String amountCashOut;
	@RequestField
	private String finalAmount;
	/**
	 * Holds Java's default of 0 until setPaymentUserInputTimeout is called. No unit is fixed in
	 * this class.
	 */
	@RequestField
	private int paymentUserInputTimeout;
	@RequestField
	private boolean isUnionPay;
	@RequestField
	private List<Integer> cardTypeList;
	@RequestField
	private String marketingCode;
	@RequestField
	private String couponTransactionID;
	@RequestField
	private String originalTransactionId;
	
	/**
	 * False by default, as are isNETS and isUnionPay, until the matching setter runs.
	 */
	@RequestField
	private boolean requirePaymentValidation;
	
	@RequestField
	private boolean isNETS;
	
	//Redeem Reward
	@ResponseField
	private RewardPointTransactionDAO rewardPointTransaction;
	private boolean isRewardPointBalanceInquiry;
	
	@RequestField
	private RecurringPaymentDAO recurringPaymentDAO;
	
	@RequestField
	private String installmentInfo;
	
	/**
	 * The installment package and tier list carry no annotation, so unlike the installmentInfo
	 * string they are only held for the caller.
	 */
	private EppPackageDAO eppPackage;
	
	private List<EppTierDAO> eppTierList;
	
	/**
	 * The three reader fields stay null unless setReaderData runs, either from the constructor or
	 * through a later call.
	 */
	@RequestField
	private String  readerModel;
	
	@RequestField
	private String  readerManufacturer;
	
	@RequestField
    private String  readerFirmwareVersion;
	
	/**
	 * Nothing in this class fills the SPOC fields, so the caller must set each one through its
	 * setter before the object is used.
	 */
	@RequestField //SPOC related param
	private String spocToken;
	
	@RequestField
	private String spocTokenSignature;
	
	@RequestField
	private String spocDeviceId;
	
	@RequestField
	private String spocCotsVersion;
	
	@RequestField
	private String spocScrpAppVersion;
	
	@RequestField
	private String spocAttestServiceVersion;
	
	@RequestField
	private String spocScrpFirmwareVersion;
	
	/**
	 * A boxed Long, so it starts as null, unlike the int timeout, which starts at 0.
	 */
	@RequestField
	private Long   spocSessionId;
	
	@RequestField
	private String spocInstanceId;
	
	/**
	 * Carries no annotation, unlike cvmType, and is only held for the caller.
	 */
	private String contactlessCVMType;

	/**
	 * The implicit CorePaymentDAO constructor runs first, followed by setInitData and then
	 * initSessionData, before any reader or payment-state data is read. PaymentMagStripeDAO and
	 * RefundDAO add no constructor logic of their own, so every instance of those classes is
	 * seeded the same way.
	 */
	public PaymentDAO()
	{
		super.setInitData();
		super.initSessionData();
		// reader details are only filled in when a reader model is known
		if (BaseDeviceManager.getInstance().getModel() != null &&
                !BaseDeviceManager.getInstance().getModel().isEmpty())
        {
			// Reached only when getModel returns a non-empty string. A null model short-circuits
			// before isEmpty is called, and an empty model also skips this call, so in both cases
			// the three reader fields stay null.
			setReaderData();
        }
		
		// payment mode id is taken from the payment state's request id
		paymentModeId = PaymentState.getInstance().getRequestId();
	}


	public String getAdminUserID() {
		return adminUserID;
	}

	public String getAltitude() {
		return altitude;
	}

	public String getAmount() {
		return amount;
	}
	
	public String getAmountCashOut() {
		return amountCashOut;
	}

	public String getAmountPurchase() { 
		return amountPurchase;
	}

	public String getAmountSurcharge() {
		return amountSurcharge;
	}

	public String getAmountTip() {
		return amountTip;
	}

	/**
	 * Returns the approval field. Use this name when tracing the payment result, since no accessor
	 * is named after approval.
	 */
	public ApplicationResultDAO getAppResult() {
		return approval;
	}
	
	public List<Integer> getCardTypeList() {
		return cardTypeList;
	}

	public String getCashierId() {
		return cashierId;
	}
	
	public String getContactlessCVMType() {
		return contactlessCVMType;
	}

	public String getCountryCode() {
		return countryCode;
	}

	public String getCouponTransactionID() {
		return couponTransactionID;
	}

	public String getCurrencyCode() {
		return currencyCode;
	}

	public String getCvmType() {
		return cvmType;
	}

	public String getDatetime() {
		return datetime;
	}

	public EppPackageDAO getEppPackage() {
		return eppPackage;
	}

	public List<EppTierDAO> getEppTierList() {
		return eppTierList;
	}

	public String getFinalAmount() {
		return finalAmount;
	}

	public String getGroupID() {
		return groupID;
	}

	public String getInstallmentInfo() {
		return installmentInfo;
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

	public String getMID() {
		return MID;
	}

	public String getMarketingCode() {
		return marketingCode;
	}

	public String getOriginalTransactionId() {
		return originalTransactionId;
	}

	/**
	 * Returns the PaymentState request id captured at construction, unless setPaymentModeId has
	 * replaced it. A later change to PaymentState is not seen here.
	 */
	public String getPaymentModeId() {
		return paymentModeId;
	}

	public int getPaymentUserInputTimeout() {
		return paymentUserInputTimeout;
	}

	public RecurringPaymentDAO getRecurringPaymentDAO() {
		return recurringPaymentDAO;
	}

	public String getReferenceNo() {
		return referenceNo;
	}

	public RewardPointTransactionDAO getRewardPointTransaction() {
		return rewardPointTransaction;
	}

	public String getSKU() {
		return SKU;
	}

	public String getSpocAttestServiceVersion() {
		return spocAttestServiceVersion;
	}

	public String getSpocCotsVersion() {
		return spocCotsVersion;
	}

	public String getSpocDeviceId() {
		return spocDeviceId;
	}

	public String getSpocInstanceId() {
		return spocInstanceId;
	}

	public String getSpocScrpAppVersion() {
		return spocScrpAppVersion;
	}

	public String getSpocScrpFirmwareVersion() {
		return spocScrpFirmwareVersion;
	}

	public Long getSpocSessionId() {
		return spocSessionId;
	}

	public String getSpocToken() {
		return spocToken;
	}

	public String getSpocTokenSignature() {
		return spocTokenSignature;
	}

	public String getTID() {
		return TID;
	}

	public String getTransactionID() {
		return transactionID;
	}

	public String getTransactionToken() {
		return transactionToken;
	}

	public String getTransactionUTCDate() {
		return transactionUTCDate;
	}

	public boolean isNETS() {
		return isNETS;
	}

	public boolean isPreAuth() {
		return isPreAuth;
	}

	public boolean isRequirePaymentValidation() {
		return requirePaymentValidation;
	}

	public boolean isRewardPointBalanceInquiry() {
		return isRewardPointBalanceInquiry;
	}

	/**
	 * Returns true for a fresh object, because the field starts as true.
	 */
	public boolean isSendReceipt() {
		return isSendReceipt;
	}

	public boolean isUnionPay() {
		return isUnionPay;
	}

	public void setAdminUserID(String adminUserID) {
		this.adminUserID = adminUserID;
	}

	public void setAltitude(String altitude) {
		this.altitude = altitude;
	}

	public void setAmount(String amount) {
		this.amount = amount;
	}

	public void setAmountCashOut(String amountCashOut) {
		this.amountCashOut = amountCashOut;
	}

	public void setAmountPurchase(String amountPurchase) {
		this.amountPurchase = amountPurchase;
	}

	public void setAmountSurcharge(String amountSurcharge) {
		this.amountSurcharge = amountSurcharge;
	}

	public void setAmountTip(String amountTip) {
		this.amountTip = amountTip;
	}

	public void setAppResult(ApplicationResultDAO approval) {
		this.approval = approval;
	}
	
	/**
	 * Stores the caller's list by reference, so later changes to that list show through
	 * getCardTypeList.
	 */
	public void setCardTypeList(List<Integer> cardTypeList) {
		this.cardTypeList = cardTypeList;
	}

	public void setCashierId(String cashierId) {
		this.cashierId = cashierId;
	}

	public void setContactlessCVMType(String contactlessCVMType) {
		this.contactlessCVMType = contactlessCVMType;
	}

	public void setCountryCode(String countryCode) {
		this.countryCode = countryCode;
	}

	public void setCouponTransactionID(String couponTransactionID) {
		this.couponTransactionID = couponTransactionID;
	}

	public void setCurrencyCode(String currencyCode) {
		this.currencyCode = currencyCode;
	}

	public void setCvmType(String cvmType) {
		this.cvmType = cvmType;
	}

	public void setDatetime(String datetime) {
		this.datetime = datetime;
	}

	public void setEppPackage(EppPackageDAO eppPackage) {
		this.eppPackage = eppPackage;
	}

	public void setEppTierList(List<EppTierDAO> eppTierList) {
		this.eppTierList = eppTierList;
	}

	public void setFinalAmount(String finalAmount) {
		this.finalAmount = finalAmount;
	}

	public void setGroupID(String groupID) {
		this.groupID = groupID;
	}

	public void setInstallmentInfo(String installmentInfo) {
		this.installmentInfo = installmentInfo;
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

	/**
	 * Assigns the upper-case MID field directly, as setTID and setSKU do for theirs; the parameter
	 * name differs only in case.
	 */
	public void setMID(String mid) {
		MID = mid;
	}

	public void setMarketingCode(String marketingCode) {
		this.marketingCode = marketingCode;
	}

	public void setNETS(boolean isNETS) {
		this.isNETS = isNETS;
	}

	public void setOriginalTransactionId(String originalTransactionId) {
		this.originalTransactionId = originalTransactionId;
	}

	/**
	 * Overwrites the request id the constructor took from PaymentState.
	 */
	public void setPaymentModeId(String paymentModeId) {
		this.paymentModeId = paymentModeId;
	}

	public void setPaymentUserInputTimeout(int paymentUserInputTimeout) {
		this.paymentUserInputTimeout = paymentUserInputTimeout;
	}

	public void setPreAuth(boolean isPreAuth) {
		this.isPreAuth = isPreAuth;
	}

	/**
	 * Reads the current version, serial number and model from the BaseDeviceManager singleton on
	 * every call, so calling it again after the reader changes refreshes the fields. Unlike the
	 * constructor, it does not check for a null or empty model first.
	 */
	public void setReaderData()
	{
		readerFirmwareVersion = BaseDeviceManager.getInstance().getVersion();
        readerManufacturer = BaseDeviceManager.getInstance().getSerialNumber();
        readerModel = BaseDeviceManager.getInstance().getModel(); 
	}

	public void setRecurringPaymentDAO(RecurringPaymentDAO recurringPaymentDAO) {
		this.recurringPaymentDAO = recurringPaymentDAO;
	}

	public void setReferenceNo(String referenceNo) {
		this.referenceNo = referenceNo;
	}

	public void setRequirePaymentValidation(boolean requirePaymentValidation) {
		this.requirePaymentValidation = requirePaymentValidation;
	}

	public void setRewardPointBalanceInquiry(boolean isRewardPointBalanceInquiry) {
		this.isRewardPointBalanceInquiry = isRewardPointBalanceInquiry;
	}

	public void setRewardPointTransaction(RewardPointTransactionDAO rewardPointTransaction) {
		this.rewardPointTransaction = rewardPointTransaction;
	}

	public void setSKU(String sku) {
		SKU = sku;
	}

	public void setSendReceipt(boolean isSendReceipt) {
		this.isSendReceipt = isSendReceipt;
	}

	public void setSpocAttestServiceVersion(String spocAttestServiceVersion) {
		this.spocAttestServiceVersion = spocAttestServiceVersion;
	}

	public void setSpocCotsVersion(String spocCotsVersion) {
		this.spocCotsVersion = spocCotsVersion;
	}

	public void setSpocDeviceId(String spocDeviceId) {
		this.spocDeviceId = spocDeviceId;
	}

	public void setSpocInstanceId(String spocInstanceId) {
		this.spocInstanceId = spocInstanceId;
	}

	public void setSpocScrpAppVersion(String spocScrpAppVersion) {
		this.spocScrpAppVersion = spocScrpAppVersion;
	}

	public void setSpocScrpFirmwareVersion(String spocScrpFirmwareVersion) {
		this.spocScrpFirmwareVersion = spocScrpFirmwareVersion;
	}
	
	/**
	 * Accepts null, which clears the session id.
	 */
	public void setSpocSessionId(Long spocSessionId) {
		this.spocSessionId = spocSessionId;
	}

	public void setSpocToken(String spocToken) {
		this.spocToken = spocToken;
	}

	public void setSpocTokenSignature(String spocTokenSignature) {
		this.spocTokenSignature = spocTokenSignature;
	}

	public void setTID(String tid) {
		TID = tid;
	}

	public void setTransactionID(String transactionID) {
		this.transactionID = transactionID;
	}

	public void setTransactionToken(String transactionToken) {
		this.transactionToken = transactionToken;
	}

	public void setTransactionUTCDate(String transactionUTCDate) {
		this.transactionUTCDate = transactionUTCDate;
	}

	public void setUnionPay(boolean isUnionPay) {
		this.isUnionPay = isUnionPay;
	}

	
}
