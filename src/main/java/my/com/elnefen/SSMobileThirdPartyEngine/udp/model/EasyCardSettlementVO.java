/*
 * Holds one settlement summary as a plain mutable bean. Counts of sales, refund and auto-reload
 * transactions and a grand total are kept as int, and the matching amounts and a net amount are
 * kept as String. Every setter stores its argument unchanged and every getter returns it, so the
 * class neither derives one total from another nor checks that they agree.
 */
package my.com.elnefen.SSMobileThirdPartyEngine.udp.model;

public class EasyCardSettlementVO
{
    /**
     * Count fields start at 0 and amount fields at null until set, so an unset count cannot be
     * told apart from a real zero.
     */
    private int grandTotalTransactionCount;
    /**
     * Amounts are strings, so any formatting, decimal places or sign come from whoever sets them;
     * nothing here parses them.
     */
    private String grandTotalTransactionAmount;


    private String totalAutoReloadTransactionAmount;
    private int totalAutoReloadTransactionCount;
    /**
     * Stored on its own and not computed from the sales, refund or auto-reload amounts here.
     */
    private String totalNetAmount;
    private String totalRefundTransactionAmount;
    private int totalRefundTransactionCount;
    private String totalSalesTransactionAmount;
    private int totalSalesTransactionCount;

    public String getGrandTotalTransactionAmount() {
        return grandTotalTransactionAmount;
    }

    public int getGrandTotalTransactionCount() {
        return grandTotalTransactionCount;
    }

    public String getTotalAutoReloadTransactionAmount() {
        return totalAutoReloadTransactionAmount;
    }

    public int getTotalAutoReloadTransactionCount() {
        return totalAutoReloadTransactionCount;
    }

    public String getTotalNetAmount() {
        return totalNetAmount;
    }

    public String getTotalRefundTransactionAmount() {
        return totalRefundTransactionAmount;
    }

    public int getTotalRefundTransactionCount() {
        return totalRefundTransactionCount;
    }

    public String getTotalSalesTransactionAmount() {
        return totalSalesTransactionAmount;
    }

    public int getTotalSalesTransactionCount() {
        return totalSalesTransactionCount;
    }

    public void setGrandTotalTransactionAmount(String grandTotalTransactionAmount) {
        this.grandTotalTransactionAmount = grandTotalTransactionAmount;
    }

    public void setGrandTotalTransactionCount(int grandTotalTransactionCount) {
        this.grandTotalTransactionCount = grandTotalTransactionCount;
    }

    public void setTotalAutoReloadTransactionAmount(String totalAutoReloadTransactionAmount) {
        this.totalAutoReloadTransactionAmount = totalAutoReloadTransactionAmount;
    }

    public void setTotalAutoReloadTransactionCount(int totalAutoReloadTransactionCount) {
        this.totalAutoReloadTransactionCount = totalAutoReloadTransactionCount;
    }

    public void setTotalNetAmount(String totalNetAmount) {
        this.totalNetAmount = totalNetAmount;
    }

    public void setTotalRefundTransactionAmount(String totalRefundTransactionAmount) {
        this.totalRefundTransactionAmount = totalRefundTransactionAmount;
    }

    public void setTotalRefundTransactionCount(int totalRefundTransactionCount) {
        this.totalRefundTransactionCount = totalRefundTransactionCount;
    }

    public void setTotalSalesTransactionAmount(String totalSalesTransactionAmount) {
        this.totalSalesTransactionAmount = totalSalesTransactionAmount;
    }

    /**
     * Count setters accept any int, including negative values; no range check is made.
     */
    public void setTotalSalesTransactionCount(int totalSalesTransactionCount) {
        this.totalSalesTransactionCount = totalSalesTransactionCount;
    }
}
