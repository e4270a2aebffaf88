/*
 * Checks one tag in a command's response by starting a nested flow. The outer step's data is cast
 * to CommandProcessingPair, and its command becomes the input of a one-step chain that runs
 * MandatoryCheckTagValidationStep with the same tag and condition. The andThen callback then calls
 * retry on the outer step.
 */
package com.talrolio.mpos.sdk.cardreader.kernel.flow.transaction.steps.command.validation.mandatory

import com.talrolio.mpos.sdk.flow.factory.FlowFactory
import com.talrolio.mpos.sdk.cardreader.kernel.flow.transaction.steps.command.validation.mandatory.step.MandatoryCheckTagValidationStep
import com.talrolio.mpos.sdk.cardreader.kernel.flow.transaction.steps.command.data.CommandProcessingPair
import com.talrolio.mpos.sdk.core.emv.tlv.Tag
import com.talrolio.mpos.sdk.transaction.flow.FlowStep
import com.talrolio.mpos.sdk.transaction.flow.StepChainBuilder
import com.talrolio.mpos.sdk.transaction.flow.StepInput
import com.talrolio.mpos.sdk.transaction.flow.TransactionStep

internal class MandatoryCheckTagValidator(
        private val tag: Tag,
        private val condition: IntRange? = null
) : FlowStep {

    override fun execute(step: TransactionStep<*>) {

        // The cast requires the outer step to carry a CommandProcessingPair, and any other payload
        // throws ClassCastException before the sub-flow starts. Only the command is passed on, not
        // the processing result.
        step.startFlow(
                StepInput((step.data as CommandProcessingPair).command ),
                FlowFactory.create(
                        StepChainBuilder()
                                .add(MandatoryCheckTagValidationStep(tag, condition)),
                        andThen = {
                            step.retry()
                        }
                ))
    }

}
