/*
 * Processing step that, when logging is required, fetches extended logging data and applies it as
 * the override TLV. The fetch races a 30-second timer that reports a processing error instead.
 * Both paths share the timedOut flag, so only the first one to arrive acts. Without logging, the
 * override is cleared directly.
 */
package com.talrolio.mpos.sdk.cardreader.kernel.flow.processing

import com.talrolio.mpos.sdk.cardreader.kernel.flow.request.TransactionConfig
import com.talrolio.mpos.sdk.core.concurent.DiscoverJob
import com.talrolio.mpos.sdk.core.emv.tlv.Tag
import com.talrolio.mpos.sdk.core.emv.tlv.Tlv
import com.talrolio.mpos.sdk.data.external.initiateapplicationprocessingconnect.ExtendedLoggingDataRequest
import com.talrolio.mpos.sdk.transaction.flow.ErrorType
import com.talrolio.mpos.sdk.transaction.flow.TransactionStep
import com.talrolio.mpos.sdk.transaction.outcome.UiRequest
import java.util.concurrent.atomic.AtomicBoolean

internal class ExtendedLoggingStep(
    private val transactionContext2: TransactionStep<TransactionConfig>
) : ProcessingStep(transactionContext2) {
    private val timeoutMillis = 30000L
    // Set by whichever of the response or the timeout is handled first
    private val timedOut = AtomicBoolean(false)
    private var pendingJob: DiscoverJob<Unit>? = null

    override fun getStatus() = 0

    override fun buildApdu() = transactionContext.getCardConnection().sendCommand(
        Tlv(Tag.COMMAND_TEMPLATE.tag, getDataBytes()).toByteArray() + getOverrideBytes()
    )

    override fun process() {
        if (transactionContext2.getProcessingData().loggingRequired) {
            // The timer callback and the fetch callback each flip timedOut with getAndSet, so
            // whichever runs second sees true and does nothing.
            pendingJob = transactionContext2.schedule(timeoutMillis) {
                if (!timedOut.getAndSet(true)) {
                    transactionContext2.reportError(ErrorType.PROCESSING, UiRequest.MessageIdentifier.PROCESSING_ERROR)
                }
            }

            transactionContext2.getDataService().fetchExtendedLogging(
                request = ExtendedLoggingDataRequest(transactionContext2.getProcessingData()),
                callback = {
                    this.pendingJob?.cancel()
                    if (!this.timedOut.getAndSet(true)) {
                        // A response that arrives after the timer has fired is dropped, because
                        // the flag is already set.
                        applyTlv(it.extendedLoggingData)
                    }
                })
        } else {
            // No logging is needed here, so applyTlv with no argument sets the override to null
            // and no override bytes are appended.
            applyTlv()
        }
    }
}
