/*
 * Mutable box for a byte array that starts empty, so it holds a non-null array before any caller
 * assigns the public field.
 */
package com.talrolio.mpos.sdk.cardreader.kernel.flow.oda;

import org.jetbrains.annotations.NotNull;

public final class ByteHolder
{

    public ByteHolder()
    {
        bytes = new byte[0];
    }

    @NotNull
    public byte[] bytes;
}
