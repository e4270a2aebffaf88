/*
 * Carries the result of one integration call back to the caller. That result covers status and
 * error fields, transaction identifiers, amount and currency, card details, QR and NFC data, and
 * optional nested recurring-payment and package objects. Every member is a plain getter or setter
 * except addItemDescription, which forwards to the shared ThirdPartyIntegrationHandler instance.
 * No field has a non-null default, so a getter returns null, or 0 for timeout, for anything the
 * producer did not set, and callers must check for null before use.
 */
package my.com.elnefen.SSMobileThirdPartyEngine.model.vo;

import java.util.LinkedHashMap;
import java.util.List;

import my.com.elnefen.SSMobileThirdPartyEngine.ThirdPartyIntegrationHandler;
import my.com.elnefen.SSMobileThirdPartyEngine.shared.ThirdPartyEnum;

public class ThirdPartyIntegrationResponseVO
{
    /**
     * Status and message are free strings. This class defines no success code and performs no
     * check on them.
     */
    private String statusCode;
    private String errorType;
    private String statusMessage;
    private String transactionID;
    private String transactionDetailID;
    /**
     * Unlike in the request class, actionType and integrationType have no Undefined default and
     * start as null.
     */
    private ThirdPartyEnum.ActionType actionType;
    private String amount;
    private String currency;
    private String approvalCode;
    private String traceNo;
    private String thirdPartyAppIntentName;
    private ThirdPartyEnum.IntegrationType integrationType;
    private String cardHolderName;
    /**
     * Card number, expiry date and encrypted PAN are stored and returned exactly as set. This
     * class does no masking or formatting.
     */
    private String cardNo;
    private String expiryDate;
    private String encryptedPan;
    /**
     * Held by reference, so the getter returns this very map and a caller's changes to it are
     * visible through this response.
     */
    private LinkedHashMap<String, String> customField;
    private String thirdPartyUrl;
    @Deprecated
    private String uuid;
    /**
     * Explicitly null. It changes only through setItemDescriptionArray or by mutating the list the
     * getter returns, never through addItemDescription.
     */
    private List<ThirdPartyDescriptionVO> itemDescriptionArray = null;
    private String cardType;
    private String applicationLabel;
    private String merchantData;
    private ThirdPartyEnum.NFCType nfcType;
    private String qrID;
    private ThirdPartyEnum.QRType qrType;
    private String referenceNo;
    private String refundReferenceNo;
    /**
     * Amounts, including balanceAmount, stay strings with no numeric parsing, so their format is
     * whatever the producer set.
     */
    private String balanceAmount;
    /**
     * rppID, rppOriID and qrOriID are independent strings. Setting one does not affect the others
     * or qrID.
     */
    private String rppID;
    private String rppOriID;
    private String qrOriID;
    /**
     * Nested objects are stored by reference and are null when absent.
     */
    private ThirdPartyRecurringPaymentVO thirdPartyRecurringPaymentVO;
    private String transactionReaderSN;
    private String transactionUniqueID;
    private String transactionRequestID;
    /**
     * This is a primitive long, so an unset timeout reads 0 and cannot be told apart from an
     * explicit zero.
     */
    private long timeout;
    /**
     * Holds a package whose tier list is itself mutable. The getter exposes the same instance, not
     * a copy.
     */
    private ThirdPartyEppPackageVO thirdPartyEppPackageVO;

    /**
     * Does not add to itemDescriptionArray. It fetches the handler singleton and calls
     * thirdPartyIntegrationRequestAddDescription, the same call the request class makes, so that
     * handler, not this object, decides what happens to the item.
     */
    public void addItemDescription(ThirdPartyDescriptionVO thirdPartyDescriptionVO)
    {
        ThirdPartyIntegrationHandler.getInstance().thirdPartyIntegrationRequestAddDescription(thirdPartyDescriptionVO);
    }

    /**
     * Plain assignment, so passing null clears the stored ID.
     */
    public void setTransactionUniqueID(String transactionUniqueID)
    {
        this.transactionUniqueID = transactionUniqueID;
    }

