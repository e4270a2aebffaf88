/*
 * Holds the fields of a core payment exchange. Fields marked @RequestField include APDU responses,
 * KSNs, refund, quick-chip, fallback, bypass-PIN and reward flags, and the account, TID, MID and
 * EPP selections. Fields marked @ResponseField include the request status, PIN verification, APDU
 * requests, application and account lists, and rebate amounts. Four fields carry no annotation:
 * transactionRequestID, type, amountNet and APDUCryptoList. It extends ServiceDAO and adds only
 * plain accessors that never validate, convert or copy, so list setters keep the caller's list
 * reference. Each field stays null, or false for the primitive flags, until set.
 */
package my.com.elnefen.SSMobileMPOSCore.service.dao.payment;

import java.util.List;

import my.com.elnefen.SSMobileMPOSCore.service.dao.AppTerminalDAO;
import my.com.elnefen.SSMobileMPOSCore.service.dao.ServiceDAO;
import my.com.elnefen.SSMobileMPOSCore.service.dao.payment.apdu.APDUCryptoDAO;
import my.com.elnefen.SSMobileMPOSCore.service.dao.payment.apdu.APDUDAO;
import my.com.elnefen.SSMobileMPOSCore.service.dao.payment.apdu.APDURequestDAO;
import my.com.elnefen.SSMobileMPOSCore.service.dao.payment.emv.PinVerificationDAO;

import annotation.RequestField;
import annotation.ResponseField;

/**
 * Data Access Object for APDU Request
 */

public class CorePaymentDAO extends ServiceDAO {

    /* The transaction request ID */
    private String transactionRequestID;

    /* The request status */
    @ResponseField
    private String requestStatus;

    /* The transaction type */
    private String type;

    /* The pin verification */
    @ResponseField
    private PinVerificationDAO pinVerification;

    /* The pin verification response */
    @RequestField
    private String pinVerificationResponse;

    /* TRUE if the request is for refund */
    @RequestField
    private boolean isRefund;

    /* TRUE if this is a quick chip transaction */
    @RequestField
    private boolean isQuickChip;

    /* TRUE if a chip transaction is fall back as swipe */
    @RequestField
    private boolean isFallback;

    /* TRUE if bypass pin transaction */
    @RequestField
    private boolean isBypassPin;

    /* TRUE if transaction is redeemed by Reward Point */
    @RequestField
    private boolean isRewardPointTrx;

    /* TRUE if the redemption continues */
    @RequestField
    private Boolean isRebateContinue;

    /* The KSN */
    @RequestField
    private String KSN;

    /* The KSN from the pin verification */
    @RequestField
    private String pinKSN;

    /* The discount amount at the final amount for rebate */
    @ResponseField
    private String amountDiscount;

    /* The net amount for rebate */
    private String amountNet;

    /* The rounding amount at the final amount for rebate */
    @ResponseField
    private String roundingAdjustment;

    /* The selected account */
    @RequestField
    private String selectedAccount;

    /* The selected transacion TID */
    @RequestField
    private String selectedTID;

    /* the selected transaction MID */
    @RequestField
    private String selectedMID;

    /* The EPP tier term selection */
    @RequestField
    private String selectedEppTierTerm;

    /* The EPP tier plan code selection */
    @RequestField
    private String selectedEppTierPlanCode;

    /* The list of application IDs */
    @ResponseField
    private List<ApplicationIDDAO> applicationIDList;

    /* The APDU request */
    @ResponseField
    private APDURequestDAO APDURQ;

    /* The APDU request crypto string */
    @ResponseField
    private String APDURQCryptoString;

    /* The list of APDU requests */
    @ResponseField
    private List<APDUDAO> APDURQList;

    /* The list of the APDU Crypto */
    private List<APDUCryptoDAO> APDUCryptoList;

    /* The list of APDU responses */
    @RequestField
    private List<APDUDAO> APDURSList;

    /* The list of the MCCS Accounts */
    @ResponseField
    private List<MCCSAccountDAO> MCCSAccountList;

    /* The application list */
    @ResponseField
    private List<AppTerminalDAO> applicationList;

    /**
     * Returns the stored list itself, not a copy. It is null until setAPDUCryptoList runs, and
     * unlike the APDU request and response lists this field carries no annotation.
     */
    public List<APDUCryptoDAO> getAPDUCryptoList() {
        return APDUCryptoList;
    }

    public APDURequestDAO getAPDURQ() {
        return APDURQ;
    }

    public String getAPDURQCryptoString() {
        return APDURQCryptoString;
    }

    /**
     * Both this list and APDURSList are List<APDUDAO>; only the field they live in marks one as
     * response data and the other as request data, so the type does not stop a caller from mixing
     * them up.
     */
    public List<APDUDAO> getAPDURQList() {
        return APDURQList;
    }

    public List<APDUDAO> getAPDURSList() {
        return APDURSList;
    }

    /**
     * Amounts are kept as Strings and never parsed here, so the format is whatever the setter
     * received.
     */
    public String getAmountDiscount() {
        return amountDiscount;
    }

    /**
     * Unlike amountDiscount and roundingAdjustment, this amount carries no response annotation.
     */
    public String getAmountNet() {
        return amountNet;
    }

    public List<ApplicationIDDAO> getApplicationIDList() {
        return applicationIDList;
    }

    public List<AppTerminalDAO> getApplicationList() {
        return applicationList;
    }

    /**
     * This KSN and pinKSN are separate strings; setting one leaves the other unchanged.
     */
    public String getKSN() {
        return KSN;
    }

