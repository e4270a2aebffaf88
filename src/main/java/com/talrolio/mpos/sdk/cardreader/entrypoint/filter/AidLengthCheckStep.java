/*
 * Rejects kernel candidates whose FCI hex string is too short, passing longer ones on to the next
 * chain step with proceed.
 */
package com.talrolio.mpos.sdk.cardreader.entrypoint.filter;

import com.talrolio.mpos.sdk.cardreader.entrypoint.kernel.KernelCandidate;
import com.talrolio.mpos.sdk.chain.Dispatcher;
import com.talrolio.mpos.sdk.chain.FlowEvent;

public final class AidLengthCheckStep implements Dispatcher {
    private final int minLength = 5;

    @Override // com.talrolio.mpos.sdk.chain.Dispatcher
    public final void dispatch(FlowEvent flowEvent, Object obj) {
        KernelCandidate kernelCandidate = (KernelCandidate) obj;
        // Counts characters of the hex string, not bytes: with minLength 5, "A00000" passes while
        // "A000" ends here.
        if (kernelCandidate.getFciHex().length() < this.minLength) {
            kernelCandidate.combinationConfiguration.getApplicationIdentifier();
            flowEvent.next();
            return;
        }
        flowEvent.proceed(kernelCandidate);
    }
}
