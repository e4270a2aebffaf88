/*
 * Passes a Tlv when its declared length lies inside an IntRange given at construction; Kotlin
 * ranges include both ends, so 1..4 accepts lengths 1 through 4.
 */
package com.talrolio.mpos.sdk.card.apdu.validation;

import com.talrolio.mpos.sdk.core.emv.Validator;
import com.talrolio.mpos.sdk.core.emv.tlv.Tlv;

import kotlin.ranges.IntRange;
import org.jetbrains.annotations.NotNull;

public final class TlvLengthValidator implements Validator<Tlv> {
    @NotNull
    private final IntRange lengthRules;

    public TlvLengthValidator(@NotNull IntRange lengthRules) {
        this.lengthRules = lengthRules;
    }

    @Override
    public boolean isValid(@NotNull Tlv tlv) {
        return this.lengthRules.contains(tlv.getLength());
    }
}
