/*
 * Holds one account's ID and name, both marked @ResponseField, plus copy() for duplicating them.
 */
package my.com.elnefen.SSMobileMPOSCore.service.dao.payment;

import annotation.ResponseField;

public class MCCSAccountDAO {

    /* the ID of the account */
    @ResponseField
    private String accountID;

    /* the name of the account */
    @ResponseField
    private String accountName;

    /**
     * Returns a new instance with both fields assigned. Strings are immutable, so later setter
     * calls on either object leave the other unchanged.
     */
    public MCCSAccountDAO copy()
    {
        MCCSAccountDAO other = new MCCSAccountDAO();
        other.accountID = this.accountID;
        other.accountName = this.accountName;

        return other;
    }

    public String getAccountID() {
        return accountID;
    }

    public String getAccountName() {
        return accountName;
    }

    public void setAccountID(String accountID) {
        this.accountID = accountID;
    }

    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }
}
