/*
 * A kernel step over an APDU command that looks up one tag in the command's response and passes
 * the optional IntRange condition to KernelStep. onError ends the step with finish, and invoke
 * calls retry.
 */
package com.talrolio.mpos.sdk.cardreader.kernel.flow.transaction.steps.command.validation.mandatory.step

import com.talrolio.mpos.sdk.card.apdu.command.ApduCommand
import com.talrolio.mpos.sdk.cardreader.kernel.KernelStep
import com.talrolio.mpos.sdk.core.emv.tlv.Tag
import com.talrolio.mpos.sdk.core.emv.tlv.Tlv
import com.talrolio.mpos.sdk.transaction.flow.TransactionStep

internal class MandatoryCheckTagValidationStep(
        private val tag: Tag,
        condition: IntRange?
) :
        KernelStep<ApduCommand>(condition) {

    /**
     * Adds the tag code to the name, so instances built for different tags report distinct names.
     */
    override fun getName() = "MandatoryCheckTagValidationStep[${tag.tag}]"

    // Falls back to an empty TLV when the response lacks the tag
    override fun getTlv(step: TransactionStep<ApduCommand>): Tlv =
            step
                    .data
                    .response!!
                    .tlvs
                    .firstOrNull {
                       // Takes the first TLV whose tag equals tag.tag, and later duplicates are
                       // ignored. response must already be set, or the !! above throws
                       // NullPointerException.
                       it.tag== tag.tag
                    } ?: Tlv(tag.tag)



    override fun onError(tlv: Tlv, step: TransactionStep<ApduCommand>) {
        step.finish()
    }

    override fun invoke(tlv: Tlv?, step: TransactionStep<ApduCommand>) {
        step.retry()
    }
}
