/*
 * Sends the container directory, the read container contents and the PDOL update out as a data
 * request, racing the reply against a 30-second timeout job. The timeout aborts the transaction
 * with a processing error. A reply cancels the timer, stores the data storage only when valid, and
 * retries the step either way.
 */
package com.talrolio.mpos.sdk.cardreader.kernel.flow.readdatastorage.steps

import com.talrolio.mpos.sdk.cardreader.kernel.flow.readdatastorage.container.ReadDataStorageData
import com.talrolio.mpos.sdk.core.concurent.DiscoverJob
import com.talrolio.mpos.sdk.core.extensions.toHexString
import com.talrolio.mpos.sdk.data.external.readdatarecord.DataStorageRequest
import com.talrolio.mpos.sdk.transaction.flow.ErrorType
import com.talrolio.mpos.sdk.transaction.flow.TransactionOutcomeHelper
import com.talrolio.mpos.sdk.transaction.flow.TransactionStep
import com.talrolio.mpos.sdk.transaction.outcome.UiRequest
import java.util.concurrent.atomic.AtomicBoolean

class DataStorageRequestStep : DataStorageStep {
    private val timeoutMillis = 30000L

    var timeoutJob: DiscoverJob<Unit>? = null
    /**
     * The reply callback claims this flag with getAndSet, so a reply arriving after the timeout
     * has set it is dropped.
     */
    val responded = AtomicBoolean(false)

    override fun execute(step: TransactionStep<*>) {
        timeoutJob = step.launchJob(timeoutMillis) {
            responded.set(true)
            TransactionOutcomeHelper.abort(step, ErrorType.PROCESSING_FAILED, UiRequest.MessageIdentifier.PROCESSING_ERROR)
        }
        val dataRequest = DataStorageRequest(step.processing.containerData!!.toByteArray(),
            step.processing.containerContents.contents, (step.data as ReadDataStorageData).pdolUpdate)
        val networkPdol = dataRequest.pdolUpdate

        val receivedDsdTemplate = dataRequest.dataStorageDirectory

        val containers = dataRequest.dataContainersRecords
        val dataStorageRecords = containers.map {
            it.containerId.toHexString() to it.content.toHexString()
        }

        step.requestData(dataRequest) { response ->
            timeoutJob?.cancel()
            if (!responded.getAndSet(true)) {
                val receivedDataStorageUpdatedTemplate = response.dataStorageUpdatedTemplate
                val receivedNetworkPdol = response.pdolUpdate
                // An invalid response leaves any earlier dataStorage value in place, and the step
                // is still retried.
                if (response.isValid()) {
                    step.processing.dataStorage = response.toDataStorage()
                }
                step.retry()
            }
        }
    }
}
