package com.talrolio.mpos.sdk.transaction.flow

import com.talrolio.mpos.sdk.transaction.TransactionData

/**
 * A flow running over its data: each step reads the data and the transaction, then calls retry()
 * to hand over to the next step (after the last one, onComplete runs) or abort() to end the flow
 * (onAbort runs).
 */
class TransactionStep<T>(
    val data: T,
    val transactionData: TransactionData,
    chain: StepChainBuilder,
    private val onComplete: (TransactionStep<T>) -> Unit,
    private val onAbort: (TransactionStep<T>) -> Unit
) {
    private val steps = chain.steps.toList()
    private var next = 0

    fun retry() {
        if (next < steps.size) steps[next++].execute(this) else onComplete(this)
    }

    fun abort() {
        next = steps.size
        onAbort(this)
    }
}
