/*
 * Matches a Template against a fixed one-byte header of 106, a fixed one-byte trailer of -68 and a
 * one-byte payload chosen per instance.
 */
package com.talrolio.mpos.sdk.cardreader.kernel.flow.verification;

import com.talrolio.mpos.sdk.cardreader.kernel.flow.oda.Template;

import java.util.Arrays;

import org.jetbrains.annotations.NotNull;

public final class TagMatcher
{
    private final byte variant[];
    private final byte header[];
    private final byte trailer[];

    public final boolean matches(@NotNull Template template)
    {
        // Each part must be a single byte equal to the stored one; && stops at the first mismatch,
        // so later getters are not called.
        return Arrays.equals(template.getHeader(), header) && Arrays.equals(template.getTrailer(), trailer) && Arrays.equals(template.getPayload(), variant);
    }

    public TagMatcher(byte value)
    {
        variant = (new byte[] {
            value
        });
        header = (new byte[] {
            106
        });
        trailer = (new byte[] {
            -68
        });
    }
}
