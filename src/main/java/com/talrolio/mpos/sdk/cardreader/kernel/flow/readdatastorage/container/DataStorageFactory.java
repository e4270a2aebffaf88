/*
 * Builds the ReadDataStorageData for a transaction from the processing's supported container ids
 * and a PdolUpdate made from the record store's current records; ReadDataStorageStep uses it as
 * its default factory.
 */
package com.talrolio.mpos.sdk.cardreader.kernel.flow.readdatastorage.container;

import com.talrolio.mpos.sdk.data.external.readdatarecord.PdolUpdate;
import com.talrolio.mpos.sdk.transaction.flow.RequestFactory;
import com.talrolio.mpos.sdk.transaction.flow.TransactionStep;

public final class DataStorageFactory implements RequestFactory {
    @Override
    public final Object create(TransactionStep transactionStep) {
        return new ReadDataStorageData(transactionStep.getProcessing().getSupportedContainerIds(), new PdolUpdate(transactionStep.getProcessing().getRecordStore().getRecords()));
    }
}
