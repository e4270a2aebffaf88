/*
 * Filters kernel candidates on AID. A candidate is passed on via proceed when the hex of its
 * card's ADF name equals the configured AID, or starts with it while extended selection is
 * enabled; any other candidate goes to next.
 */
package com.talrolio.mpos.sdk.cardreader.entrypoint.filter

import com.talrolio.mpos.sdk.chain.Dispatcher
import com.talrolio.mpos.sdk.chain.FlowEvent
import com.talrolio.mpos.sdk.cardreader.entrypoint.kernel.KernelCandidate

class AidMatchFilter : Dispatcher<Any?> {
    override fun dispatch(event: FlowEvent<Any?>, data: Any?) {
        val candidate = data as KernelCandidate
        val fci = candidate.fciHex
        val configAid = candidate.combinationConfiguration.applicationIdentifier
        val noEsMatch = fci == configAid
        val esMatch = fci.startsWith(configAid)
        val isAidSupported = candidate.isExtendedSelectionSupported()
        if (noEsMatch || (esMatch && isAidSupported)) event.proceed(candidate) else event.next()
    }
}
