/*
 * Carries one settlement row read from a reply: each field is marked @ResponseField and the class
 * has only getters, so callers can read the values but cannot change them. Amounts and redeemed
 * points stay strings exactly as received, while the three counts are ints.
 */
package my.com.elnefen.SSMobileMPOSCore.service.dao.salesHistory;

import annotation.ResponseField;

/**
 * One transaction-type row of a settlement receipt: sales, voids and their grand total, for one
 * merchant and terminal.
 */
public class SettlementReceiptDetailDAO
{
    @ResponseField
    private String transactionType;
    @ResponseField
    private String amount;
    /**
     * An int, so a count the reply leaves unset reads as 0 rather than null, unlike the string
     * fields beside it.
     */
    @ResponseField
    private int transactionCount;
    @ResponseField
    private String voidAmount;
    @ResponseField
    private int voidTransactionCount;
    /**
     * Taken as given; nothing here adds amount and voidAmount, or the two counts, to check it.
     */
    @ResponseField
    private String grandAmount;
    @ResponseField
    private int grandTransactionCount;
    @ResponseField
    private String mid;
    @ResponseField
    private String tid;
    /**
     * Points follow the same sale, void and grand split as the amounts, and are also kept as
     * strings.
     */
    @ResponseField
    private String redeemedPoint;
    @ResponseField
    private String voidRedeemedPoint;
    @ResponseField
    private String grandRedeemedPoint;

    public String getTransactionType()
    {
        return transactionType;
    }

    public String getAmount()
    {
        return amount;
    }

    public int getTransactionCount()
    {
        return transactionCount;
    }

    public String getVoidAmount()
    {
        return voidAmount;
    }

    public int getVoidTransactionCount()
    {
        return voidTransactionCount;
    }

    public String getGrandAmount()
    {
        return grandAmount;
    }

    public int getGrandTransactionCount()
    {
        return grandTransactionCount;
    }

    public String getMid()
    {
        return mid;
    }

    public String getTid()
    {
        return tid;
    }

    public String getRedeemedPoint()
    {
        return redeemedPoint;
    }

    public String getVoidRedeemedPoint()
    {
        return voidRedeemedPoint;
    }

    public String getGrandRedeemedPoint()
    {
        return grandRedeemedPoint;
    }
}
