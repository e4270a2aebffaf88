package com.talrolio.mpos.sdk.card.apdu.select.ppse

import com.talrolio.mpos.sdk.card.apdu.emv.FciTemplate
import com.talrolio.mpos.sdk.card.apdu.emv.ProprietaryTemplateDataPpse
import com.talrolio.mpos.sdk.card.apdu.response.ApduResponse
import com.talrolio.mpos.sdk.cardreader.entrypoint.model.Candidate

/**
 * The answer to a SELECT: for the PPSE its FCI template, whose issuer discretionary data lists the
 * card's directory entries; the candidates the application gave in place of the card's directory,
 * when it did; and the card's answer itself.
 */
class SelectResponse @JvmOverloads internal constructor(
    @JvmField val fciTemplate: FciTemplate<ProprietaryTemplateDataPpse>?,
    @JvmField internal val candidates: List<Candidate>? = null,
    val card: ApduResponse? = null
) {
    val isSuccessful: Boolean
        get() = card?.isSuccessful ?: false
}
