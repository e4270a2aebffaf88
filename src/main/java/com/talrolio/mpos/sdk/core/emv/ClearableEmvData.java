package com.talrolio.mpos.sdk.core.emv;

import org.jetbrains.annotations.NotNull;

public interface ClearableEmvData extends Clearable, EmvData {
    final class DefaultImpls {
        @NotNull
        public static String toHexString(ClearableEmvData clearableEmvData) {
            // Same hex form as EmvData. Being clearable adds no formatting.
            return EmvData.DefaultImpls.toHexString(clearableEmvData);
        }
    }
}
