/*
 * Models a credit settlement call: batchNo is the only request field, while MD5Hash and
 * settleStatus are response fields. The accessors hold values as given and do no validation.
 */
package my.com.elnefen.SSMobileMPOSCore.service.dao.salesHistory;

import my.com.elnefen.SSMobileMPOSCore.service.dao.ServiceDAO;

import annotation.ResponseField;
import annotation.RequestField;

public class CreditSettlementDAO extends ServiceDAO
{
    @RequestField
    private String batchNo;

    /**
     * Only stores the hash text; nothing here computes it or checks it against the other fields.
     */
    @ResponseField
    private String MD5Hash;

    /**
     * Kept as free text, so callers compare status strings themselves.
     */
    @ResponseField
    private String settleStatus;

    /**
     * 
     * @return : String batchNo
     */
    public String getBatchNo()
    {
        return this.batchNo;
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
     * @return : String settleStatus
     */
    public String getSettleStatus()
    {
        return this.settleStatus;
    }

    /**
     * 
     * @param batchNo : String
     */
    public void setBatchNo(String batchNo)
    {
        this.batchNo = batchNo;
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
     * @param settleStatus : String
     */
    public void setSettleStatus(String settleStatus)
    {
        this.settleStatus = settleStatus;
    }
}
