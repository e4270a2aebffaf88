/*
 * Builds the FlagsState for the flag checks from a fixed KernelFlagsData and ignores the step
 * passed to create.
 */
package com.talrolio.mpos.sdk.cardreader.kernel.flow.kernelflags.check;

import com.talrolio.mpos.sdk.cardreader.kernel.flow.kernelflags.info.KernelFlagsData;
import com.talrolio.mpos.sdk.core.extensions.ByteArrayExtensionsKt;
import com.talrolio.mpos.sdk.transaction.flow.RequestFactory;
import com.talrolio.mpos.sdk.transaction.flow.TransactionStep;

import org.jetbrains.annotations.NotNull;

import kotlin.text.StringsKt;

public final class HexTlvFactory implements RequestFactory {
    @NotNull
    private final KernelFlagsData data;

    public HexTlvFactory(@NotNull KernelFlagsData data) {
        this.data = data;
    }

    @Override
    public final Object create(TransactionStep step) {
        KernelFlagsData data = this.data;
        byte[] it = data.issuerCountryCode;
        // issuer country code compared to the terminal country code, ignoring case
        boolean usesSecondByte = StringsKt.equals(it != null ? ByteArrayExtensionsKt.toHexString(it) : null, data.countryCode, true);
        return new FlagsState(usesSecondByte, data.flagsInfo);
    }
}
