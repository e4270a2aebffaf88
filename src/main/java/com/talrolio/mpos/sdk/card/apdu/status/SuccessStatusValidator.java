/*
 * Accepts a card response byte array only when StatusWord.SUCCESS matches it, as a Validator over
 * raw bytes.
 */
package com.talrolio.mpos.sdk.card.apdu.status;

import com.talrolio.mpos.sdk.card.apdu.emv.StatusWord;
import com.talrolio.mpos.sdk.core.emv.Validator;

public final class SuccessStatusValidator implements Validator<byte[]> {
    @Override
    public boolean isValid(byte[] bytes) {
        return StatusWord.SUCCESS.matches(bytes);
    }
}
