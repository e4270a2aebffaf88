package my.com.elnefen.SSMobileMPOSCore.service.dao.salesHistory;

import java.util.List;

import my.com.elnefen.SSMobileMPOSCore.service.dao.ServiceDAO;

import annotation.ResponseField;

public class SettlementHistoryDAO extends ServiceDAO
{
    private int itemsPerPage; // 一页记录数

    private int pagingNo; // 当前页码

    @ResponseField
    private List<SettlementDAO> settlementList; //清机明细

    @ResponseField
    private boolean hasMore; //是否有更多的记录

    /**
     * 一页记录数
     * @return : int itemsPerPage
     */
    public int getItemsPerPage()
    {
        return this.itemsPerPage;
    }

    /**
     * 当前页码
     * @return : int pagingNo
     */
    public int getPagingNo()
    {
        return this.pagingNo;
    }

    /**
     * 清机明细
     * @return : List<SettlementDAO> settlementList
     */
    public List<SettlementDAO> getSettlementList()
    {
        return this.settlementList;
    }

    /**
     * 是否有更多的记录
     * @return : boolean hasMore
     */
    public boolean hasMore()
    {
        // Read through hasMore(), not isHasMore() as in SalesHistoryDAO.
        return this.hasMore;
    }

    /**
     * 是否有更多的记录
     * @param hasMore : boolean
     */
    public void setHasMore(boolean hasMore)
    {
        this.hasMore = hasMore;
    }

    /**
     * 一页记录数
     * @param itemsPerPage : int
     */
    public void setItemsPerPage(int itemsPerPage)
    {
        this.itemsPerPage = itemsPerPage;
    }

    /**
     * 当前页码
     * @param pagingNo : int
     */
    public void setPagingNo(int pagingNo)
    {
        this.pagingNo = pagingNo;
    }

    /**
     * 清机明细
     * @param settlementList : List<SettlementDAO>
     */
    public void setSettlementList(List<SettlementDAO> settlementList)
    {
        this.settlementList = settlementList;
    }
}
