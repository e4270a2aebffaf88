/*
 * Collects the parameters of one integration request in mutable fields that callers fill through
 * setters before handing the object on; almost every member is a plain getter or setter. Two
 * members add behaviour. getValueSeparator falls back to a pipe when the separator has been set to
 * null. addItemDescription sends the item to the shared ThirdPartyIntegrationHandler instance
 * instead of storing it here. Enum fields start at their Undefined constants, booleans at false
 * and the timeouts at zero, so an untouched request can be recognised by those values.
 */
package my.com.elnefen.SSMobileThirdPartyEngine.model.vo;

import java.util.LinkedHashMap;
import java.util.List;

import my.com.elnefen.SSMobileThirdPartyEngine.ThirdPartyIntegrationHandler;
import my.com.elnefen.SSMobileThirdPartyEngine.shared.ThirdPartyEnum;

public class ThirdPartyIntegrationRequestVO
{
    /**
     * URL strings here are stored as given. Nothing in this class checks their format or compares
     * them with the isHTTPS flag.
     */
    private String mposUrl = null;
    private String returnUrl = null;
    private String sourceApplication = null;
    private String developerId = null;
    private String currency = null;
    private String amount = null;
    private String customerMobileNo = null;
    private String customerEmail = null;
    private String authToken = null;
    private String transactionToken = null;
    /**
     * Deprecated along with its accessor pair, which still reads and writes the field normally.
     */
    @Deprecated
    private String statusUrl = null;
    /**
     * Defaults to a pipe. setValueSeparator can overwrite it with any string, including null, and
     * the getter masks the null case.
     */
    private String valueSeparator = "|";
    @Deprecated
    private String uuid = null;
    private String thirdPartyUserID = null;
    /**
     * Starts at the Undefined constant rather than null, so an unset action is its own enum value.
     * setActionType(null) would still store null.
     */
    private ThirdPartyEnum.ActionType actionType = ThirdPartyEnum.ActionType.ActionTypeUndefined;
    /**
     * Uses the same default scheme as actionType: IntegrationType.IntegrationTypeUndefined until
     * set.
     */
    private ThirdPartyEnum.IntegrationType integrationType = ThirdPartyEnum.IntegrationType.IntegrationTypeUndefined;
    /**
     * The map is held by reference, so the getter hands back the same instance and a caller's
     * changes to it show up in this request. LinkedHashMap keeps entries in insertion order.
     */
    private LinkedHashMap<String, String> customField = null;
    /**
     * Deprecated, with no default other than null.
     */
    @Deprecated
    private LinkedHashMap<String, String> itemDescriptionHashMap = null;
    /**
     * Null by default. addItemDescription does not add to this list, so it changes only through
     * setItemDescriptionArray or by mutating the list the getter returns.
     */
    private List<ThirdPartyDescriptionVO> itemDescriptionArray = null;
    /**
     * Both flags default to false, and their setters assign directly to the is-prefixed fields.
     */
    private boolean isMposAutoLogout = false;
    private boolean isHTTPS = false;
    private String errorCode;
    private String merchantData;
    /**
     * Unlike actionType and integrationType, nfcType and qrType have no default and stay null
     * until set.
     */
    private ThirdPartyEnum.NFCType nfcType;
    private String qrID;
    private ThirdPartyEnum.QRType qrType;
    private String referenceNo = null;
    private String refundReferenceNo = null;
    private ThirdPartyRecurringPaymentVO thirdPartyRecurringPaymentVO = null;
    /**
     * This is a primitive boolean, so an unset value reads as false.
     */
    private boolean isThirdPartyVoidPayment;
    private String transactionReaderSN;
    private String transactionUniqueID;
    private String thirdPartyBundleID;
    private String thirdPartySignature;
    private String returnIntentName;
    /**
     * Both timeouts are primitives (int and long), so they read 0 until set. The class records no
     * unit for either.
     */
    private int returnTimeout;
    private long timeout;

    /**
     * Does not touch itemDescriptionArray. It looks up the handler singleton through getInstance
     * and passes the item to thirdPartyIntegrationRequestAddDescription, so that handler, not this
     * object, decides what happens to the item.
     */
    public void addItemDescription(ThirdPartyDescriptionVO thirdPartyDescriptionVO)
    {
        ThirdPartyIntegrationHandler.getInstance().thirdPartyIntegrationRequestAddDescription(thirdPartyDescriptionVO);
    }

