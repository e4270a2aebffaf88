package my.com.elnefen.SSMobileMPOSCore.service.dao.salesHistory;

import java.util.List;

import my.com.elnefen.SSMobileMPOSCore.service.dao.ServiceDAO;

import annotation.ResponseField;
import annotation.RequestField;

public class SalesHistoryDAO extends ServiceDAO
{
    @ResponseField
    private boolean canRefund;
    @ResponseField
    private boolean canSettle;
    @ResponseField
    private boolean canVoid;
    /**
     * Read hasMore to decide whether to ask for another page. This class never advances pagingNo
     * itself.
     */
    @ResponseField
    private boolean hasMore;
    /**
     * 非NETS交易为false; NETS交易为 true
     */
    @RequestField
    private boolean isNETS;

    /**
     * 非Pre－Auth为false; Pre－Auth为 true
     */
    @RequestField
    private boolean isPreAuth;

    /**
     * 非QR交易为false; QR交易为 true
     */
    @RequestField
    private boolean isQr;
    /**
     * Amounts here are Strings and stay null when absent, while the counts below are ints and read
     * 0 when absent.
     */
    @ResponseField
    private String totalAmount;
    @ResponseField
    private int totalTransactionCount;
    @ResponseField
    private int totalRefundedCount;
    @ResponseField
    private String totalRefundedAmount;
    @ResponseField
    private String batchNo;
    /**
     * Stays null until set, because no empty list is created here. The getter returns the stored
     * list itself.
     */
    @ResponseField
    private List<TransactionDAO> transactionList;
    /**
     * itemsPerPage and pagingNo are primitive ints that hold 0 if never set. No range or page base
     * is checked here.
     */
    @RequestField
    private int itemsPerPage;
    @RequestField
    private int pagingNo;
    /**
     * transactionDate and searchString are free-form strings with no format check here, and both
     * stay null if never set.
     */
    @RequestField
    private String transactionDate;
    @RequestField
    private String searchString;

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
     * @return : int itemsPerPage
     */
    public int getItemsPerPage()
    {
        return this.itemsPerPage;
    }

    /**
     * 
     * @return : int pagingNo
     */
    public int getPagingNo()
    {
        return this.pagingNo;
    }

    /**
     * 
     * @return : String searchString
     */
    public String getSearchString()
    {
        return this.searchString;
    }

    /**
     * 
     * @return : String totalAmount
     */
    public String getTotalAmount()
    {
        return this.totalAmount;
    }

    /**
     * 
     * @return : String totalRefundedAmount
     */
    public String getTotalRefundedAmount()
    {
        return this.totalRefundedAmount;
    }

    /**
     * 
     * @return : int totalRefundedCount
     */
    public int getTotalRefundedCount()
    {
        return this.totalRefundedCount;
    }

    /**
     * 
     * @return : int totalTransactionCount
     */
    public int getTotalTransactionCount()
    {
        return this.totalTransactionCount;
    }

    /**
     * 
     * @return : String transactionDate
     */
    public String getTransactionDate()
    {
        return this.transactionDate;
    }

    /**
     * 
     * @return : List<TransactionDAO> transactionList
     */
    public List<TransactionDAO> getTransactionList()
    {
        return this.transactionList;
    }

    /**
     * 
     * @return : boolean canRefund
     */
    public boolean isCanRefund()
    {
        return this.canRefund;
    }

    /**
     * 
     * @return : boolean canSettle
     */
    public boolean isCanSettle()
    {
        return this.canSettle;
    }

    /**
     * 
     * @return : boolean canVoid
     */
    public boolean isCanVoid()
    {
        return this.canVoid;
    }

    /**
     * 
     * @return : boolean hasMore
     */
    public boolean isHasMore()
    {
        // Both the getter and the setter keep the has prefix (isHasMore, setHasMore), unlike
        // SettlementHistoryDAO, which uses hasMore().
        return this.hasMore;
    }

    /**
     * 非NETS交易为false; NETS交易为 true
     * @return : boolean isNETS
     */
    public boolean isNETS()
    {
        // isNETS, isPreAuth and isQr are independent booleans, and nothing here stops more than
        // one being true. Their accessors drop the is prefix, so a bean-style reader sees NETS,
        // PreAuth and Qr.
        return this.isNETS;
    }

    /**
     * 非Pre－Auth为false; Pre－Auth为 true
     * @return : boolean isPreAuth
     */
    public boolean isPreAuth()
    {
        return this.isPreAuth;
    }

    /**
     * 非QR交易为false; QR交易为 true
     * @return : boolean isQr
     */
    public boolean isQr()
    {
        return this.isQr;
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
     * @param canRefund : boolean
     */
    public void setCanRefund(boolean canRefund)
    {
        this.canRefund = canRefund;
    }

    /**
     * 
     * @param canSettle : boolean
     */
    public void setCanSettle(boolean canSettle)
    {
        this.canSettle = canSettle;
    }

    /**
     * 
     * @param canVoid : boolean
     */
    public void setCanVoid(boolean canVoid)
    {
        this.canVoid = canVoid;
    }

    /**
     * 
     * @param hasMore : boolean
     */
    public void setHasMore(boolean hasMore)
    {
        this.hasMore = hasMore;
    }

    /**
     * 
     * @param itemsPerPage : int
     */
    public void setItemsPerPage(int itemsPerPage)
    {
        this.itemsPerPage = itemsPerPage;
    }

    /**
     * 非NETS交易为false; NETS交易为 true
     * @param isNETS : boolean
     */
    public void setNETS(boolean isNETS)
    {
        this.isNETS = isNETS;
    }

    /**
     * 
     * @param pagingNo : int
     */
    public void setPagingNo(int pagingNo)
    {
        this.pagingNo = pagingNo;
    }

    /**
     * 非Pre－Auth为false; Pre－Auth为 true
     * @param isPreAuth : boolean
     */
    public void setPreAuth(boolean isPreAuth)
    {
        this.isPreAuth = isPreAuth;
    }

    /**
     * 非QR交易为false; QR交易为 true
     * @param isQr : boolean
     */
    public void setQr(boolean isQr)
    {
        this.isQr = isQr;
    }

    /**
     * 
     * @param searchString : String
     */
    public void setSearchString(String searchString)
    {
        this.searchString = searchString;
    }

    /**
     * 
     * @param totalAmount : String
     */
    public void setTotalAmount(String totalAmount)
    {
        this.totalAmount = totalAmount;
    }

    /**
     * 
     * @param totalRefundedAmount : String
     */
    public void setTotalRefundedAmount(String totalRefundedAmount)
    {
        this.totalRefundedAmount = totalRefundedAmount;
    }

    /**
     * 
     * @param totalRefundedCount : int
     */
    public void setTotalRefundedCount(int totalRefundedCount)
    {
        this.totalRefundedCount = totalRefundedCount;
    }

    /**
     * 
     * @param totalTransactionCount : int
     */
    public void setTotalTransactionCount(int totalTransactionCount)
    {
        this.totalTransactionCount = totalTransactionCount;
    }

    /**
     * 
     * @param transactionDate : String
     */
    public void setTransactionDate(String transactionDate)
    {
        this.transactionDate = transactionDate;
    }

    /**
     * 
     * @param transactionList : List<TransactionDAO>
     */
    public void setTransactionList(List<TransactionDAO> transactionList)
    {
        this.transactionList = transactionList;
    }
}
