/*
 * Combines an optional Tlv check with a required one and accepts a Tlv only when both pass. The
 * public constructor always makes the required check a ContentPresentValidator, so the content
 * must be present.
 */
package com.talrolio.mpos.sdk.card.apdu.validation;

import com.talrolio.mpos.sdk.core.emv.Validator;
import com.talrolio.mpos.sdk.core.emv.tlv.Tlv;

import kotlin.Pair;
import kotlin.TuplesKt;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class CompositeTlvValidator implements Validator<Tlv> {
    public CompositeTlvValidator(Validator optionalValidator, String tagName) {
        this(optionalValidator, new ContentPresentValidator(), tagName);
    }

    private final Validator<Tlv> optionalValidator;
    private final Validator<Tlv> validator;
    private final String tagName;

    private CompositeTlvValidator(@Nullable Validator<Tlv> optionalValidator, @NotNull Validator<Tlv> validator, @NotNull String tagName) {
        this.optionalValidator = optionalValidator;
        this.validator = validator;
        this.tagName = tagName;
    }

    @Override
    public boolean isValid(@NotNull Tlv tlv) {
        // A missing optional validator counts as passed
        Pair<Boolean, Boolean> optional = TuplesKt.to(optionalValidator != null ? optionalValidator.isValid(tlv) : true, optionalValidator == null);
        // The required check runs even when the optional one has already failed, so every call
        // evaluates both validators before combining them.
        boolean result = validator.isValid(tlv);
        tlv.getTag();
        optional.getFirst();
        optional.getSecond();
        // Example: optional false and required true gives false; with no optional validator, a Tlv
        // whose content is non-null gives true.
        return optional.getFirst() && result;
    }
}
