/*
 * Passes a Tlv only when its content is non-null, so empty but non-null content still passes.
 */
package com.talrolio.mpos.sdk.card.apdu.validation;

import com.talrolio.mpos.sdk.core.emv.Validator;
import com.talrolio.mpos.sdk.core.emv.tlv.Tlv;

import org.jetbrains.annotations.NotNull;

public final class ContentPresentValidator implements Validator<Tlv> {
    @Override
    public boolean isValid(@NotNull Tlv tlv) {
        return tlv.getContent() != null;
    }
}
