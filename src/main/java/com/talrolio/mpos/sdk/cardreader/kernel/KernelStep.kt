package com.talrolio.mpos.sdk.cardreader.kernel

import com.talrolio.mpos.sdk.core.emv.tlv.Tlv
import com.talrolio.mpos.sdk.transaction.flow.FlowStep
import com.talrolio.mpos.sdk.transaction.flow.TransactionStep

/**
 * A step that checks one data object: the one getTlv gives is present (and, with a condition, of
 * a length in it), then parse and invoke run; otherwise onError runs (by default the flow goes on).
 */
abstract class KernelStep<T> @JvmOverloads constructor(private val condition: IntRange? = null) : FlowStep {
    abstract fun getName(): String

    abstract fun getTlv(step: TransactionStep<T>): Tlv

    abstract fun invoke(tlv: Tlv?, step: TransactionStep<T>)

    open fun parse(tlv: Tlv, step: TransactionStep<T>) {
        invoke(tlv, step)
    }

    open fun onError(tlv: Tlv, step: TransactionStep<T>) {
        step.retry()
    }

    @Suppress("UNCHECKED_CAST")
    override fun execute(step: TransactionStep<*>) {
        val typed = step as TransactionStep<T>
        val tlv = getTlv(typed)
        if (tlv.content != null && (condition == null || tlv.length in condition)) parse(tlv, typed) else onError(tlv, typed)
    }
}
