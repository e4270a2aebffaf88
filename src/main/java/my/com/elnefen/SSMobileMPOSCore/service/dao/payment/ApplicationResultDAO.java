/*
 * Holds the result of a card payment as one flat set of values. Nearly every field is marked as a
 * response field, covering amounts, card and application data, receipt details, merchant and
 * terminal identifiers, a nested status and a nested reward-point record. The class extends
 * neither ServiceDAO nor PaymentDAO, so nothing is inherited from them. Every accessor stores or
 * returns a field as given, and the only explicit initial value is isSendReceipt starting true.
 * Three fields, amount, cybsRequestID and transactionUTCDate, carry no marker.
 */
package my.com.elnefen.SSMobileMPOSCore.service.dao.payment;

import my.com.elnefen.SSMobileMPOSCore.service.dao.others.StatusDAO;

import annotation.ResponseField;

public class ApplicationResultDAO {

    /**
     * Exposed through getAidICC and setAidICC, the same field and accessor names that
     * ApplicationIDDAO uses.
     */
    @ResponseField
    private String AIDICC;

    /**
     * Unmarked, unlike amountAuthorized, amountOrigin and the other amount fields, so it is read
     * from an answer and written in a request alike.
     */
    private String amount;

    /**
     * All amount values, from authorized through tip, are kept as strings and nothing here
     * converts them. Sums or comparisons must parse them first, and each reads null until
     * something sets it.
     */
    @ResponseField
    private String amountAuthorized;

    @ResponseField
    private String amountCashOut;

    @ResponseField
    private String amountCashOutFee;

    @ResponseField
    private String amountDiscount;

    @ResponseField
    private String amountOrigin;

    @ResponseField
    private String amountSurcharge;

    @ResponseField
    private String amountTip;

    @ResponseField
    private String applicationCryptogram;

    @ResponseField
    private String applicationLabel;

    @ResponseField
    private String authCode;

    @ResponseField
    private String authResponseCode;

    @ResponseField
    private String balanceAmount;

    @ResponseField
    private String batchNumber;

    @ResponseField
    private String cardExpiry;

    @ResponseField
    private String cardHolderName;

    /**
     * This is the only int among the response values. It reads 0 until set, so a 0 cannot be told
     * apart from a result that never carried a card type.
     */
    @ResponseField
    private int cardType;

    @ResponseField
    private String contactlessCVMType;

    @ResponseField
    private String customPan;

    @ResponseField
    private String cvmType;

    /**
     * Carries no marker, unlike its neighbours, and is reached only through getCybsRequestID and
     * setCybsRequestID.
     */
    private String cybsRequestID;

    @ResponseField
    private String hostRefNo;

    @ResponseField
    private String installmentInfo;

    /**
     * The three booleans start differently: isInvDedEnabled and isSignRequired start false, while
     * isSendReceipt starts true. An object whose setters are never called therefore asks for a
     * receipt but no signature.
     */
    @ResponseField
    private boolean isInvDedEnabled;

    @ResponseField
    private boolean isSignRequired;

    /**
     * Its accessors are getIsSendReceipt and setIsSendReceipt, while the other two booleans use
     * the isX/setX pattern.
     */
    @ResponseField
    private boolean isSendReceipt = true;

    @ResponseField
    private String itemDesc;

    @ResponseField
    private String merchantCategoryCode;

    @ResponseField
    private String merchantCode;

    @ResponseField
    private String merchantIdentifier;

    @ResponseField
    private String midGroupName;

    /**
     * pan and customPan are separate values; no accessor derives one from the other, so each must
     * be set on its own.
     */
    @ResponseField
    private String pan;

    @ResponseField
    private String RREFNo;

    @ResponseField
    private String receiptDate;

    @ResponseField
    private String receiptNumber;

    @ResponseField
    private String receiptTime;

    @ResponseField
    private String receiptUrl;

    @ResponseField
    private String referenceNumber;

    @ResponseField
    private String roundingAdjustment;

    @ResponseField
    private String stan;

    /**
     * getStatus hands back this same reference rather than a copy, and it is null until setStatus
     * is called.
     */
    @ResponseField
    private StatusDAO status;

