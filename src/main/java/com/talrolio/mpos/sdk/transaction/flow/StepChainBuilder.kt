package com.talrolio.mpos.sdk.transaction.flow

/**
 * The steps of a flow, in the order they run.
 */
class StepChainBuilder {
    internal val steps = mutableListOf<FlowStep>()

    fun add(step: FlowStep): StepChainBuilder {
        steps.add(step)
        return this
    }
}
