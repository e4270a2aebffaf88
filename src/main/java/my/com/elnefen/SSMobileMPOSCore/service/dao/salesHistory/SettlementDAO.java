package my.com.elnefen.SSMobileMPOSCore.service.dao.salesHistory;

import my.com.elnefen.SSMobileMPOSCore.service.dao.ServiceDAO;

import annotation.ResponseField;

public class SettlementDAO extends ServiceDAO
{
    @ResponseField
    private String mid;

    /**
     * Although it holds milliseconds, the value is a String. Parse it to a long before building a
     * date, and expect null when it is absent.
     */
    @ResponseField
    private String settlementDateTimeMilis;
    @ResponseField
    private String settlementID;
    /**
     * totalAmount is text, not a number, so summing across entries needs parsing first.
     */
    @ResponseField
    private String totalAmount;

    /**
     * 商户号码
     * @return : String mid
     */
    public String getMid()
    {
        return this.mid;
    }

    /**
     * 清机时间日期 milliseconds
     * @return : String settlementDateTimeMilis
     */
    public String getSettlementDateTimeMilis()
    {
        return this.settlementDateTimeMilis;
    }

    /**
     * 清机ID
     * @return : String settlementID
     */
    public String getSettlementID()
    {
        return this.settlementID;
    }

    /**
     * Total sale amount
     * @return : String totalAmount
     */
    public String getTotalAmount()
    {
        return this.totalAmount;
    }

    /**
     * 商户号码
     * @param mid : String
     */
    public void setMid(String mid)
    {
        this.mid = mid;
    }

    /**
     * 清机时间日期 milliseconds
     * @param settlementDateTimeMilis : String
     */
    public void setSettlementDateTimeMilis(String settlementDateTimeMilis)
    {
        this.settlementDateTimeMilis = settlementDateTimeMilis;
    }

    /**
     * 清机ID
     * @param settlementID : String
     */
    public void setSettlementID(String settlementID)
    {
        this.settlementID = settlementID;
    }

    /**
     * Total sale amount
     * @param totalAmount : String
     */
    public void setTotalAmount(String totalAmount)
    {
        this.totalAmount = totalAmount;
    }
}
