package com.talrolio.mpos.sdk.core.data;

import app.reflect.h_2;

import org.jetbrains.annotations.NotNull;

import functional2.l_2;

public final class ExtentionProp<E, K> {
    private final l_2<E, K> getter;

    public ExtentionProp(@NotNull l_2<? super E, ? extends K> getter) {
        this.getter = (l_2<E, K>) getter;
    }

    /**
     * The property argument is ignored. The getter runs again on every read.
     */
    public final K getValue(E e, @NotNull h_2<?> property) {
        return this.getter.invoke(e);
    }
}