    @ResponseField
    private String terminalIdentifier;

    @ResponseField
    private String terminalVerificationResults;

    @ResponseField
    private String tncUrl;

    @ResponseField
    private String traceNo;

    @ResponseField
    private String transactionCert;

    @ResponseField
    private String transactionID;

    /**
     * Stored as transactionRequestNo but read and written through getTransactionRequestID and
     * setTransactionRequestID, so a search by accessor name will not find this field.
     */
    @ResponseField
    private String transactionRequestNo;

    @ResponseField
    private String transactionStatusInfo;

    /**
     * Has no marker, like amount and cybsRequestID, and is filled in this class only by
     * setTransactionUTCDate.
     */
    private String transactionUTCDate;

    /**
     * acquirerID, email, invoiceNumber, rewardPointTransaction and shopName are response fields
     * like the block above and are held in the same flat way.
     */
    @ResponseField
    private String acquirerID;

    @ResponseField
    private String email;

    @ResponseField
    private String invoiceNumber;

    /**
     * A nested record kept by reference; getRewardPointTransaction returns this object, null until
     * set.
     */
    @ResponseField
    private RewardPointTransactionDAO rewardPointTransaction;

    @ResponseField
    private String shopName;

    /**
     * Getters return the stored values unchanged, including null for any object field not yet set;
     * none compute or format anything.
     */
    public String getAcquirerID() {
        return this.acquirerID;
    }

    public String getAidICC() {
        return this.AIDICC;
    }

    public String getAmount() {
        return this.amount;
    }

    /**
     * Each amount getter returns only its own field. Nothing here adds tip, surcharge or discount
     * to another amount, so amountAuthorized and amountOrigin are never recomputed.
     */
    public String getAmountAuthorized() {
        return this.amountAuthorized;
    }

    public String getAmountCashOut() {
        return this.amountCashOut;
    }

    public String getAmountCashOutFee() {
        return this.amountCashOutFee;
    }

    public String getAmountDiscount() {
        return this.amountDiscount;
    }

    public String getAmountOrigin() {
        return this.amountOrigin;
    }

    public String getAmountSurcharge() {
        return this.amountSurcharge;
    }

    public String getAmountTip() {
        return this.amountTip;
    }

    public String getApplicationCryptogram() {
        return this.applicationCryptogram;
    }

    public String getApplicationLabel() {
        return this.applicationLabel;
    }

    public String getAuthCode() {
        return this.authCode;
    }

    public String getAuthResponseCode() {
        return this.authResponseCode;
    }

    public String getBalanceAmount() {
        return this.balanceAmount;
    }

    public String getBatchNumber() {
        return this.batchNumber;
    }

    public String getCardExpiry() {
        return this.cardExpiry;
    }

    public String getCardHolderName() {
        return this.cardHolderName;
    }

    public int getCardType() {
        return this.cardType;
    }

    public String getContactlessCvmType() {
        return this.contactlessCVMType;
    }

    public String getCustomPan() {
        return this.customPan;
    }

    public String getCvmType() {
        return this.cvmType;
    }

    public String getCybsRequestID() {
        return this.cybsRequestID;
    }

    public String getEmail() {
        return this.email;
    }

    public String getHostRefNo() {
        return this.hostRefNo;
    }

    public String getInstallmentInfo() {
        return this.installmentInfo;
    }

    public String getInvoiceNumber() {
        return this.invoiceNumber;
    }

    /**
     * Reports true by default because the field starts true; it turns false only through
     * setIsSendReceipt(false).
     */
    public boolean getIsSendReceipt() {
        return this.isSendReceipt;
    }

    public String getItemDesc() {
        return this.itemDesc;
    }

    public String getMerchantCategoryCode() {
        return this.merchantCategoryCode;
    }

    public String getMerchantCode() {
        return this.merchantCode;
    }

    public String getMerchantIdentifier() {
        return this.merchantIdentifier;
    }

    public String getMidGroupName() {
        return this.midGroupName;
    }

    public String getPan() {
        return this.pan;
    }

    public String getRREFNo() {
        return this.RREFNo;
    }

    public String getReceiptDate() {
        return this.receiptDate;
    }

