/*
 * Makes the same decision as the label check, but on the DF name: it retries when the TLV has the
 * dedicated-file-name tag and content.
 */
package com.talrolio.mpos.sdk.cardreader.kernel.flow.labelcheck

import com.talrolio.mpos.sdk.cardreader.kernel.flow.kerneldata.KernelData
import com.talrolio.mpos.sdk.core.emv.tlv.Tag
import com.talrolio.mpos.sdk.transaction.flow.FlowStep
import com.talrolio.mpos.sdk.transaction.flow.TransactionStep

class DedicatedFileNameCondition : FlowStep {

    override fun execute(step: TransactionStep<*>) {
        val kernelData = step.data as KernelData
        val dfName = kernelData.dfName
        // A different tag or null content counts as absent and finishes the step.
        if (dfName != null && dfName.tag == Tag.DEDICATED_FILE_DF_NAME.tag && dfName.content != null) {
            step.retry()
        } else {
            step.finish()
        }
    }
}
