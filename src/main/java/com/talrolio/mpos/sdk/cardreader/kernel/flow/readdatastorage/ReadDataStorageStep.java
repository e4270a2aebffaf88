/*
 * When the transaction's processing has data storage enabled, runs a sub-flow in a fixed chain of
 * steps: directory read with a length validator, container check, storage request, then applying
 * the result. The sub-flow's ReadDataStorageData comes from a RequestFactory, which the public
 * constructor sets to DataStorageFactory. When data storage is disabled, the sub-flow is skipped
 * and the transaction's retry is called instead. dispatch only casts its argument and forwards it
 * to execute.
 */
package com.talrolio.mpos.sdk.cardreader.kernel.flow.readdatastorage;

import com.talrolio.mpos.sdk.cardreader.kernel.flow.readdatastorage.container.DataStorageFactory;
import com.talrolio.mpos.sdk.cardreader.kernel.flow.readdatastorage.container.ReadDataStorageData;
import com.talrolio.mpos.sdk.cardreader.kernel.flow.readdatastorage.steps.ApplyDataStorageStage;
import com.talrolio.mpos.sdk.cardreader.kernel.flow.readdatastorage.steps.ContainerCheckStep;
import com.talrolio.mpos.sdk.cardreader.kernel.flow.readdatastorage.steps.DataStorageDirectoryStep;
import com.talrolio.mpos.sdk.cardreader.kernel.flow.readdatastorage.steps.DataStorageRequestStep;
import com.talrolio.mpos.sdk.cardreader.kernel.flow.readdatastorage.validation.DataLengthValidator;
import com.talrolio.mpos.sdk.chain.FlowEvent;
import com.talrolio.mpos.sdk.transaction.flow.FlowStep;
import com.talrolio.mpos.sdk.transaction.flow.RequestFactory;
import com.talrolio.mpos.sdk.transaction.flow.StepChainBuilder;
import com.talrolio.mpos.sdk.transaction.flow.TransactionStep;

import org.jetbrains.annotations.NotNull;

public final class ReadDataStorageStep implements FlowStep {
    /**
     * Passed to runSubFlow as the source of the sub-flow's ReadDataStorageData.
     */
    private final RequestFactory<ReadDataStorageData> processor;

    @Override
    public final void dispatch(FlowEvent flowEvent, Object step) {
        // An argument that is not a TransactionStep makes this cast throw ClassCastException.
        execute((TransactionStep) step);
    }

    private ReadDataStorageStep(@NotNull RequestFactory<ReadDataStorageData> processor) {
        this.processor = processor;
    }

    public ReadDataStorageStep() {
        this(new DataStorageFactory());
    }

    @Override
    public final void execute(@NotNull TransactionStep transaction) {
        if (transaction.getProcessing().dataStorageEnabled) {
            transaction.runSubFlow(this.processor, new StepChainBuilder()
                    .add(new DataStorageDirectoryStep(new DataLengthValidator()))
                    .add(new ContainerCheckStep())
                    .add(new DataStorageRequestStep())
                    .add(new ApplyDataStorageStage()));
        } else {
            transaction.retry();
        }
    }
}