    public String getReceiptNumber() {
        return this.receiptNumber;
    }

    public String getReceiptTime() {
        return this.receiptTime;
    }

    public String getReceiptUrl() {
        return this.receiptUrl;
    }

    public String getReferenceNumber() {
        return this.referenceNumber;
    }

    public RewardPointTransactionDAO getRewardPointTransaction() {
        return this.rewardPointTransaction;
    }

    public String getRoundingAdjustment() {
        return this.roundingAdjustment;
    }

    public String getShopName() {
        return this.shopName;
    }

    public String getStan() {
        return this.stan;
    }

    public StatusDAO getStatus() {
        return this.status;
    }

    public String getTerminalIdentifier() {
        return this.terminalIdentifier;
    }

    public String getTerminalVerificationResults() {
        return this.terminalVerificationResults;
    }

    public String getTncUrl() {
        return this.tncUrl;
    }

    public String getTraceNo() {
        return this.traceNo;
    }

    public String getTransactionCert() {
        return this.transactionCert;
    }

    public String getTransactionID() {
        return this.transactionID;
    }

    /**
     * Reads the field transactionRequestNo; the accessor name ends in ID while the field ends in
     * No.
     */
    public String getTransactionRequestID() {
        return this.transactionRequestNo;
    }

    public String getTransactionStatusInfo() {
        return this.transactionStatusInfo;
    }

    public String getTransactionUTCDate() {
        return this.transactionUTCDate;
    }

    public boolean isInvDedEnabled() {
        return this.isInvDedEnabled;
    }

    public boolean isSignRequired() {
        return this.isSignRequired;
    }

    /**
     * Setters store the argument as passed, with no trimming, null check or format check, so
     * passing null clears a value.
     */
    public void setAcquirerID(String acquirerID) {
        this.acquirerID = acquirerID;
    }

    public void setAidICC(String aidICC) {
        this.AIDICC = aidICC;
    }

    /**
     * Writes the one unmarked amount; the marked amount fields each have their own setter, and
     * setting this one changes none of them.
     */
    public void setAmount(String amount) {
        this.amount = amount;
    }

    public void setAmountAuthorized(String amountAuthorized) {
        this.amountAuthorized = amountAuthorized;
    }

    public void setAmountCashOut(String amountCashOut) {
        this.amountCashOut = amountCashOut;
    }

    public void setAmountCashOutFee(String amountCashOutFee) {
        this.amountCashOutFee = amountCashOutFee;
    }

    public void setAmountDiscount(String amountDiscount) {
        this.amountDiscount = amountDiscount;
    }

    public void setAmountOrigin(String amountOrigin) {
        this.amountOrigin = amountOrigin;
    }

    public void setAmountSurcharge(String amountSurcharge) {
        this.amountSurcharge = amountSurcharge;
    }

    public void setAmountTip(String amountTip) {
        this.amountTip = amountTip;
    }

    public void setApplicationCryptogram(String applicationCryptogram) {
        this.applicationCryptogram = applicationCryptogram;
    }

    public void setApplicationLabel(String applicationLabel) {
        this.applicationLabel = applicationLabel;
    }

    public void setAuthCode(String authCode) {
        this.authCode = authCode;
    }

    public void setAuthResponseCode(String authResponseCode) {
        this.authResponseCode = authResponseCode;
    }

    public void setBalanceAmount(String balanceAmount) {
        this.balanceAmount = balanceAmount;
    }

    public void setBatchNumber(String batchNumber) {
        this.batchNumber = batchNumber;
    }

    public void setCardExpiry(String cardExpiry) {
        this.cardExpiry = cardExpiry;
    }

    public void setCardHolderName(String cardHolderName) {
        this.cardHolderName = cardHolderName;
    }

    /**
     * Any int is accepted, since no range is enforced here.
     */
    public void setCardType(int cardType) {
        this.cardType = cardType;
    }

    public void setContactlessCvmType(String contactlessCVMType) {
        this.contactlessCVMType = contactlessCVMType;
    }

    public void setCustomPan(String customPan) {
        this.customPan = customPan;
    }

    public void setCvmType(String cvmType) {
        this.cvmType = cvmType;
    }

