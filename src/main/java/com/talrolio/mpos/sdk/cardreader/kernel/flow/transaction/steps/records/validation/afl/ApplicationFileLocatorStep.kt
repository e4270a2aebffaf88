/*
 * Reads the Application File Locator TLV from the lookup data. invoke then runs a nested chain of
 * four TvrFlowValidationTagSetup steps over the same ProcessingTlvLookup. The steps cover Track 2
 * equivalent data, PAN sequence number, application effective date and card application version
 * number, and each gets its own IntRange. When the chain's andThen callback runs, the outer step
 * is finished.
 */
package com.talrolio.mpos.sdk.cardreader.kernel.flow.transaction.steps.records.validation.afl

import com.talrolio.mpos.sdk.flow.factory.FlowFactory
import com.talrolio.mpos.sdk.cardreader.kernel.KernelStep
import com.talrolio.mpos.sdk.cardreader.kernel.flow.transaction.steps.records.validation.data.ProcessingTlvLookup
import com.talrolio.mpos.sdk.cardreader.kernel.flow.tvr.TvrFlowValidationTagSetup
import com.talrolio.mpos.sdk.core.emv.tlv.Tag
import com.talrolio.mpos.sdk.core.emv.tlv.Tlv
import com.talrolio.mpos.sdk.transaction.flow.StepChainBuilder
import com.talrolio.mpos.sdk.transaction.flow.StepInput
import com.talrolio.mpos.sdk.transaction.flow.TransactionStep

internal class ApplicationFileLocatorStep : KernelStep<ProcessingTlvLookup>() {
    /**
     * These ranges are handed unchanged to TvrFlowValidationTagSetup, which decides what the
     * bounds mean. Track 2 gets 0..19, which spans twenty values, while the other three each get a
     * single-value range of 1, 3 or 2.
     */
    private val track2Range = 0..19
    private val panSequenceRange = 1..1
    private val effectiveDateRange = 3..3
    private val versionRange = 2..2

    override fun getName() = "ApplicationFileLocatorStep"


    /**
     * findTlv never returns null, because a missing AFL gives an empty Tlv carrying the AFL tag
     * instead.
     */
    override fun getTlv(step: TransactionStep<ProcessingTlvLookup>): Tlv =
            step
                    .data
                    .findTlv(Tag.APPLICATION_FILE_LOCATOR_AFL.tag)



    /**
     * The tlv argument is unused here. The same lookup object becomes the sub-flow input, so the
     * four setup steps share its TLV list and processing data, and they are added in the order
     * Track 2, PAN sequence, effective date, version.
     */
    override fun invoke(tlv: Tlv?, step: TransactionStep<ProcessingTlvLookup>) =
            step.startFlow(
                    StepInput(step.data),
                    FlowFactory.create(
                            StepChainBuilder()
                                    .add(TvrFlowValidationTagSetup(
                                            Tag.TRACK_2_EQUIVALENT_DATA, track2Range))
                                    .add(TvrFlowValidationTagSetup(
                                            Tag.APPLICATION_PRIMARY_ACCOUNT_NUMBER_PAN_SEQUENCE_NUMBER, panSequenceRange))
                                    .add(TvrFlowValidationTagSetup(
                                            Tag.APPLICATION_EFFECTIVE_DATE, effectiveDateRange))
                                    .add(TvrFlowValidationTagSetup(
                                            Tag.APPLICATION_VERSION_NUMBER_CARD, versionRange)),
                            andThen = {
                                step.finish()
                            }
                    ))

}
