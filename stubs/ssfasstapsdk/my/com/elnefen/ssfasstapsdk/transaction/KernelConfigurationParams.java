// Stand-in for the tap-to-pay SDK my.com.elnefen.ssfasstapsdk (SSValbenoSDK), which no registry serves:
// only the members the app calls, doing the real work.
package my.com.elnefen.ssfasstapsdk.transaction;

import java.util.LinkedHashMap;

/**
 * Terminal data for the kernels: the CVM limits by card scheme mask (0 for every scheme), the
 * terminal country and transaction currency (numeric ISO codes) and the currency exponent.
 */
public class KernelConfigurationParams {

    private LinkedHashMap<Integer, Long> terminalCVMLimit = new LinkedHashMap<>();
    private String terminalCountryCode;
    private String transactionCurrencyCode;
    private String transactionCurrencyExponent;
    private TransactionType transactionType = TransactionType.Purchase;

    public void setTerminalCVMLimit(LinkedHashMap<Integer, Long> terminalCVMLimit) {
        this.terminalCVMLimit = terminalCVMLimit;
    }

    public void setTerminalCountryCode(String terminalCountryCode) {
        this.terminalCountryCode = terminalCountryCode;
    }

    public void setTransactionCurrencyCode(String transactionCurrencyCode) {
        this.transactionCurrencyCode = transactionCurrencyCode;
    }

    public void setTransactionCurrencyExponent(String transactionCurrencyExponent) {
        this.transactionCurrencyExponent = transactionCurrencyExponent;
    }

    public void setTransactionType(TransactionType transactionType) {
        this.transactionType = transactionType;
    }

    /** The CVM limit for a scheme mask, else the one for every scheme (key 0); null when none. */
    public Long cvmLimitFor(int schemeMask) {
        Long limit = terminalCVMLimit.get(schemeMask);
        return limit != null ? limit : terminalCVMLimit.get(0);
    }

    public String getTerminalCountryCode() {
        return terminalCountryCode;
    }

    public String getTransactionCurrencyCode() {
        return transactionCurrencyCode;
    }

    public String getTransactionCurrencyExponent() {
        return transactionCurrencyExponent;
    }

    public TransactionType getTransactionType() {
        return transactionType;
    }
}