    public ThirdPartyEnum.ActionType getActionType()
    {
        return actionType;
    }

    public String getAmount()
    {
        return amount;
    }

    public String getAuthToken()
    {
        return authToken;
    }

    public String getCurrency()
    {
        return currency;
    }

    /**
     * Returns the stored map itself, or null if none was set.
     */
    public LinkedHashMap<String, String> getCustomField()
    {
        return customField;
    }

    public String getCustomerEmail()
    {
        return customerEmail;
    }

    public String getCustomerMobileNo()
    {
        return customerMobileNo;
    }

    public String getDeveloperId()
    {
        return developerId;
    }

    public String getErrorCode()
    {
        return errorCode;
    }

    public ThirdPartyEnum.IntegrationType getIntegrationType()
    {
        return integrationType;
    }

    /**
     * Returns the stored list reference, or null when it was never set.
     */
    public List<ThirdPartyDescriptionVO> getItemDescriptionArray()
    {
        return itemDescriptionArray;
    }

    @Deprecated
    public LinkedHashMap<String, String> getItemDescriptionHashMap()
    {
        return itemDescriptionHashMap;
    }

    public String getMerchantData()
    {
        return merchantData;
    }

    public String getMposUrl()
    {
        return mposUrl;
    }

    public ThirdPartyEnum.NFCType getNFCType()
    {
        return nfcType;
    }

    public ThirdPartyEnum.QRType getQRType()
    {
        return qrType;
    }

    public String getQrID()
    {
        return qrID;
    }

    public String getReferenceNo()
    {
        return referenceNo;
    }

    public String getRefundReferenceNo()
    {
        return refundReferenceNo;
    }

    public String getReturnIntentName()
    {
        return returnIntentName;
    }

    public int getReturnTimeout()
    {
        return returnTimeout;
    }

    public String getReturnUrl()
    {
        return returnUrl;
    }

    public String getSourceApplication()
    {
        return sourceApplication;
    }

    @Deprecated
    public String getStatusUrl()
    {
        return statusUrl;
    }

    public String getThirdPartyBundleID()
    {
        return thirdPartyBundleID;
    }

    public ThirdPartyRecurringPaymentVO getThirdPartyRecurringPaymentVO()
    {
        return thirdPartyRecurringPaymentVO;
    }

    public String getThirdPartySignature()
    {
        return thirdPartySignature;
    }

    public String getThirdPartyUserID()
    {
        return thirdPartyUserID;
    }

    public long getTimeout()
    {
        return timeout;
    }

    public String getTransactionReaderSN()
    {
        return transactionReaderSN;
    }

    public String getTransactionToken()
    {
        return transactionToken;
    }

    public String getTransactionUniqueID()
    {
        return transactionUniqueID;
    }

    @Deprecated
    public String getUuid()
    {
        return uuid;
    }

    /**
     * Never returns null: a null separator, possible through setValueSeparator(null), comes back
     * as the pipe character. An empty string is returned as is, because only null triggers the
     * fallback. Example: after setValueSeparator(null) the getter returns "|", and after
     * setValueSeparator(";") it returns ";".
     */
    public String getValueSeparator()
    {
        if (valueSeparator == null)
        {
            return "|";
        }
        else
        {
            return valueSeparator;
        }
    }

    /**
     * Reads the flag set by setHTTPS. No URL in this request is inspected to work it out.
     */
    public boolean isHTTPS()
    {
        return this.isHTTPS;
    }

    public boolean isMposAutoLogout()
    {
        return isMposAutoLogout;
    }

    public boolean isThirdPartyVoidPayment()
    {
        return isThirdPartyVoidPayment;
    }

    public void setActionType(ThirdPartyEnum.ActionType actionType)
    {
        this.actionType = actionType;
    }

    public void setAmount(String amount)
    {
        this.amount = amount;
    }

    public void setAuthToken(String authToken)
    {
        this.authToken = authToken;
    }

    public void setCurrency(String currency)
    {
        this.currency = currency;
    }

    public void setCustomField(LinkedHashMap<String, String> customField)
    {
        this.customField = customField;
    }

    public void setCustomerEmail(String customerEmail)
    {
        this.customerEmail = customerEmail;
    }

