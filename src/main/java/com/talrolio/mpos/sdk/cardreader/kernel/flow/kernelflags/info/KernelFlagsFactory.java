/*
 * Collects the inputs of the kernel flag checks into one KernelFlagsData: the application usage
 * control element wrapped as KernelFlagsInfo, the raw issuer country code, the terminal country
 * code, the transaction type, and the card and terminal application version numbers. Card values
 * come from processing data by tag, and terminal values come from the terminal configuration.
 */
package com.talrolio.mpos.sdk.cardreader.kernel.flow.kernelflags.info;

import com.talrolio.mpos.sdk.cardreader.config.TerminalConfiguration;
import com.talrolio.mpos.sdk.core.emv.tlv.Tag;
import com.talrolio.mpos.sdk.core.emv.tlv.Tlv;
import com.talrolio.mpos.sdk.core.extensions.ByteArrayExtensionsKt;
import com.talrolio.mpos.sdk.transaction.flow.RequestFactory;
import com.talrolio.mpos.sdk.transaction.flow.TransactionStep;
import com.talrolio.mpos.sdk.transaction.processing.ProcessingData;

public final class KernelFlagsFactory implements RequestFactory {
    @Override
    public final Object create(TransactionStep step) {
        ProcessingData pData = step.getProcessing();
        TerminalConfiguration config = step.getConfig().getTerminalConfiguration();
        // This may be null, since KernelFlagsInfo accepts a null Tlv.
        Tlv tlv = pData.getTlv(Tag.APPLICATION_USAGE_CONTROL.getTag());
        Tlv countryCodeTlv = pData.getTlv(Tag.ISSUER_COUNTRY_CODE.getTag());
        String termAppVerNum = config.getApplicationVersionNumber();

        Tlv appVerNumberTlv = pData.getTlv(Tag.APPLICATION_VERSION_NUMBER_CARD.getTag());

        byte[] appVerNumberContent;
        String appVerNumber;
        // The card version number falls back to an empty string when the tag is absent or has no
        // content, so the value passed on is never null.
        if (appVerNumberTlv == null || (appVerNumberContent = appVerNumberTlv.getContent()) == null) {
            appVerNumber = "";
        } else {
            appVerNumber = ByteArrayExtensionsKt.toHexString(appVerNumberContent);
        }

        return new KernelFlagsData(
                new KernelFlagsInfo(tlv),
                countryCodeTlv != null ? countryCodeTlv.getContent() : null,
                config.getCountryCode(),
                step.getTransactionData().getType(),
                appVerNumber,
                termAppVerNum
        );
    }
}
