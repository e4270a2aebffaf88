package com.talrolio.mpos.sdk.card.apdu.command

import com.talrolio.mpos.sdk.card.apdu.response.ApduResponse

/**
 * A command sent to the card and, once it has answered, its response.
 */
class ApduCommand(val bytes: ByteArray) {
    var response: ApduResponse? = null
}
