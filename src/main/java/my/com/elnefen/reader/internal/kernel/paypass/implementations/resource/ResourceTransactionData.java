/*
 * Names one transaction setup and its supported combinations. Gson fills the fields from keys that
 * match the field names.
 */
package my.com.elnefen.reader.internal.kernel.paypass.implementations.resource;

import java.util.List;

public class ResourceTransactionData {

    private String name;
    private List<ResourceSupportCombination> supportedCombinations;

    /**
     * Each default entry carries double quotes inside the string itself. Gson builds the object
     * through the implicit no-argument constructor, so JSON without transactionType keeps these
     * three defaults, while JSON that has it replaces the whole array.
     */
    private String[] transactionType = {
        "\"TRANSACTION_TYPE_PURCHASE\"",
        "\"TRANSACTION_TYPE_PURCHASE_WITH_CASHBACK\"",
        "\"TRANSACTION_TYPE_REFUND\""
    };

    public String getName() {
        return name;
    }

    public List<ResourceSupportCombination> getSupportedCombinations() {
        return supportedCombinations;
    }

    public String[] getTransactionType() {
        return transactionType;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * The setter's name drops the "ed", but it writes supportedCombinations, the field Gson fills
     * from the key of that name.
     */
    public void setSupportCombinations(List<ResourceSupportCombination> supportedCombinations) {
        this.supportedCombinations = supportedCombinations;
    }

    public void setTransactionType(String[] transactionType) {
        this.transactionType = transactionType;
    }
}