    public List<MCCSAccountDAO> getMCCSAccountList() {
        return MCCSAccountList;
    }

    public String getPinKSN() {
        return pinKSN;
    }

    public PinVerificationDAO getPinVerification() {
        return pinVerification;
    }

    public String getPinVerificationResponse() {
        return pinVerificationResponse;
    }

    /**
     * Returns a Boolean that is null until set, which is distinct from false. Assigning the result
     * to a primitive boolean unboxes it and throws NullPointerException when it is null.
     */
    public Boolean getRebateContinue() {
        return isRebateContinue;
    }

    public String getRequestStatus() {
        return requestStatus;
    }

    public String getRoundingAdjustment() {
        return roundingAdjustment;
    }

    public String getSelectedAccount() {
        return selectedAccount;
    }

    public String getSelectedEppTierPlanCode() {
        return selectedEppTierPlanCode;
    }

    public String getSelectedEppTierTerm() {
        return selectedEppTierTerm;
    }

    public String getSelectedMID() {
        return selectedMID;
    }

    public String getSelectedTID() {
        return selectedTID;
    }

    public String getTransactionRequestID() {
        return transactionRequestID;
    }

    public String getType() {
        return type;
    }

    /**
     * Primitive flags such as this one default to false, so "never set" cannot be told apart from
     * an explicit false.
     */
    public boolean isBypassPin() {
        return isBypassPin;
    }

    public boolean isFallback() {
        return isFallback;
    }

    public boolean isQuickChip() {
        return isQuickChip;
    }

    /**
     * Together with setRefund, this getter forms a bean property named "refund" rather than
     * "isRefund".
     */
    public boolean isRefund() {
        return isRefund;
    }

    public boolean isRewardPointTrx() {
        return isRewardPointTrx;
    }

    /**
     * Stores the caller's list reference, so later changes made through either reference show
     * through both this object and the caller.
     */
    public void setAPDUCryptoList(List<APDUCryptoDAO> APDUCryptoList) {
        this.APDUCryptoList = APDUCryptoList;
    }

    public void setAPDURQ(APDURequestDAO APDURQ) {
        this.APDURQ = APDURQ;
    }

    public void setAPDURQCryptoString(String APDURQCryptoString) {
        this.APDURQCryptoString = APDURQCryptoString;
    }

    public void setAPDURQList(List<APDUDAO> APDURQList) {
        this.APDURQList = APDURQList;
    }

    /**
     * Stores the response list as given, so an empty list and null remain distinct.
     */
    public void setAPDURSList(List<APDUDAO> APDURSList) {
        this.APDURSList = APDURSList;
    }

    public void setAmountDiscount(String amountDiscount) {
        this.amountDiscount = amountDiscount;
    }

    public void setAmountNet(String amountNet) {
        this.amountNet = amountNet;
    }

    public void setApplicationIDList(List<ApplicationIDDAO> applicationIDList) {
        this.applicationIDList = applicationIDList;
    }

    public void setApplicationList(List<AppTerminalDAO> applicationList) {
        this.applicationList = applicationList;
    }

    /**
     * Assigns without "this." because the parameter name differs from the field.
     */
    public void setBypassPin(boolean bypassPin) {
        isBypassPin = bypassPin;
    }

    public void setFallback(boolean fallback) {
        isFallback = fallback;
    }

    public void setKSN(String KSN) {
        this.KSN = KSN;
    }

    public void setMCCSAccountList(List<MCCSAccountDAO> MCCSAccountList) {
        this.MCCSAccountList = MCCSAccountList;
    }

    public void setPinKSN(String pinKSN) {
        this.pinKSN = pinKSN;
    }

    public void setPinVerification(PinVerificationDAO pinVerification) {
        this.pinVerification = pinVerification;
    }

    public void setPinVerificationResponse(String pinVerificationResponse) {
        this.pinVerificationResponse = pinVerificationResponse;
    }

    public void setQuickChip(boolean quickChip) {
        isQuickChip = quickChip;
    }

    /**
     * Accepts null, which puts the flag back to its unset state.
     */
    public void setRebateContinue(Boolean rebateContinue) {
        isRebateContinue = rebateContinue;
    }

    public void setRefund(boolean refund) {
        isRefund = refund;
    }

    public void setRequestStatus(String requestStatus) {
        this.requestStatus = requestStatus;
    }

    public void setRewardPointTrx(boolean rewardPointTrx) {
        isRewardPointTrx = rewardPointTrx;
    }

    public void setRoundingAdjustment(String roundingAdjustment) {
        this.roundingAdjustment = roundingAdjustment;
    }

    public void setSelectedAccount(String selectedAccount) {
        this.selectedAccount = selectedAccount;
    }

    /**
     * The EPP plan code and term are set independently, and nothing here keeps the pair
     * consistent.
     */
    public void setSelectedEppTierPlanCode(String selectedEppTierPlanCode) {
        this.selectedEppTierPlanCode = selectedEppTierPlanCode;
    }

    public void setSelectedEppTierTerm(String selectedEppTierTerm) {
        this.selectedEppTierTerm = selectedEppTierTerm;
    }

    /**
     * The MID and TID selections are stored separately, with no check that they belong together.
     */
    public void setSelectedMID(String selectedMID) {
        this.selectedMID = selectedMID;
    }

    public void setSelectedTID(String selectedTID) {
        this.selectedTID = selectedTID;
    }

    public void setTransactionRequestID(String transactionRequestID) {
        this.transactionRequestID = transactionRequestID;
    }

    public void setType(String type) {
        this.type = type;
    }
}