    public String getTransactionUniqueID()
    {
        return transactionUniqueID;
    }

    public void setTransactionRequestID(String transactionRequestID)
    {
        this.transactionRequestID = transactionRequestID;
    }

    public String getTransactionRequestID()
    {
        return transactionRequestID;
    }

    /**
     * Any long is accepted, including negative values.
     */
    public void setTimeout(long timeout)
    {
        this.timeout = timeout;
    }

    public long getTimeout()
    {
        return timeout;
    }

    public void setThirdPartyRecurringPaymentVO(ThirdPartyRecurringPaymentVO thirdPartyRecurringPaymentVO)
    {
        this.thirdPartyRecurringPaymentVO = thirdPartyRecurringPaymentVO;
    }

    public ThirdPartyRecurringPaymentVO getThirdPartyRecurringPaymentVO()
    {
        return thirdPartyRecurringPaymentVO;
    }

    public void setRppID(String rppID)
    {
        this.rppID = rppID;
    }

    public String getRppID()
    {
        return rppID;
    }

    public void setRppOriID(String rppOriID)
    {
        this.rppOriID = rppOriID;
    }

    public String getRppOriID()
    {
        return rppOriID;
    }

    public void setQrOriID(String qrOriID)
    {
        this.qrOriID = qrOriID;
    }

    public String getQrOriID()
    {
        return qrOriID;
    }

    public void setCardType(String cardType)
    {
        this.cardType = cardType;
    }

    public String getCardType()
    {
        return cardType;
    }

    public void setApplicationLabel(String applicationLabel)
    {
        this.applicationLabel = applicationLabel;
    }

    public String getApplicationLabel()
    {
        return applicationLabel;
    }

    public void setMerchantData(String merchantData)
    {
        this.merchantData = merchantData;
    }

    public String getMerchantData()
    {
        return merchantData;
    }

    public void setNFCType(ThirdPartyEnum.NFCType nfcType)
    {
        this.nfcType = nfcType;
    }

    public ThirdPartyEnum.NFCType getNFCType()
    {
        return nfcType;
    }

    public void setQRType(ThirdPartyEnum.QRType qrType)
    {
        this.qrType = qrType;
    }

    public ThirdPartyEnum.QRType getQRType()
    {
        return qrType;
    }

    public void setQrID(String qrID)
    {
        this.qrID = qrID;
    }

    public String getQrID()
    {
        return qrID;
    }

    public void setReferenceNo(String referenceNo)
    {
        this.referenceNo = referenceNo;
    }

    public String getReferenceNo()
    {
        return referenceNo;
    }

    public void setRefundReferenceNo(String refundReferenceNo)
    {
        this.refundReferenceNo = refundReferenceNo;
    }

    public String getRefundReferenceNo()
    {
        return refundReferenceNo;
    }

    public void setBalanceAmount(String balanceAmount)
    {
        this.balanceAmount = balanceAmount;
    }

    public String getBalanceAmount()
    {
        return balanceAmount;
    }

    /**
     * Returns null if the producer never set a status. Put the constant on the left when
     * comparing, or check for null first.
     */
    public String getStatusCode()
    {
        return statusCode;
    }

    public String getErrorType()
    {
        return errorType;
    }

    public String getStatusMessage()
    {
        return statusMessage;
    }

    public String getTransactionID()
    {
        return transactionID;
    }

    public String getTransactionDetailID()
    {
        return transactionDetailID;
    }

    public ThirdPartyEnum.ActionType getActionType()
    {
        return actionType;
    }

    public String getAmount()
    {
        return amount;
    }

    public String getCurrency()
    {
        return currency;
    }

    public String getApprovalCode()
    {
        return approvalCode;
    }

    public String getTraceNo()
    {
        return traceNo;
    }

    public ThirdPartyEnum.IntegrationType getIntegrationType()
    {
        return integrationType;
    }

    public String getCardHolderName()
    {
        return cardHolderName;
    }

    public String getCardNo()
    {
        return cardNo;
    }

