/*
 * Holds one sales history detail: response-marked flags for NETS, void and refund, a receipt URL
 * and a nested TransactionDetailDAO, plus an unmarked isQr flag, receipt number, transaction ID
 * and request ID. Accessors only read and write fields, so flags left unset read false and
 * references read null.
 */
package my.com.elnefen.SSMobileMPOSCore.service.dao.salesHistory;

import my.com.elnefen.SSMobileMPOSCore.service.dao.ServiceDAO;

import annotation.ResponseField;

public class SalesHistoryDetailDAO extends ServiceDAO
{
    @ResponseField
    private boolean isNETS;
    /**
     * Carries no response marker, unlike isNETS beside it, and is reached through isQr and setQr.
     */
    private boolean isQr;
    /**
     * Whether void and refund apply is decided by whoever sets these flags; nothing here derives
     * them from the transaction detail.
     */
    @ResponseField
    private boolean canVoid;
    @ResponseField
    private boolean canRefund;
    /**
     * Receipt number, transaction ID and transaction request ID carry no annotation while
     * receiptUrl does, so the two receipt fields are marked differently.
     */
    private String receiptNumber;
    @ResponseField
    private String receiptUrl;
    /**
     * Holds the object reference itself, so changes made through getTransactionDetail show in this
     * object too.
     */
    @ResponseField
    private TransactionDetailDAO transactionDetail;
    private String transactionID;
    private String transactionRequestID;


    public String getReceiptNumber() {
        return receiptNumber;
    }


    public String getReceiptUrl() {
        return receiptUrl;
    }

    /**
     * 
     * @return : TransactionDetailDAO transactionDetail
     */
    public TransactionDetailDAO getTransactionDetail()
    {
        return this.transactionDetail;
    }

    /**
     * 
     * @return : String transactionID
     */
    public String getTransactionID()
    {
        return this.transactionID;
    }

    public String getTransactionRequestID()
    {
        return this.transactionRequestID;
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
     * @return : boolean canVoid
     */
    public boolean isCanVoid()
    {
        return this.canVoid;
    }

    /**
     * 
     * @return : boolean isNETS
     */
    public boolean isNETS()
    {
        return this.isNETS;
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
     * @param canRefund : boolean
     */
    public void setCanRefund(boolean canRefund)
    {
        this.canRefund = canRefund;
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
     * @param isNETS : boolean
     */
    public void setNETS(boolean isNETS)
    {
        // The setter name drops the is prefix of the field, pairing with the isNETS getter.
        this.isNETS = isNETS;
    }

    /**
     * 非QR交易为false; QR交易为 true
     * @param isQr : boolean
     */
    public void setQr(boolean isQr)
    {
        this.isQr = isQr;
    }


    public void setReceiptNumber(String receiptNumber) {
        this.receiptNumber = receiptNumber;
    }


    public void setReceiptUrl(String receiptUrl) {
        this.receiptUrl = receiptUrl;
    }

    /**
     * 
     * @param transactionDetail : TransactionDetailDAO
     */
    public void setTransactionDetail(TransactionDetailDAO transactionDetail)
    {
        this.transactionDetail = transactionDetail;
    }

    /**
     * 
     * @param transactionID : String
     */
    public void setTransactionID(String transactionID)
    {
        this.transactionID = transactionID;
    }

    public void setTransactionRequestID(String transactionRequestID)
    {
        this.transactionRequestID = transactionRequestID;
    }
}
