/*
 * Holds one page of a settlement receipt. The caller sets pagingNo, itemsPerPage and isQr, the
 * only fields with setters and the only ones without @ResponseField, and the reply fills the rest,
 * which have getters only. Totals pair a String amount with an int count for all sales, for voids
 * and for QR sales, QR voids and QR pending; hasMore flags whether the server holds further pages
 * after this one.
 */
package my.com.elnefen.SSMobileMPOSCore.service.dao.salesHistory;

import java.util.List;

import my.com.elnefen.SSMobileMPOSCore.service.dao.ServiceDAO;

import annotation.ResponseField;

/**
 * A settlement receipt: the request names the page (pagingNo, itemsPerPage) and whether it is the QR
 * settlement; the reply carries the totals, the per-type rows and the page's transactions.
 */
public class SettlementReceiptDAO extends ServiceDAO
{
    @ResponseField
    private String totalAmount;
    /**
     * Counts are primitive ints, so a count the reply omits reads 0, while the String amounts
     * beside them stay null.
     */
    @ResponseField
    private int totalTransactionCount;
    @ResponseField
    private String totalQRSaleAmount;
    @ResponseField
    private int totalQRSaleCount;
    @ResponseField
    private String totalQRVoidAmount;
    @ResponseField
    private int totalQRVoidCount;
    @ResponseField
    private String totalQRPendingAmount;
    @ResponseField
    private int totalQRPendingCount;
    @ResponseField
    private String totalVoidedAmount;
    @ResponseField
    private int totalVoidedTransactionCount;
    /**
     * Primitive flags default to false when the reply omits them, so a missing flag cannot be told
     * apart from an explicit false.
     */
    @ResponseField
    private boolean isResendReceipt;
    @ResponseField
    private boolean isUnionPay;
    @ResponseField
    private boolean isRefund;
    @ResponseField
    private boolean isSettlementRequired;
    /**
     * This flag comes from the reply as is; nothing here derives it from settlementDetailList or
     * transactionList being empty.
     */
    @ResponseField
    private boolean isEmptySettlementReceipt;
    @ResponseField
    private String merchantIdentifier;
    @ResponseField
    private String tid;
    @ResponseField
    private String receiptDate;
    @ResponseField
    private String receiptTime;
    @ResponseField
    private String shopName;
    /**
     * Only hasMore tells the caller whether another page exists; this class never changes pagingNo
     * itself.
     */
    @ResponseField
    private boolean hasMore;
    private int pagingNo;
    private int itemsPerPage;
    private boolean isQr;
    /**
     * Both lists stay null until the reply fills them; this class creates no empty list.
     */
    @ResponseField
    private List<SettlementReceiptDetailDAO> settlementDetailList;
    @ResponseField
    private List<TransactionDAO> transactionList;

    public String getTotalAmount()
    {
        return totalAmount;
    }

    public int getTotalTransactionCount()
    {
        return totalTransactionCount;
    }

    public String getTotalQRSaleAmount()
    {
        return totalQRSaleAmount;
    }

    public int getTotalQRSaleCount()
    {
        return totalQRSaleCount;
    }

    public String getTotalQRVoidAmount()
    {
        return totalQRVoidAmount;
    }

    public int getTotalQRVoidCount()
    {
        return totalQRVoidCount;
    }

    public String getTotalQRPendingAmount()
    {
        return totalQRPendingAmount;
    }

    public int getTotalQRPendingCount()
    {
        return totalQRPendingCount;
    }

    public String getTotalVoidedAmount()
    {
        return totalVoidedAmount;
    }

    public int getTotalVoidedTransactionCount()
    {
        return totalVoidedTransactionCount;
    }

    public boolean isResendReceipt()
    {
        return isResendReceipt;
    }

    public boolean isUnionPay()
    {
        return isUnionPay;
    }

    public boolean isRefund()
    {
        return isRefund;
    }

    public boolean isSettlementRequired()
    {
        return isSettlementRequired;
    }

    public boolean isEmptySettlementReceipt()
    {
        return isEmptySettlementReceipt;
    }

    public String getMerchantIdentifier()
    {
        return merchantIdentifier;
    }

    public String getTid()
    {
        return tid;
    }

    public String getReceiptDate()
    {
        return receiptDate;
    }

    public String getReceiptTime()
    {
        return receiptTime;
    }

    public String getShopName()
    {
        return shopName;
    }

    public boolean isHasMore()
    {
        return hasMore;
    }

    public int getPagingNo()
    {
        return pagingNo;
    }

    public int getItemsPerPage()
    {
        return itemsPerPage;
    }

    public boolean isQr()
    {
        return isQr;
    }

    public List<SettlementReceiptDetailDAO> getSettlementDetailList()
    {
        return settlementDetailList;
    }

    public List<TransactionDAO> getTransactionList()
    {
        return transactionList;
    }

    public void setPagingNo(int pagingNo)
    {
        this.pagingNo = pagingNo;
    }

    public void setItemsPerPage(int itemsPerPage)
    {
        this.itemsPerPage = itemsPerPage;
    }

    public void setQr(boolean isQr)
    {
        // The this. prefix is needed because the parameter shares the field's name; without it the
        // value would go to the parameter and isQr would stay false.
        this.isQr = isQr;
    }
}
