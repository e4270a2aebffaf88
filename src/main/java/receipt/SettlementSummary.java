package receipt;

/**
 * The totals of one settlement, as the settlement reports of ReceiptPrinter print them (through
 * BookInfo.printerSettlementVO). Counts are numbers of transactions; amounts are the amount text as
 * the server sent it.
 */
public class SettlementSummary {
    public int settledCount;
    public String totalAmount;
    public int settledQrCount;
    public String totalQRAmount;
    public int voidedCount;
    public String totalVoidedAmount;
    public int voidedQrCount;
    public String totalVoidedQRAmount;
    public int pendingQrCount;
    public String totalPendingQRAmount;

    public void setTotalTransactionCount(int value) {
        settledCount = value;
    }

    public void setTotalAmount(String value) {
        totalAmount = value;
    }

    public void setTotalQRSaleCount(int value) {
        settledQrCount = value;
    }

    public void setTotalQRSaleAmount(String value) {
        totalQRAmount = value;
    }

    public void setTotalVoidedTransactionCount(int value) {
        voidedCount = value;
    }

    public void setTotalVoidedAmount(String value) {
        totalVoidedAmount = value;
    }

    public void setTotalQRVoidCount(int value) {
        voidedQrCount = value;
    }

    public void setTotalQRVoidAmount(String value) {
        totalVoidedQRAmount = value;
    }

    public void setTotalQRPendingCount(int value) {
        pendingQrCount = value;
    }

    public void setTotalQRPendingAmount(String value) {
        totalPendingQRAmount = value;
    }
}
