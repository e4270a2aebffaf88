// Stand-in for the tap-to-pay SDK my.com.elnefen.ssfasstapsdk (SSValbenoSDK), which no registry serves:
// only the members the app calls, doing the real work.
package my.com.elnefen.ssfasstapsdk.transaction;

import android.text.SpannableString;

/** What the PIN pad shows and binds the PIN to: amount, currency, PAN token, timeout. */
public class TransactionalPinpadParams {

    private final SpannableString spannableFormattedAmount;
    private final String formattedAmount;
    private final String currency;
    private final boolean currencyDisplayBack;
    private final byte[] panToken;
    private final int timeout;
    private final int fallbackMode;
    private final int drawableBtnOKColor;
    private final int placeholderCount;

    private TransactionalPinpadParams(Builder builder) {
        spannableFormattedAmount = builder.spannableFormattedAmount;
        formattedAmount = builder.formattedAmount;
        currency = builder.currency;
        currencyDisplayBack = builder.currencyDisplayBack;
        panToken = builder.panToken;
        timeout = builder.timeout;
        fallbackMode = builder.fallbackMode;
        drawableBtnOKColor = builder.drawableBtnOKColor;
        placeholderCount = builder.placeholderCount;
    }

    /** The amount as the pad shows it, with the currency before or after it. */
    public CharSequence getDisplayedAmount() {
        CharSequence amount = spannableFormattedAmount != null ? spannableFormattedAmount : formattedAmount;
        if (currency == null) {
            return amount;
        }
        return currencyDisplayBack ? amount + " " + currency : currency + " " + amount;
    }

    public byte[] getPanToken() {
        return panToken;
    }

    public int getTimeout() {
        return timeout;
    }

    public int getFallbackMode() {
        return fallbackMode;
    }

    public int getDrawableBtnOKColor() {
        return drawableBtnOKColor;
    }

    public int getPlaceholderCount() {
        return placeholderCount;
    }

    public static final class Builder {
        private SpannableString spannableFormattedAmount;
        private String formattedAmount;
        private String currency;
        private boolean currencyDisplayBack;
        private byte[] panToken;
        private int timeout = 30;
        private int fallbackMode;
        private int drawableBtnOKColor;
        private int placeholderCount = 6;

        public static Builder create() {
            return new Builder();
        }

        public Builder setSpannableFormattedAmount(SpannableString spannableFormattedAmount) {
            this.spannableFormattedAmount = spannableFormattedAmount;
            return this;
        }

        public Builder setFormattedAmount(String formattedAmount) {
            this.formattedAmount = formattedAmount;
            return this;
        }

        public Builder setCurrency(String currency) {
            this.currency = currency;
            return this;
        }

        public Builder setCurrencyDisplayBack(boolean currencyDisplayBack) {
            this.currencyDisplayBack = currencyDisplayBack;
            return this;
        }

        public Builder setPanToken(byte[] panToken) {
            this.panToken = panToken;
            return this;
        }

        public Builder setTimeout(int timeout) {
            this.timeout = timeout;
            return this;
        }

        public Builder setFallbackMode(int fallbackMode) {
            this.fallbackMode = fallbackMode;
            return this;
        }

        public Builder setDrawableBtnOKColor(int drawableBtnOKColor) {
            this.drawableBtnOKColor = drawableBtnOKColor;
            return this;
        }

        public Builder setPlaceholderCount(int placeholderCount) {
            this.placeholderCount = placeholderCount;
            return this;
        }

        public TransactionalPinpadParams build() {
            return new TransactionalPinpadParams(this);
        }
    }
}