    public void setCustomerMobileNo(String customerMobileNo)
    {
        this.customerMobileNo = customerMobileNo;
    }

    public void setDeveloperId(String developerId)
    {
        this.developerId = developerId;
    }

    public void setErrorCode(String errorCode)
    {
        this.errorCode = errorCode;
    }

    /**
     * The parameter is named HTTPS, so the unqualified assignment targets the isHTTPS field.
     */
    public void setHTTPS(boolean HTTPS)
    {
        isHTTPS = HTTPS;
    }

    public void setIntegrationType(ThirdPartyEnum.IntegrationType integrationType)
    {
        this.integrationType = integrationType;
    }

    public void setItemDescriptionArray(List<ThirdPartyDescriptionVO> itemDescriptionArray)
    {
        this.itemDescriptionArray = itemDescriptionArray;
    }

    @Deprecated
    public void setItemDescriptionHashMap(LinkedHashMap<String, String> itemDescriptionHashMap)
    {
        this.itemDescriptionHashMap = itemDescriptionHashMap;
    }

    public void setMerchantData(String merchantData)
    {
        this.merchantData = merchantData;
    }

    public void setMposAutoLogout(boolean mposAutoLogout)
    {
        isMposAutoLogout = mposAutoLogout;
    }

    public void setMposUrl(String mposUrl)
    {
        this.mposUrl = mposUrl;
    }

    public void setNFCType(ThirdPartyEnum.NFCType nfcType)
    {
        this.nfcType = nfcType;
    }

    public void setQRType(ThirdPartyEnum.QRType qrType)
    {
        this.qrType = qrType;
    }

    public void setQrID(String qrID)
    {
        this.qrID = qrID;
    }

    public void setReferenceNo(String referenceNo)
    {
        this.referenceNo = referenceNo;
    }

    public void setRefundReferenceNo(String refundReferenceNo)
    {
        this.refundReferenceNo = refundReferenceNo;
    }

    public void setReturnIntentName(String returnIntentName)
    {
        this.returnIntentName = returnIntentName;
    }

    /**
     * Stores the value as given and rejects neither negative nor zero values.
     */
    public void setReturnTimeout(int returnTimeout)
    {
        this.returnTimeout = returnTimeout;
    }

    public void setReturnUrl(String returnUrl)
    {
        this.returnUrl = returnUrl;
    }

    public void setSourceApplication(String sourceApplication)
    {
        this.sourceApplication = sourceApplication;
    }

    @Deprecated
    public void setStatusUrl(String statusUrl)
    {
        this.statusUrl = statusUrl;
    }

    public void setThirdPartyBundleID(String thirdPartyBundleID)
    {
        this.thirdPartyBundleID = thirdPartyBundleID;
    }

    public void setThirdPartyRecurringPaymentVO(ThirdPartyRecurringPaymentVO thirdPartyRecurringPaymentVO)
    {
        this.thirdPartyRecurringPaymentVO = thirdPartyRecurringPaymentVO;
    }

    public void setThirdPartySignature(String thirdPartySignature)
    {
        this.thirdPartySignature = thirdPartySignature;
    }

    public void setThirdPartyUserID(String thirdPartyUserID)
    {
        this.thirdPartyUserID = thirdPartyUserID;
    }

    public void setThirdPartyVoidPayment(boolean thirdPartyVoidPayment)
    {
        isThirdPartyVoidPayment = thirdPartyVoidPayment;
    }

    /**
     * Takes a long, unlike setReturnTimeout, which takes an int. No range check is made.
     */
    public void setTimeout(long timeout)
    {
        this.timeout = timeout;
    }

    public void setTransactionReaderSN(String transactionReaderSN)
    {
        this.transactionReaderSN = transactionReaderSN;
    }

    public void setTransactionToken(String transactionToken)
    {
        this.transactionToken = transactionToken;
    }

    public void setTransactionUniqueID(String transactionUniqueID)
    {
        this.transactionUniqueID = transactionUniqueID;
    }

    @Deprecated
    public void setUuid(String uuid)
    {
        this.uuid = uuid;
    }

    /**
     * Accepts null or empty strings. getValueSeparator later replaces null with the pipe but
     * passes an empty string through unchanged.
     */
    public void setValueSeparator(String valueSeparator)
    {
        this.valueSeparator = valueSeparator;
    }
}
