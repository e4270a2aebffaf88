/*
 * Holds a money value as a BigDecimal with a currency that defaults to USD, built from a
 * BigDecimal, a Double or encoded bytes, and turned back into bytes by toByteArray with length 6
 * and the currency's fraction digits.
 */
package com.talrolio.mpos.sdk.core.data

import com.talrolio.mpos.sdk.core.extensions.toByteArray
import com.talrolio.mpos.sdk.core.extensions.toDouble
import com.talrolio.mpos.sdk.core.extensions.toHexString
import java.math.BigDecimal
import java.util.Currency

data class Amount(val value: BigDecimal, val currency: Currency = defaultCurrency) {
    constructor(double: Double = 0.0, currency: Currency = defaultCurrency) : this(BigDecimal.valueOf(double), currency)
    /**
     * A null byte array gives an amount of 0.0.
     */
    constructor(value: ByteArray?, currency: Currency = defaultCurrency) : this(value?.toDouble(currency.defaultFractionDigits) ?: 0.0, currency)

    fun getEmvFormattedAmount(currency: Currency = this.currency) = value.toByteArray(6, currency.defaultFractionDigits)
    fun isEqualTo(other: Double) = value.toDouble() == other
    /**
     * Always encodes with the default currency's fraction digits, even when this amount has
     * another currency.
     */
    override fun toString() = getEmvFormattedAmount(defaultCurrency).toHexString()

    companion object {
        private val defaultCurrency = Currency.getInstance("USD")
    }
}
