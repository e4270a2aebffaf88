/*
 * Gathers the figures of one settlement: mid, settlement ID, settlement time in milliseconds as
 * text, transaction and refund counts and amounts, and two breakdown lists, one by card type
 * (CardInfoDAO) and one by payment mode (SettlementHistoryPaymentModeDAO). All nine fields are
 * response fields, and SettlementDetailDAO wraps one instance. Every accessor just reads or writes
 * a field, so counts left unset read 0 and strings and lists read null.
 */
package my.com.elnefen.SSMobileMPOSCore.service.dao.salesHistory;

import java.util.List;

import annotation.ResponseField;

public class SettlementDetail
{
    /**
     * Stored by reference: the list passed to setCardTypeList is kept, not copied, so later edits
     * to that list show here.
     */
    @ResponseField
    private List<CardInfoDAO> cardTypeList;
    @ResponseField
    private String mid;

    /**
     * Counts are ints while amounts are strings; nothing here checks that the breakdown lists
     * agree with totalAmount or noOfTransaction.
     */
    @ResponseField
    private int noOfRefundedTransaction;
    @ResponseField
    private int noOfTransaction;
    @ResponseField
    private String totalRefundedAmount;
    /**
     * Like cardTypeList, this list is held by reference and stays null until set.
     */
    @ResponseField
    private List<SettlementHistoryPaymentModeDAO> paymentTypeList;

    /**
     * The settlement time is kept as a string of milliseconds and never parsed here, so a
     * non-numeric value is accepted as is.
     */
    @ResponseField
    private String settlementDateTimeMilis;
    @ResponseField
    private String settlementID;
    @ResponseField
    private String totalAmount;

    /**
     *
     * @return : List<CardInfoDAO> cardTypeList
     */
    public List<CardInfoDAO> getCardTypeList()
    {
        return this.cardTypeList;
    }

    /**
     *
     * @return : String mid
     */
    public String getMid()
    {
        return this.mid;
    }

    /**
     *
     * @return : int noOfRefundedTransaction
     */
    public int getNoOfRefundedTransaction()
    {
        return this.noOfRefundedTransaction;
    }

    /**
     *
     * @return : int noOfTransaction
     */
    public int getNoOfTransaction()
    {
        return this.noOfTransaction;
    }

    /**
     *
     * @return : List<SettlementHistoryPaymentModeDAO> paymentTypeList
     */
    public List<SettlementHistoryPaymentModeDAO> getPaymentTypeList()
    {
        return this.paymentTypeList;
    }

    /**
     *
     * @return : String settlementDateTimeMilis
     */
    public String getSettlementDateTimeMilis()
    {
        return this.settlementDateTimeMilis;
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
     *
     * @return : String totalAmount
     */
    public String getTotalAmount()
    {
        return this.totalAmount;
    }

    public String getTotalRefundedAmount()
    {
        return this.totalRefundedAmount;
    }

    /**
     *
     * @param mid : String
     */
    public void setMid(String mid)
    {
        this.mid = mid;
    }

    /**
     *
     * @param noOfRefundedTransaction : int
     */
    public void setNoOfRefundedTransaction(int noOfRefundedTransaction)
    {
        this.noOfRefundedTransaction = noOfRefundedTransaction;
    }

    /**
     *
     * @param noOfTransaction : int
     */
    public void setNoOfTransaction(int noOfTransaction)
    {
        this.noOfTransaction = noOfTransaction;
    }

    /**
     *
     * @param paymentTypeList : List<SettlementHistoryPaymentModeDAO>
     */
    public void setPaymentTypeList(List<SettlementHistoryPaymentModeDAO> paymentTypeList)
    {
        this.paymentTypeList = paymentTypeList;
    }

    /**
     *
     * @param settlementDateTimeMilis : String
     */
    public void setSettlementDateTimeMilis(String settlementDateTimeMilis)
    {
        this.settlementDateTimeMilis = settlementDateTimeMilis;
    }

    /**
     *
     * @param settlementID : String
     */
    public void setSettlementID(String settlementID)
    {
        this.settlementID = settlementID;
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
         * These two setters sit apart from the others but behave the same, assigning the argument
         * directly.
         */
        public void setCardTypeList(List<CardInfoDAO> cardTypeList){
            this.cardTypeList = cardTypeList;
        }
        public  void setTotalRefundedAmount(String value){
            this.totalRefundedAmount = value;
        }

}
