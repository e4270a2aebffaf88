/*
 * Rejects the sub-flow when a tag appears more than once across the GPO TLVs and the TLVs held by
 * processing data. It gathers the tag strings from both and counts how many are distinct. It calls
 * retry on the step when all of them are distinct, and aborts with DUPLICATE_TAG otherwise.
 */
package com.talrolio.mpos.sdk.cardreader.kernel.flow.afl.check;

import com.talrolio.mpos.sdk.cardreader.kernel.flow.filelocator.ReadRecordData;
import com.talrolio.mpos.sdk.core.emv.tlv.Tlv;
import com.talrolio.mpos.sdk.chain.FlowEvent;
import com.talrolio.mpos.sdk.transaction.flow.ErrorType;
import com.talrolio.mpos.sdk.transaction.flow.FlowStep;
import com.talrolio.mpos.sdk.transaction.flow.TransactionOutcomeHelper;
import com.talrolio.mpos.sdk.transaction.flow.TransactionStep;

import kotlin.collections.CollectionsKt;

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
        // GPO tags come first and processing tags after, so a tag present in both lists counts as
        // a duplicate.
        Iterable tags = (Iterable) CollectionsKt.plus((Collection) safeData.gpoTlvs,
                (Iterable) step.getProcessing().getTlvs());
        ArrayList tagNames = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(tags, 10));
        for (Tlv tlv : (Iterable<Tlv>) tags) {
            tagNames.add(tlv.getTag());
        }

        Set seenTags = new LinkedHashSet<>();
        List duplicates = new ArrayList<>();
        for (String tag : (ArrayList<String>) tagNames) {
            // LinkedHashSet.add returns false for a repeat. With tags 82, 94, 82 the set ends with
            // two entries against three names, so the step aborts.
            if (!seenTags.add(tag)) {
                duplicates.add(tag);
            }
        }

        // every tag is unique only when nothing was dropped by the set
        if (tagNames.size() == seenTags.size()) {
            step.retry();
            return;
        }
        TransactionOutcomeHelper.abort(step, ErrorType.DUPLICATE_TAG);
    }

    @Override
    public final void dispatch(FlowEvent event, Object value) {
        execute((TransactionStep) value);
    }
}
