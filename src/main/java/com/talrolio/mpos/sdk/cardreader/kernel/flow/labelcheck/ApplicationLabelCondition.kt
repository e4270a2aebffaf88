/*
 * Flow step that asks for a retry while the kernel data carries a usable application label, and
 * finishes the step otherwise.
 */
package com.talrolio.mpos.sdk.cardreader.kernel.flow.labelcheck

import com.talrolio.mpos.sdk.cardreader.kernel.flow.kerneldata.KernelData
import com.talrolio.mpos.sdk.core.emv.tlv.Tag
import com.talrolio.mpos.sdk.transaction.flow.FlowStep
import com.talrolio.mpos.sdk.transaction.flow.TransactionStep

class ApplicationLabelCondition : FlowStep {

    override fun execute(step: TransactionStep<*>) {
        // The cast throws ClassCastException if the step carries anything other than KernelData.
        val kernelData = step.data as KernelData
        val applicationLabel = kernelData.applicationLabel
        if (applicationLabel != null && applicationLabel.tag == Tag.APPLICATION_LABEL.tag && applicationLabel.content != null) {
            step.retry()
        } else {
            step.finish()
        }
    }
}