    public String getExpiryDate()
    {
        return expiryDate;
    }

    /**
     * Returns the stored string untouched, since this class does no decryption.
     */
    public String getEncryptedPan()
    {
        return encryptedPan;
    }

    public LinkedHashMap<String, String> getCustomField()
    {
        return customField;
    }

    /**
     * Stored as given, with no URL validation.
     */
    public String getThirdPartyUrl()
    {
        return thirdPartyUrl;
    }

    @Deprecated
    public String getUuid()
    {
        return uuid;
    }

    public List<ThirdPartyDescriptionVO> getItemDescriptionArray()
    {
        return itemDescriptionArray;
    }

    /**
     * Returns the intent name string set by the producer, or null.
     */
    public String getThirdPartyAppIntentName()
    {
        return thirdPartyAppIntentName;
    }

    public String getTransactionReaderSN()
    {
        return transactionReaderSN;
    }

    /**
     * Null unless setThirdPartyEppPackageVO was called.
     */
    public ThirdPartyEppPackageVO getThirdPartyEppPackageVO()
    {
        return thirdPartyEppPackageVO;
    }

    public void setActionType(ThirdPartyEnum.ActionType actionType)
    {
        this.actionType = actionType;
    }

    public void setAmount(String amount)
    {
        this.amount = amount;
    }

    public void setApprovalCode(String approvalCode)
    {
        this.approvalCode = approvalCode;
    }

    public void setCardHolderName(String cardHolderName)
    {
        this.cardHolderName = cardHolderName;
    }

    public void setCardNo(String cardNo)
    {
        this.cardNo = cardNo;
    }

    public void setCurrency(String currency)
    {
        this.currency = currency;
    }

    /**
     * Keeps the caller's map rather than a copy, so later edits to that map change this response.
     */
    public void setCustomField(LinkedHashMap<String, String> customField)
    {
        this.customField = customField;
    }

    public void setEncryptedPan(String encryptedPan)
    {
        this.encryptedPan = encryptedPan;
    }

    public void setErrorType(String errorType)
    {
        this.errorType = errorType;
    }

    public void setExpiryDate(String expiryDate)
    {
        this.expiryDate = expiryDate;
    }

    public void setIntegrationType(ThirdPartyEnum.IntegrationType integrationType)
    {
        this.integrationType = integrationType;
    }

    /**
     * Stores the list reference. Passing null restores the initial state.
     */
    public void setItemDescriptionArray(List<ThirdPartyDescriptionVO> itemDescriptionArray)
    {
        this.itemDescriptionArray = itemDescriptionArray;
    }

    /**
     * Any string is accepted, including null or empty.
     */
    public void setStatusCode(String statusCode)
    {
        this.statusCode = statusCode;
    }

    public void setStatusMessage(String statusMessage)
    {
        this.statusMessage = statusMessage;
    }

    public void setThirdPartyAppIntentName(String thirdPartyAppIntentName)
    {
        this.thirdPartyAppIntentName = thirdPartyAppIntentName;
    }

    /**
     * Passing null removes the package, and no tier data is kept separately.
     */
    public void setThirdPartyEppPackageVO(ThirdPartyEppPackageVO thirdPartyEppPackageVO)
    {
        this.thirdPartyEppPackageVO = thirdPartyEppPackageVO;
    }

    public void setThirdPartyUrl(String thirdPartyUrl)
    {
        this.thirdPartyUrl = thirdPartyUrl;
    }

    public void setTraceNo(String traceNo)
    {
        this.traceNo = traceNo;
    }

    public void setTransactionDetailID(String transactionDetailID)
    {
        this.transactionDetailID = transactionDetailID;
    }

    public void setTransactionID(String transactionID)
    {
        this.transactionID = transactionID;
    }

    public void setTransactionReaderSN(String transactionReaderSN)
    {
        this.transactionReaderSN = transactionReaderSN;
    }

    /**
     * Deprecated along with getUuid. Both still read and write the field normally.
     */
    @Deprecated
    public void setUuid(String uuid)
    {
        this.uuid = uuid;
    }
}
