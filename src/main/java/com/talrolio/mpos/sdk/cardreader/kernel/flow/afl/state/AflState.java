/*
 * State type for the AFL stage, built with or without an error string for BaseState.
 */
package com.talrolio.mpos.sdk.cardreader.kernel.flow.afl.state;

import com.talrolio.mpos.sdk.state.BaseState;

import org.jetbrains.annotations.Nullable;

public final class AflState extends BaseState {

    public AflState(@Nullable String error) {
        super(error);
    }

    public AflState() {
    }
}
