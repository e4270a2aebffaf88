package com.talrolio.mpos.sdk.transaction.flow

/**
 * Hands a sub-flow data that is already at hand.
 */
class StepInput<T>(private val data: T) : RequestFactory<T> {
    override fun create(step: TransactionStep<*>): T = data
}
