/*
 * Hands KernelStep the cryptogram information data, with the range 1..1, from the filtered
 * response TLVs. invoke moves the step on with retry. onError aborts the step as END_APPLICATION.
 */
package com.talrolio.mpos.sdk.cardreader.kernel.flow.processing.response.cryptogram.check

import com.talrolio.mpos.sdk.cardreader.kernel.KernelStep
import com.talrolio.mpos.sdk.cardreader.kernel.flow.transaction.steps.records.validation.data.ProcessingTlvLookup
import com.talrolio.mpos.sdk.core.emv.tlv.Tag
import com.talrolio.mpos.sdk.core.emv.tlv.Tlv
import com.talrolio.mpos.sdk.transaction.flow.ErrorType
import com.talrolio.mpos.sdk.transaction.flow.TransactionOutcomeHelper
import com.talrolio.mpos.sdk.transaction.flow.TransactionStep

/**
 * Requires the cryptogram information data (one byte) among the filtered response TLVs; ends the
 * application without it.
 */
internal class InitialCheckStep : KernelStep<ProcessingTlvLookup>(1..1) {
    override fun getName() = "InitialCheckStep"

    /**
     * The lookup goes through the filtered response data, not through the card data the kernel
     * already holds in step.processing.
     */
    override fun getTlv(step: TransactionStep<ProcessingTlvLookup>): Tlv =
        step.data.findTlv(Tag.CRYPTOGRAM_INFORMATION_DATA.tag)

    override fun invoke(tlv: Tlv?, step: TransactionStep<ProcessingTlvLookup>) {
        step.retry()
    }

    override fun onError(tlv: Tlv, step: TransactionStep<ProcessingTlvLookup>) {
        // Passes END_APPLICATION explicitly, where the AFL record reading calls abort with only
        // the step.
        TransactionOutcomeHelper.abort(step, ErrorType.END_APPLICATION)
    }
}
