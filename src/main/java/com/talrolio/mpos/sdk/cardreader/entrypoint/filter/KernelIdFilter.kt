/*
 * Filters kernel candidates on kernel id: a match with the configuration's kernel id goes on via
 * proceed, anything else goes to next.
 */
package com.talrolio.mpos.sdk.cardreader.entrypoint.filter

import com.talrolio.mpos.sdk.chain.Dispatcher
import com.talrolio.mpos.sdk.chain.FlowEvent
import com.talrolio.mpos.sdk.cardreader.entrypoint.kernel.KernelCandidate

class KernelIdFilter : Dispatcher<Any?> {
    override fun dispatch(event: FlowEvent<Any?>, data: Any?) {
        // kernelId is lateinit, so it must be set on the candidate before this filter runs, or
        // reading it throws.
        val candidate = data as KernelCandidate
        // Kernel id "00" is accepted for any configured kernel
        if (candidate.kernelId == "00"
                || candidate.combinationConfiguration.kernelId == candidate.kernelId
        ) {
            event.proceed(candidate)
        } else {
            event.next()
        }
    }
}
