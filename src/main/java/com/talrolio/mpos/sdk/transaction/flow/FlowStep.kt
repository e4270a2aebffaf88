package com.talrolio.mpos.sdk.transaction.flow

import com.talrolio.mpos.sdk.chain.Dispatcher
import com.talrolio.mpos.sdk.chain.FlowEvent

/**
 * One step of a transaction flow. It gets the running TransactionStep and ends by calling retry()
 * (go on with the next step) or abort().
 */
interface FlowStep : Dispatcher<Any?> {
    fun execute(step: TransactionStep<*>)

    override fun dispatch(event: FlowEvent<Any?>, value: Any?) {
        execute(value as TransactionStep<*>)
    }
}
