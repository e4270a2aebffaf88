/*
 * Holds a list of container entries, each a raw byte array stored as given without a copy, and
 * renders the list as the entries' hex strings joined by ", ".
 */
package com.talrolio.mpos.sdk.cardreader.kernel.flow.readdatastorage.container;

import com.talrolio.mpos.sdk.core.extensions.ByteArrayExtensionsKt;

import kotlin.collections.CollectionsKt;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public final class ContainerIds {
    public final List<ContainerEntry> records;

    public ContainerIds(@NotNull List<ContainerEntry> records) {
        this.records = records;
    }

    @Override
    @NotNull
    public final String toString() {
        // A limit of -1 means no truncation, so the "..." marker never appears; with no transform,
        // each entry's own toString, its hex form, is used.
        return CollectionsKt.joinToString((Iterable) this.records, ", ", "", "", -1, "...", null);
    }

    public static final class ContainerEntry {
        public final byte[] data;

        public ContainerEntry(@NotNull byte[] data) {
            this.data = data;
        }

        @Override
        @NotNull
        public final String toString() {
            return ByteArrayExtensionsKt.toHexString(this.data);
        }
    }
}