    public void setCybsRequestID(String cybsRequestID) {
        this.cybsRequestID = cybsRequestID;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setHostRefNo(String hostRefNo) {
        this.hostRefNo = hostRefNo;
    }

    public void setInstallmentInfo(String installmentInfo) {
        this.installmentInfo = installmentInfo;
    }

    public void setInvDedEnabled(boolean isInvDedEnabled) {
        this.isInvDedEnabled = isInvDedEnabled;
    }

    public void setInvoiceNumber(String invoiceNumber) {
        this.invoiceNumber = invoiceNumber;
    }

    /**
     * Pairs with getIsSendReceipt; passing false is the only way in this class to override the
     * initial true.
     */
    public void setIsSendReceipt(boolean isSendReceipt) {
        this.isSendReceipt = isSendReceipt;
    }

    public void setItemDesc(String itemDesc) {
        this.itemDesc = itemDesc;
    }

    public void setMerchantCategoryCode(String merchantCategoryCode) {
        this.merchantCategoryCode = merchantCategoryCode;
    }

    public void setMerchantCode(String merchantCode) {
        this.merchantCode = merchantCode;
    }

    public void setMerchantIdentifier(String merchantIdentifier) {
        this.merchantIdentifier = merchantIdentifier;
    }

    public void setMidGroupName(String midGroupName) {
        this.midGroupName = midGroupName;
    }

    public void setPan(String pan) {
        this.pan = pan;
    }

    /**
     * The parameter rrefNo is stored into the upper-case field RREFNo.
     */
    public void setRREFNo(String rrefNo) {
        this.RREFNo = rrefNo;
    }

    public void setReceiptDate(String receiptDate) {
        this.receiptDate = receiptDate;
    }

    public void setReceiptNumber(String receiptNumber) {
        this.receiptNumber = receiptNumber;
    }

    public void setReceiptTime(String receiptTime) {
        this.receiptTime = receiptTime;
    }

    public void setReceiptUrl(String receiptUrl) {
        this.receiptUrl = receiptUrl;
    }

    public void setReferenceNumber(String referenceNumber) {
        this.referenceNumber = referenceNumber;
    }

    /**
     * Keeps the reference passed in, not a copy, so later changes to that object are visible
     * through getRewardPointTransaction.
     */
    public void setRewardPointTransaction(RewardPointTransactionDAO rewardPointTransaction) {
        this.rewardPointTransaction = rewardPointTransaction;
    }

    public void setRoundingAdjustment(String roundingAdjustment) {
        this.roundingAdjustment = roundingAdjustment;
    }

    public void setShopName(String shopName) {
        this.shopName = shopName;
    }

    public void setSignRequired(boolean isSignRequired) {
        this.isSignRequired = isSignRequired;
    }

    public void setStan(String stan) {
        this.stan = stan;
    }

    /**
     * The reference passed here is the same one getStatus later returns.
     */
    public void setStatus(StatusDAO status) {
        this.status = status;
    }

    public void setTerminalIdentifier(String terminalIdentifier) {
        this.terminalIdentifier = terminalIdentifier;
    }

    public void setTerminalVerificationResults(String terminalVerificationResults) {
        this.terminalVerificationResults = terminalVerificationResults;
    }

    public void setTncUrl(String tncUrl) {
        this.tncUrl = tncUrl;
    }

    public void setTraceNo(String traceNo) {
        this.traceNo = traceNo;
    }

    public void setTransactionCert(String transactionCert) {
        this.transactionCert = transactionCert;
    }

    public void setTransactionID(String transactionID) {
        this.transactionID = transactionID;
    }

    /**
     * Writes transactionRequestNo, so the setter name and the field name do not match.
     */
    public void setTransactionRequestID(String transactionRequestNo) {
        this.transactionRequestNo = transactionRequestNo;
    }

    public void setTransactionStatusInfo(String transactionStatusInfo) {
        this.transactionStatusInfo = transactionStatusInfo;
    }

    /**
     * Along with setAmount and setCybsRequestID, this is one of the three setters that fill an
     * unmarked field.
     */
    public void setTransactionUTCDate(String transactionUTCDate) {
        this.transactionUTCDate = transactionUTCDate;
    }
}
