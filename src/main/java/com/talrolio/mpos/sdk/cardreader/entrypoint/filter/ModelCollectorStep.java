/*
 * Turns a candidate that passed every earlier filter into a Candidate model, combining its FCI
 * string, AID, resolved kernel ID and card priority with the combination configuration's feature
 * flags, and appends it to the shared entries list.
 */
package com.talrolio.mpos.sdk.cardreader.entrypoint.filter;

import com.talrolio.mpos.sdk.cardreader.entrypoint.model.Candidate;
import com.talrolio.mpos.sdk.cardreader.entrypoint.kernel.KernelCandidate;
import com.talrolio.mpos.sdk.chain.Dispatcher;
import com.talrolio.mpos.sdk.chain.FlowEvent;

import kotlin.collections.CollectionsKt;

import java.util.List;

public final class ModelCollectorStep implements Dispatcher {
    @Override // com.talrolio.mpos.sdk.chain.Dispatcher
    public final void dispatch(FlowEvent flowEvent, Object obj) {
        KernelCandidate kernelCandidate = (KernelCandidate) obj;
        byte[] extendedSelection = kernelCandidate.kernelCard.extendedSelection.getContent();
        List dataContainerReadList = kernelCandidate.combinationConfiguration.getDataContainerReadList();
        // Extended selection is set only when the card supplies non-empty data and the candidate
        // reports support. A null data-container read list is replaced with CollectionsKt.emptyList().
        Candidate candidate = new Candidate(kernelCandidate.getFciHex(), kernelCandidate.combinationConfiguration.getApplicationIdentifier(), kernelCandidate.getKernelId(), kernelCandidate.kernelCard.cardApplication.applicationPriority, (extendedSelection != null ? !(extendedSelection.length == 0) : false) && kernelCandidate.isExtendedSelectionSupported(), kernelCandidate.kernelCard.extendedSelection, kernelCandidate.combinationConfiguration.getDeferredAuthorizationSupported(), kernelCandidate.combinationConfiguration.getDataStorageSupported(), kernelCandidate.combinationConfiguration.getExtendedLoggingSupported(), kernelCandidate.combinationConfiguration.getTearingRecoverySupported(), dataContainerReadList == null ? CollectionsKt.emptyList() : dataContainerReadList);
        // entries is the list shared by every KernelCandidate built in one buildModels call, so
        // each accepted pair of configuration and directory entry adds one model.
        kernelCandidate.entries.add(candidate);
        // Last step of the chain: it ends with next() after collecting rather than passing the
        // candidate further.
        flowEvent.next();
    }
}
