package com.talrolio.mpos.sdk.transaction.flow

/**
 * Makes the data a sub-flow runs over, from the step that starts it.
 */
interface RequestFactory<T> {
    fun create(step: TransactionStep<*>): T
}
