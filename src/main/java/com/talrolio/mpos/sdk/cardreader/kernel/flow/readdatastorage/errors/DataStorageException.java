/*
 * SdkException subtype carrying an optional message; the no-argument form passes none to the
 * superclass.
 */
package com.talrolio.mpos.sdk.cardreader.kernel.flow.readdatastorage.errors;

import com.talrolio.mpos.sdk.errors.SdkException;

import org.jetbrains.annotations.Nullable;

public final class DataStorageException extends SdkException {
    public DataStorageException() {
    }

    public DataStorageException(@Nullable String str) {
        super(str);
    }
}
