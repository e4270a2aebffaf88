/*
 * Wraps a single SettlementDetail as its response field, together with a settlementID that carries
 * no annotation.
 */
package my.com.elnefen.SSMobileMPOSCore.service.dao.salesHistory;

import my.com.elnefen.SSMobileMPOSCore.service.dao.ServiceDAO;

import annotation.ResponseField;

public class SettlementDetailDAO extends ServiceDAO
{
    /**
     * Null until setSettlementDetail is called.
     */
    @ResponseField
    private SettlementDetail settlementDetail;
    /**
     * Separate from the settlementID inside SettlementDetail; setting one leaves the other
     * unchanged, so callers keep them in step themselves.
     */
    private String            settlementID;

    /**
     * 结算单信息
     * @return : SettlementDetail settlementDetail
     */
    public SettlementDetail getSettlementDetail()
    {
        return this.settlementDetail;
    }

    /**
     * 
     * @return : String settlementID
     */
    public String getSettlementID()
    {
        return this.settlementID;
    }

    /**
     * 结算单信息
     * @param settlementDetail : SettlementDetail
     */
    public void setSettlementDetail(SettlementDetail settlementDetail)
    {
        this.settlementDetail = settlementDetail;
    }

    /**
     * 
     * @param settlementID : String
     */
    public void setSettlementID(String settlementID)
    {
        this.settlementID = settlementID;
    }
}
