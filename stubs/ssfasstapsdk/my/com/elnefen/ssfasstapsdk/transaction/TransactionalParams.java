// Stand-in for the tap-to-pay SDK my.com.elnefen.ssfasstapsdk (SSValbenoSDK), which no registry serves:
// only the members the app calls, doing the real work.
package my.com.elnefen.ssfasstapsdk.transaction;

/** One transaction: amounts (minor units), how long to wait for the card, kernel data. */
public class TransactionalParams {

    private final String amount;
    private final String amountOther;
    private final int waitForUserInputTimeout;
    private final KernelConfigurationParams kernelConfig;
    private final boolean debitOptIn;

    private TransactionalParams(Builder builder) {
        amount = builder.amount;
        amountOther = builder.amountOther;
        waitForUserInputTimeout = builder.waitForUserInputTimeout;
        kernelConfig = builder.kernelConfig;
        debitOptIn = builder.debitOptIn;
    }

    public String getAmount() {
        return amount;
    }

    public String getAmountOther() {
        return amountOther;
    }

    public int getWaitForUserInputTimeout() {
        return waitForUserInputTimeout;
    }

    public KernelConfigurationParams getKernelConfig() {
        return kernelConfig;
    }

    public boolean isDebitOptIn() {
        return debitOptIn;
    }

    public static final class Builder {
        private String amount;
        private String amountOther;
        private int waitForUserInputTimeout = 30;
        private KernelConfigurationParams kernelConfig = new KernelConfigurationParams();
        private boolean debitOptIn;

        public static Builder create() {
            return new Builder();
        }

        public Builder setAmount(String amount) {
            this.amount = amount;
            return this;
        }

        public Builder setAmountOther(String amountOther) {
            this.amountOther = amountOther;
            return this;
        }

        public Builder setWaitForUserInputTimeout(int seconds) {
            this.waitForUserInputTimeout = seconds;
            return this;
        }

        public Builder setKernelConfig(KernelConfigurationParams kernelConfig) {
            this.kernelConfig = kernelConfig;
            return this;
        }

        public Builder setDebitOptIn(boolean debitOptIn) {
            this.debitOptIn = debitOptIn;
            return this;
        }

        public TransactionalParams build() {
            return new TransactionalParams(this);
        }
    }
}
