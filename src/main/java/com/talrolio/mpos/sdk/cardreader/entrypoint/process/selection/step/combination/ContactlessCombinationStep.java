/*
 * Builds the list of contactless candidates after PPSE selection. It takes the directory entries
 * from the PPSE FCI, sorts them by application priority, keeps only configurations whose
 * processing result allows contactless, and runs each pair of configuration and entry through a
 * filter chain that appends a model for each accepted pair. An empty directory or an empty result
 * aborts with NO_CANDIDATES; otherwise the CandidateList is stored on the processing state and the
 * step is retried.
 */
package com.talrolio.mpos.sdk.cardreader.entrypoint.process.selection.step.combination;

import com.talrolio.mpos.sdk.card.apdu.emv.DirectoryEntry;
import com.talrolio.mpos.sdk.card.apdu.emv.FciIssuerDataPpse;
import com.talrolio.mpos.sdk.card.apdu.emv.FciTemplate;
import com.talrolio.mpos.sdk.card.apdu.emv.ProprietaryTemplateDataPpse;
import com.talrolio.mpos.sdk.cardreader.config.CombinationConfiguration;
import com.talrolio.mpos.sdk.cardreader.entrypoint.model.Candidate;
import com.talrolio.mpos.sdk.cardreader.entrypoint.model.CandidateList;
import com.talrolio.mpos.sdk.cardreader.entrypoint.ppse.PpseSelectionState;
import com.talrolio.mpos.sdk.cardreader.entrypoint.filter.AidLengthCheckStep;
import com.talrolio.mpos.sdk.cardreader.entrypoint.filter.AidMatchFilter;
import com.talrolio.mpos.sdk.cardreader.entrypoint.filter.KernelIdFilter;
import com.talrolio.mpos.sdk.cardreader.entrypoint.filter.KernelIdResolverStep;
import com.talrolio.mpos.sdk.cardreader.entrypoint.filter.ModelCollectorStep;
import com.talrolio.mpos.sdk.cardreader.entrypoint.kernel.KernelCandidate;
import com.talrolio.mpos.sdk.chain.ChainBuilder;
import com.talrolio.mpos.sdk.chain.FlowEvent;
import com.talrolio.mpos.sdk.transaction.flow.ErrorType;
import com.talrolio.mpos.sdk.transaction.flow.FlowStep;
import com.talrolio.mpos.sdk.transaction.flow.TransactionOutcomeHelper;
import com.talrolio.mpos.sdk.transaction.flow.TransactionStep;
import com.talrolio.mpos.sdk.transaction.processing.ProcessingResult;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.comparisons.ComparisonsKt;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public final class ContactlessCombinationStep implements FlowStep {
    /** Orders directory entries by the first byte of their priority value; entries without one count as 0x0F. */
    public static final class PriorityComparator<T> implements Comparator<T> {
        @Override // java.util.Comparator
        public final int compare(T t, T t2) {
            byte[] content = ((DirectoryEntry) t).cardApplication.applicationPriority.getContent();
            Byte b = content != null ? content[0] : (byte) 15;
            byte[] content2 = ((DirectoryEntry) t2).cardApplication.applicationPriority.getContent();
            return ComparisonsKt.compareValues(b, content2 != null ? content2[0] : (byte) 15);
        }
    }

    /**
     * Loops over configurations outermost, so results are grouped by configuration and, within
     * one, follow the priority order of the entries. A null entries list yields an empty result. A
     * new chain is built for each pair, and every KernelCandidate shares arrayList, which
     * ModelCollectorStep adds to.
     */
    private static List<Candidate> buildModels(List<DirectoryEntry> list, List<CombinationConfiguration> list2) {
        ArrayList arrayList = new ArrayList();
        for (CombinationConfiguration combinationConfiguration : list2) {
            if (list != null) {
                for (DirectoryEntry directoryEntry : list) {
                    // Filters run in order: FCI length, AID match, kernel ID resolution, kernel ID
                    // filter, then collection.
                    new ChainBuilder().add(new AidLengthCheckStep()).add(new AidMatchFilter()).add(new KernelIdResolverStep()).add(new KernelIdFilter()).add(new ModelCollectorStep()).build().dispatch(new KernelCandidate(arrayList, combinationConfiguration, directoryEntry));
                }
            }
        }
        return arrayList;
    }

    @Override
    public final void dispatch(FlowEvent flowEvent, Object obj) {
        execute((TransactionStep) obj);
    }

    @Override // com.talrolio.mpos.sdk.transaction.flow.FlowStep
    public final void execute(@NotNull TransactionStep transactionStep) {
        List g;
        ProprietaryTemplateDataPpse proprietaryTemplate;
        FciIssuerDataPpse issuerData;
        List<DirectoryEntry> directoryEntries;
        PpseSelectionState ppseSelectionState = (PpseSelectionState) transactionStep.getData();
        if (ppseSelectionState.getSelectPpseResponse().candidates != null) {
            TransactionOutcomeHelper.abort(transactionStep, ErrorType.NO_CANDIDATES);
            return;
        }
        FciTemplate fciTemplate = ppseSelectionState.getSelectPpseResponse().fciTemplate;
        // Any missing level of the FCI, from the template down to the directory entries, gives an
        // empty list, which is then aborted below.
        if (fciTemplate != null && (proprietaryTemplate = (ProprietaryTemplateDataPpse) fciTemplate.proprietaryTemplate) != null
                && (issuerData = proprietaryTemplate.getFciIssuerData()) != null
                && (directoryEntries = issuerData.getDirectoryEntries()) != null) {
            g = CollectionsKt.sortedWith(directoryEntries, new PriorityComparator());
        } else {
            g = CollectionsKt.emptyList();
        }
        List<DirectoryEntry> list = g;
        // Aborts when no directory entries exist; the ternary only tests for emptiness.
        if ((!list.isEmpty() ? list : null) == null) {
            TransactionOutcomeHelper.abort(transactionStep, ErrorType.NO_CANDIDATES);
            return;
        }
        // Pairs whose ProcessingResult sets the contactless-application-not-allowed flag are
        // dropped, and only the CombinationConfiguration of each remaining pair is kept.
        final Iterable<Pair> iterable = (Iterable) ppseSelectionState.getCandidates();
        ArrayList<Pair> arrayList = new ArrayList<>();
        for (Pair obj : iterable) {
            if (!((ProcessingResult) obj.getSecond()).getContactlessApplicationNotAllowedFlag()) {
                arrayList.add(obj);
            }
        }
        // collectionSizeOrDefault gives the source size here since arrayList is a collection; 10
        // is used only for iterables that are not collections.
        ArrayList arrayList2 = new ArrayList(CollectionsKt.collectionSizeOrDefault(arrayList, 10));
        for (Pair pair : arrayList) {
            arrayList2.add(pair.getFirst());
        }
        CandidateList candidateList = new CandidateList(buildModels(list, arrayList2));
        // Every directory entry can be rejected for every configuration, leaving no models; that
        // also aborts with NO_CANDIDATES.
        if (candidateList.candidates.isEmpty()) {
            TransactionOutcomeHelper.abort(transactionStep, ErrorType.NO_CANDIDATES);
            return;
        }
        // Stores the non-empty list on the processing state, then retries the transaction step.
        transactionStep.getProcessing().candidates = candidateList;
        transactionStep.retry();
    }
}
