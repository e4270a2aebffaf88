package com.talrolio.mpos.sdk.card.apdu.select.ppse

import com.talrolio.mpos.sdk.card.apdu.emv.FciTemplate
import com.talrolio.mpos.sdk.card.apdu.emv.ProprietaryTemplateDataPpse
import com.talrolio.mpos.sdk.cardreader.entrypoint.model.Candidate

/**
 * The answer to SELECT PPSE: its FCI template, whose issuer discretionary data lists the card's
 * directory entries; and the candidates the application gave in its place, when it did.
 */
class SelectResponse @JvmOverloads internal constructor(
    @JvmField val fciTemplate: FciTemplate<ProprietaryTemplateDataPpse>?,
    @JvmField internal val candidates: List<Candidate>? = null
)
