/*
 * If processing holds a DataStorage result, copies each TLV exported from its PdolUpdate into the
 * record store entry with the same tag, then calls updatedTags on that update. In every case it
 * ends by calling the transaction's retry.
 */
package com.talrolio.mpos.sdk.cardreader.kernel.flow.readdatastorage.steps;

import com.talrolio.mpos.sdk.core.emv.tlv.Tlv;
import com.talrolio.mpos.sdk.data.external.readdatarecord.PdolUpdate;
import com.talrolio.mpos.sdk.data.readdatarecord.DataStorage;
import com.talrolio.mpos.sdk.chain.FlowEvent;
import com.talrolio.mpos.sdk.transaction.flow.FlowStep;
import com.talrolio.mpos.sdk.transaction.flow.TransactionStep;
import com.talrolio.mpos.sdk.transaction.processing.record.ProcessingRecord;
import com.talrolio.mpos.sdk.transaction.processing.record.ProcessingRecordStore;

import org.jetbrains.annotations.NotNull;

public final class ApplyDataStorageStage implements FlowStep {
    @Override
    public final void dispatch(FlowEvent flowEvent, Object step) {
        execute((TransactionStep) step);
    }

    @Override
    public final void execute(@NotNull TransactionStep transaction) {
        DataStorage dataStorage = transaction.getProcessing().dataStorage;
        if (dataStorage != null) {
            ProcessingRecordStore recordStore = transaction.getProcessing().getRecordStore();
            PdolUpdate pdolUpdate = dataStorage.pdolUpdate;
            // Copy the exported PDOL values into the matching processing records
            for (Tlv tlv : pdolUpdate.export()) {
                ProcessingRecord record = recordStore.get(tlv.getTag());
                // Exported tags that have no matching record in the store are skipped without
                // error.
                if (record != null) {
                    record.setResponse(tlv.getContent());
                }
            }
            pdolUpdate.updatedTags();
        }
        // Reached whether or not a DataStorage result was present, so a missing result is not
        // treated as a failure here.
        transaction.retry();
    }
}
