package com.talrolio.mpos.sdk.transaction.flow

import com.talrolio.mpos.sdk.card.CardService
import com.talrolio.mpos.sdk.cardreader.config.ReaderConfiguration
import com.talrolio.mpos.sdk.core.concurent.DiscoverJob
import com.talrolio.mpos.sdk.data.external.TerminalCAPublicKey
import com.talrolio.mpos.sdk.data.external.readdatarecord.DataStorageRequest
import com.talrolio.mpos.sdk.data.external.readdatarecord.DataStorageResponse
import com.talrolio.mpos.sdk.errors.SdkException
import com.talrolio.mpos.sdk.flow.factory.Flow
import com.talrolio.mpos.sdk.flow.factory.FlowFactory
import com.talrolio.mpos.sdk.transaction.Transaction
import com.talrolio.mpos.sdk.transaction.TransactionData
import com.talrolio.mpos.sdk.transaction.TransactionHandler
import com.talrolio.mpos.sdk.transaction.outcome.UiRequest
import com.talrolio.mpos.sdk.transaction.processing.ProcessingData
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * A flow running over its data: each step reads the data and the transaction, then calls retry()
 * to hand over to the next step (after the last one, onComplete runs), finish() to end the flow
 * early as done, or abort() to end the flow (onAbort runs). A sub-flow shares the transaction's
 * processing data, reader configuration, handler and card; an abort in it aborts the flow that
 * started it.
 */
class TransactionStep<T> @JvmOverloads constructor(
    val data: T,
    val transactionData: TransactionData,
    chain: StepChainBuilder,
    private val onComplete: (TransactionStep<T>) -> Unit,
    private val onAbort: (TransactionStep<T>) -> Unit,
    val processing: ProcessingData = ProcessingData(),
    private val configuration: ReaderConfiguration? = null,
    private val transaction: Transaction? = null,
    private val handler: TransactionHandler? = null,
    private val cardService: CardService? = null
) {
    private val steps = chain.steps.toList()
    private var next = 0
    private var preparing = false
    private var ended = false

    /** Why the flow aborted, when a step said (TransactionOutcomeHelper). */
    var errorType: ErrorType? = null

    /** What to tell the cardholder about the abort, when a step said. */
    var errorMessage: UiRequest.MessageIdentifier? = null

    val config: ReaderConfiguration
        get() = configuration ?: throw IllegalStateException("The flow runs without a reader configuration")

    val cardConnection: CardService
        get() = cardService ?: throw IllegalStateException("The flow runs without a card")

    /** Runs the card work. */
    fun launch(block: () -> Unit) {
        block()
    }

    /** Runs the card work, then what follows it. */
    fun launch(block: () -> Unit, then: () -> Unit) {
        launch(block)
        then()
    }

    /** The terminal's CA public key for the RID and the card's CA key index, when it has one. */
    fun findCaPublicKey(rid: String, index: String): TerminalCAPublicKey? =
        transaction?.let { handler?.onCAPKeyRequest(it, rid, index) }

    /** Shows the request to the cardholder, through the transaction's handler; a flow that has ended shows nothing more. */
    fun showUiRequest(request: UiRequest) {
        if (!ended) transaction?.let { handler?.onUIRequest(it, request) }
    }

    /** Asks the application for the card's data storage (D-PAS); its answer goes to the callback. */
    fun requestData(request: DataStorageRequest, response: (DataStorageResponse) -> Unit) {
        handler?.onDataStorageProcessingRequest(request, response)
    }

    /**
     * Runs the card work: its result goes to onSuccess, an SDK error it raises to onFailure (by
     * default the flow aborts).
     */
    fun <R> attempt(block: () -> R, onSuccess: (R) -> Unit, onFailure: (SdkException) -> Unit = { abort() }) {
        val result = try {
            block()
        } catch (e: SdkException) {
            onFailure(e)
            return
        }
        onSuccess(result)
    }

    /** Runs the action after the delay, in the background. */
    fun launchJob(delayMillis: Long, action: () -> Unit): DiscoverJob<Unit> =
        DiscoverJob(jobs.schedule<Unit>({ action() }, delayMillis, TimeUnit.MILLISECONDS))

    fun retry() {
        if (next < steps.size) steps[next++].execute(this) else complete()
    }

    fun finish() {
        next = steps.size
        complete()
    }

    fun abort() {
        next = steps.size
        if (!ended) {
            ended = true
            onAbort(this)
        }
    }

    /**
     * Runs the steps after the current one now, so that what the current step does next sees
     * their work done; the current step then ends the flow with finish() (unless one of them
     * aborted it).
     */
    fun prepare() {
        preparing = true
        retry()
        preparing = false
    }

    private fun complete() {
        if (preparing || ended) return
        ended = true
        onComplete(this)
    }

    /** Runs the chain over the factory's data; when it completes, this flow goes on. */
    fun runSubFlow(factory: RequestFactory<*>, chain: StepChainBuilder) {
        startFlow(factory, FlowFactory.create(chain) { retry() })
    }

    /** Runs the flow over the factory's data; when it completes, its andThen runs. */
    fun startFlow(factory: RequestFactory<*>, flow: Flow) {
        TransactionStep(factory.create(this), transactionData, flow.chain, flow.andThen, { sub ->
            errorType = sub.errorType
            errorMessage = sub.errorMessage
            abort()
        }, processing, configuration, transaction, handler, cardService).retry()
    }

    private companion object {
        val jobs = Executors.newSingleThreadScheduledExecutor { Thread(it, "kernel-jobs").apply { isDaemon = true } }
    }
}
