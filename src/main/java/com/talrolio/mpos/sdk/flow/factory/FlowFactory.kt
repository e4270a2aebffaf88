package com.talrolio.mpos.sdk.flow.factory

import com.talrolio.mpos.sdk.transaction.flow.StepChainBuilder
import com.talrolio.mpos.sdk.transaction.flow.TransactionStep

/**
 * A flow's steps and what runs once its last step has handed over (given the flow's step).
 */
class Flow(val chain: StepChainBuilder, val andThen: (TransactionStep<*>) -> Unit)

object FlowFactory {
    fun create(chain: StepChainBuilder, andThen: (TransactionStep<*>) -> Unit): Flow = Flow(chain, andThen)
}
