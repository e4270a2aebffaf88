/*
 * Carries an APDU command together with a processing result as one step payload, and prints itself
 * as JSON. MandatoryCheckTagValidator reads its command.
 */
package com.talrolio.mpos.sdk.cardreader.kernel.flow.transaction.steps.command.data

import com.talrolio.mpos.sdk.card.apdu.command.ApduCommand
import com.talrolio.mpos.sdk.core.extensions.toJSONString
import com.talrolio.mpos.sdk.transaction.processing.ProcessingResult

internal data class CommandProcessingPair( val command: ApduCommand,
                                           val processingResult: ProcessingResult) {
    override fun toString() = toJSONString(this)

}
