package com.talrolio.mpos.sdk.cardreader.kernel.flow.afl.check;

import com.talrolio.mpos.sdk.cardreader.kernel.flow.filelocator.ReadRecordData;
import com.talrolio.mpos.sdk.core.emv.tlv.Tlv;
import com.talrolio.mpos.sdk.event.FlowEvent;
import com.talrolio.mpos.sdk.transaction.flow.ErrorType;
import com.talrolio.mpos.sdk.transaction.flow.FlowStep;
import com.talrolio.mpos.sdk.transaction.flow.TransactionOutcomeHelper;
import com.talrolio.mpos.sdk.transaction.flow.TransactionStep;

import app.collections.l_2;
import app.collections.s_2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public final class DuplicateTagCheck implements FlowStep {
    @Override
    public final void execute(@NotNull TransactionStep step) {
        ReadRecordData safeData = (ReadRecordData) step.getData();
        // GPO tags are checked together with all processing tags, so a tag that appears in both
        // counts as a duplicate.
        Iterable tags = (Iterable) s_2.K((Collection) safeData.gpoTlvs,
                (Iterable) step.getProcessing().getTlvs());
        ArrayList tagNames = new ArrayList<>(l_2.p(tags, 10));
        for (Tlv tlv : (Iterable<Tlv>) tags) {
            tagNames.add(tlv.getTag());
        }

        // LinkedHashSet.add returns false on a repeat; duplicates gets one entry per extra
        // occurrence, e.g. A, B, A, A gives A, A.
        Set seenTags = new LinkedHashSet<>();
        List duplicates = new ArrayList<>();
        for (String tag : (ArrayList<String>) tagNames) {
            if (!seenTags.add(tag)) {
                duplicates.add(tag);
            }
        }

        // every tag is unique only when nothing was dropped by the set
        if (tagNames.size() == seenTags.size()) {
            step.retry();
            return;
        }
        // A single repeat of any tag is enough to report DUPLICATE_TAG.
        TransactionOutcomeHelper.Companion.reportError(step, ErrorType.DUPLICATE_TAG, null, false, 6);
    }

    @Override
    public final void onEvent(FlowEvent event, Object value) {
        execute((TransactionStep) value);
    }
}
