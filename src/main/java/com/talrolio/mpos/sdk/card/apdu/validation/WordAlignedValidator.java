/*
 * Passes a Tlv whose length is a positive multiple of four: 8 passes, while 0, 6 and any negative
 * length fail.
 */
package com.talrolio.mpos.sdk.card.apdu.validation;

import com.talrolio.mpos.sdk.core.emv.Validator;
import com.talrolio.mpos.sdk.core.emv.tlv.Tlv;

import org.jetbrains.annotations.NotNull;

public final class WordAlignedValidator implements Validator<Tlv> {

    private final int alignment = 4;

    @Override
    public boolean isValid(@NotNull Tlv tlv) {
        int length = tlv.getLength();
        return length > 0 && length % this.alignment == 0;
    }
}
