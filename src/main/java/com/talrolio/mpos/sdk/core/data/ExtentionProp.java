/*
 * Read-only property delegate: getValue ignores the KProperty and returns the stored getter
 * applied to the receiver, recomputing it on every read.
 */
package com.talrolio.mpos.sdk.core.data;

import kotlin.reflect.KProperty;

import org.jetbrains.annotations.NotNull;

import kotlin.jvm.functions.Function1;

public final class ExtentionProp<E, K> {
    private final Function1<E, K> getter;

    public ExtentionProp(@NotNull Function1<? super E, ? extends K> getter) {
        this.getter = (Function1<E, K>) getter;
    }

    public final K getValue(E e, @NotNull KProperty<?> property) {
        return this.getter.invoke(e);
    }
}
