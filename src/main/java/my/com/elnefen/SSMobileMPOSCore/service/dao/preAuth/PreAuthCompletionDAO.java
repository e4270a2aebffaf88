/*
 * Carries a pre-auth completion exchange: amount, item description and signature image are marked
 * as request fields, the approval result and MD5Hash as response fields, and transactionID carries
 * neither marker. Every member is a plain getter or setter with no checks or conversion, so
 * whatever fills the object decides its content.
 */
package my.com.elnefen.SSMobileMPOSCore.service.dao.preAuth;

import my.com.elnefen.SSMobileMPOSCore.service.dao.ServiceDAO;
import my.com.elnefen.SSMobileMPOSCore.service.dao.payment.ApplicationResultDAO;

import annotation.ResponseField;
import annotation.RequestField;

public class PreAuthCompletionDAO extends ServiceDAO
{
    @RequestField
    private String  amount;
    @RequestField
    private String itemDesc;
    @RequestField
    private String signatureImage;

    @ResponseField
    private ApplicationResultDAO approval;
    /**
     * Unlike the other fields, it carries no request or response annotation, and it is reached
     * only through getTransactionID and setTransactionID.
     */
    private String transactionID;

    @ResponseField
    private String MD5Hash;

    /**
     *
     * @return : String amount
     */
    public String getAmount()
    {
        return this.amount;
    }

    /**
     * The accessor pair named appResult reads and writes the approval field, so trace this value
     * under both names.
     */
    public ApplicationResultDAO getAppResult()
    {
        return this.approval;
    }

    /**
     *
     * @return : String itemDesc
     */
    public String getItemDesc()
    {
        return this.itemDesc;
    }

    /**
     *
     * @return : String MD5Hash
     */
    public String getMD5Hash()
    {
        return this.MD5Hash;
    }

    /**
     *
     * @return : String  signatureImage
     */
    public String getSignatureImage()
    {
        return this.signatureImage;
    }

    /**
     *
     * @return : String  transactionID
     */
    public String getTransactionID()
    {
        return this.transactionID;
    }

    /**
     *
     * @param amount : String
     */
    public void setAmount(String amount)
    {
        // Stored as the text given, with no parsing or range check, so any format or null passes
        // through.
        this.amount = amount;
    }

    public void setAppResult(ApplicationResultDAO approval)
    {
        this.approval = approval;
    }

    /**
     *
     * @param itemDesc : String
     */
    public void setItemDesc(String itemDesc)
    {
        this.itemDesc = itemDesc;
    }

    /**
     *
     * @param MD5Hash : String
     */
    public void setMD5Hash(String MD5Hash)
    {
        this.MD5Hash = MD5Hash;
    }

    /**
     *
     * @param signatureImage : String
     */
    public void setSignatureImage(String signatureImage)
    {
        this.signatureImage = signatureImage;
    }

    /**
     *
     * @param transactionID : String
     */
    public void setTransactionID(String transactionID)
    {
        this.transactionID = transactionID;
    }
}
