/*
 * Common three-part view of a parsed card template (header, payload and trailer), which TagMatcher
 * compares byte for byte.
 */
package com.talrolio.mpos.sdk.cardreader.kernel.flow.oda;

import org.jetbrains.annotations.NotNull;

public interface Template
{
    @NotNull
    public abstract byte[] getHeader();

    @NotNull
    public abstract byte[] getPayload();

    @NotNull
    public abstract byte[] getTrailer();
}
