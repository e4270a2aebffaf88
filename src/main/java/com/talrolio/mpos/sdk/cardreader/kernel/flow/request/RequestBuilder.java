/*
 * Turns a transaction step into a TransactionConfig request. Qualifiers, reference ID and
 * unpredictable number come from the processing data; amounts, currency, date and type come from
 * the transaction data; the country code comes from the terminal configuration.
 */
package com.talrolio.mpos.sdk.cardreader.kernel.flow.request;

import com.talrolio.mpos.sdk.core.data.Amount;
import com.talrolio.mpos.sdk.core.extensions.DateExtKt;
import com.talrolio.mpos.sdk.transaction.flow.RequestFactory;
import com.talrolio.mpos.sdk.transaction.flow.TransactionStep;

public final class RequestBuilder
    implements RequestFactory
{
    /**
     * Each field is read from the step at call time. The transaction date is passed as the string
     * returned by getFormattedDate, not as the raw date object.
     */
    @Override
    public final Object buildRequest(TransactionStep transactionstep)
    {
        Amount cashbackAmount;
        // A missing cashback amount is sent as zero
        return new TransactionConfig(transactionstep.getProcessing().getQualifiers(), transactionstep.getTransactionData().getAmountAuthorized(), ((cashbackAmount = transactionstep.getTransactionData().getCashbackAmount()) != null) ? cashbackAmount : new Amount(0.0D, null, 2, null), transactionstep.getConfig().getTerminalConfiguration().getCountryCode(), transactionstep.getTransactionData().getCurrency(), DateExtKt.getFormattedDate(transactionstep.getTransactionData().getTransactionDate()), transactionstep.getTransactionData().getType(), transactionstep.getProcessing().getReferenceId(), transactionstep.getProcessing().getTerminalData().getUnpredictableNumber());
    }

    public RequestBuilder()
    {
    }
}
