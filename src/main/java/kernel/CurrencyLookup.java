package kernel;

import java.util.Currency;

/** The ISO 4217 currency of a numeric code as the kernels read it from 5F2A, e.g. 978 for EUR. */
public final class CurrencyLookup {

    private CurrencyLookup() {
    }

    public static Currency fromNumericCode(int numericCode) {
        for (Currency currency : Currency.getAvailableCurrencies()) {
            if (currency.getNumericCode() == numericCode) {
                return currency;
            }
        }
        throw new IllegalArgumentException("Unknown currency code " + numericCode);
    }
}
