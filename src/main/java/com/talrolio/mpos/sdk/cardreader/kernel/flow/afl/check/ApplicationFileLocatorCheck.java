/*
 * Turns the AFL value into a list of read-record parameters, stores it on the step's
 * ReadRecordData, and then ends the step with a card-read-success UI request. getTlv supplies the
 * element to parse and falls back to a Tlv built from the AFL tag alone when the data holds none.
 * parse cuts the content into fixed-size entries using the layout in data.parser, then hands on to
 * the base parse. invoke prepares the step, shows the request and finishes, in that order.
 */
package com.talrolio.mpos.sdk.cardreader.kernel.flow.afl.check;

import com.talrolio.mpos.sdk.cardreader.kernel.KernelStep;
import com.talrolio.mpos.sdk.cardreader.kernel.flow.filelocator.ReadRecordParameter;
import com.talrolio.mpos.sdk.cardreader.kernel.flow.filelocator.ReadRecordData;
import com.talrolio.mpos.sdk.core.emv.tlv.Tag;
import com.talrolio.mpos.sdk.core.emv.tlv.Tlv;
import com.talrolio.mpos.sdk.core.extensions.HexExtensionsKt;
import com.talrolio.mpos.sdk.transaction.flow.TransactionStep;
import com.talrolio.mpos.sdk.transaction.outcome.UiRequest;

import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.ranges.IntProgression;
import kotlin.ranges.RangesKt;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ApplicationFileLocatorCheck extends KernelStep<ReadRecordData> {

    @Override
    public final void parse(@NotNull Tlv tlv, @NotNull TransactionStep<ReadRecordData> step) {
        ReadRecordData data = step.getData();
        RecordParser parser = data.parser;
        byte[] path = tlv.getContent();
        List list;

        if (path != null) {
            // recordSize must be positive: zero makes this division throw, and the stepped range
            // below also rejects a non-positive step.
            ArrayList destination = new ArrayList<>(path.length / parser.recordSize);
            list = destination;
            // walks the content one entry of recordSize bytes at a time
            IntProgression progression = RangesKt.step(ArraysKt.getIndices(path), parser.recordSize);
            int index = progression.getFirst();
            int last = progression.getLast();
            int stepSize = progression.getStep();
            // Empty content gives an empty range whose last index lies below its first, so the
            // loop is skipped and the list stays empty.
            if (stepSize >= 0 ? index <= last : index >= last) {
                // lastOffset is the furthest byte an entry reads. With recordSize 4, a largest
                // offset of 3 and 10 content bytes, the loop visits indices 0, 4 and 8; at index
                // 8, 8 + 3 >= 10 stops it after two entries.
                int lastOffset = Math.max(parser.firstOffset, Math.max(parser.secondOffset, parser.thirdOffset));
                while (true) {
                    // an incomplete trailing entry is not read
                    if (index + lastOffset >= path.length) {
                        break;
                    }
                    int shiftedValue = HexExtensionsKt.toUnsignedInt(path[index]) >> parser.sfiShift;
                    // & binds before |, so the first byte of the entry is masked first and the
                    // flag bits are then set on the result; shiftedValue above is taken from the
                    // same byte.
                    int maskedValue = HexExtensionsKt.toUnsignedInt(path[index]) & parser.sfiMask | parser.sfiFlag;
                    int firstValue = HexExtensionsKt.toUnsignedInt(path[parser.firstOffset + index]);
                    int secondValue = HexExtensionsKt.toUnsignedInt(path[parser.secondOffset + index]);
                    int thirdValue = HexExtensionsKt.toUnsignedInt(path[parser.thirdOffset + index]);
                    destination.add(new ReadRecordParameter(maskedValue, firstValue, secondValue, shiftedValue, thirdValue));
                    if (index == last) {
                        break;
                    }
                    index += stepSize;
                }
            }
        } else {
            // Content that is absent yields an empty list rather than null.
            list = CollectionsKt.emptyList();
        }

        data.readRecordParameters = list;
        super.parse(tlv, step);
    }

    @Override
    public final void invoke(@Nullable Tlv tlv, @NotNull TransactionStep<ReadRecordData> step) {
        step.prepare();
        step.showUiRequest(new UiRequest(UiRequest.MessageIdentifier.CARD_READ_OK_REMOVE_CARD, UiRequest.Status.CARD_READ_SUCCESSFULLY));
        step.finish();
    }

    @Override
    @NotNull
    public final String getName() {
        return "ApplicationFileLocatorCheck";
    }

    @Override
    @NotNull
    public final Tlv getTlv(@NotNull TransactionStep<ReadRecordData> step) {
        Tlv data = step.getData().aflTlv;
        if (data == null) {
            Tag tag = Tag.APPLICATION_FILE_LOCATOR_AFL;
            String str = tag.getTag();

            data = new Tlv(str);
        }
        return data;
    }

    public ApplicationFileLocatorCheck() {
        super();
    }
}
