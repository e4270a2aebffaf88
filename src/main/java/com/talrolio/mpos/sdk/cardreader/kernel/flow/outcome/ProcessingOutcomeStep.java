/*
 * Builds the data for the cryptogram-check sub-flow. It takes the TLVs from the response to the
 * processed command and keeps only those whose tag is one of nine fixed tags. It then wraps them,
 * together with the processing data, in a ProcessingTlvLookup. A missing command, response or TLV
 * list gives an empty lookup rather than an exception.
 */
package com.talrolio.mpos.sdk.cardreader.kernel.flow.outcome;

import com.talrolio.mpos.sdk.card.apdu.command.ApduCommand;
import com.talrolio.mpos.sdk.card.apdu.response.ApduResponse;
import com.talrolio.mpos.sdk.cardreader.kernel.flow.transaction.steps.records.validation.data.ProcessingTlvLookup;
import com.talrolio.mpos.sdk.core.emv.tlv.Tag;
import com.talrolio.mpos.sdk.core.emv.tlv.Tlv;
import com.talrolio.mpos.sdk.transaction.flow.RequestFactory;
import com.talrolio.mpos.sdk.transaction.flow.TransactionStep;
import com.talrolio.mpos.sdk.transaction.processing.ProcessingData;

import kotlin.collections.CollectionsKt;

import java.util.ArrayList;
import java.util.List;

public final class ProcessingOutcomeStep implements RequestFactory {
    /**
     * The kept tags are the cryptogram information data, application cryptogram, AFL, SDAD,
     * offline balance, track 2, PAN sequence number, effective date and card application version.
     * Their order here has no effect on the result.
     */
    private final List<String> tagsOfInterest = CollectionsKt.listOf(new String[]{Tag.CRYPTOGRAM_INFORMATION_DATA.getTag(),
            Tag.APPLICATION_CRYPTOGRAM.getTag(), Tag.APPLICATION_FILE_LOCATOR_AFL.getTag(),
            Tag.SIGNED_DYNAMIC_APPLICATION_DATA.getTag(), Tag.OFFLINE_BALANCE_FOR_D_PAS.getTag(),
            Tag.TRACK_2_EQUIVALENT_DATA.getTag(), Tag.APPLICATION_PRIMARY_ACCOUNT_NUMBER_PAN_SEQUENCE_NUMBER.getTag(),
            Tag.APPLICATION_EFFECTIVE_DATE.getTag(), Tag.APPLICATION_VERSION_NUMBER_CARD.getTag()});

    /**
     * Keeps the input order and keeps duplicates: two TLVs with the same wanted tag both stay. The
     * contains() call compares tag strings by equality, so each TLV costs at most nine
     * comparisons.
     */
    private static List<Tlv> filterTlvsByTags(List<Tlv> tlvs, List<String> tags) {
        List<Tlv> filtered = new ArrayList<>();
        for (Tlv tlv : tlvs) {
            if (tags.contains(tlv.getTag())) {
                filtered.add(tlv);
            }
        }
        return filtered;
    }

    @Override
    public final Object create(TransactionStep step) {
        ApduCommand command = step.getProcessing().processedCommand;
        ApduResponse response;
        List<Tlv> tlvs;
        // Falls back to an empty list when no response TLVs are available
        if (command == null || (response = command.getResponse()) == null || (tlvs = response.getTlvs()) == null) {
            tlvs = CollectionsKt.emptyList();
        }
        List<Tlv> filteredTlv = filterTlvsByTags(tlvs, tagsOfInterest);
        // This is the same processing object whose command was read above, so the lookup and its
        // TLVs stay consistent.
        ProcessingData data = step.getProcessing();
        return new ProcessingTlvLookup(data, filteredTlv);
    }
}
